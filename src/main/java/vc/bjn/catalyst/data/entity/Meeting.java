/*
 * Mutable bean for one scheduled meeting. The filter classes build trimmed copies of it, and
 * CalendarPush and Invitation carry it in commands.
 */
package vc.bjn.catalyst.data.entity;

import org.joda.time.DateTime;
import vc.bjn.catalyst.common.enums.Cluster;
import vc.bjn.catalyst.common.enums.MeetingVisibility;

/**
 * A scheduled meeting; instanceId is a hex string.
 */
public class Meeting {
	private String meetingId;
	/**
	 * Kept by EndpointRedactedMeetingModeFilter and left out by EndpointPrivateMeetingModeFilter.
	 */
	private String passcode;
	private String instanceId;
	/**
	 * Both filter classes leave this field out of their copies.
	 */
	private String title;
	private String organizer;
	/**
	 * A Joda DateTime. The ObjectMapper in ApplicationConfig registers JodaModule and writes these
	 * values as ISO text rather than as numbers.
	 */
	private DateTime startTime;
	private DateTime endTime;
	private MeetingVisibility meetingVisibility;
	/**
	 * Names the cluster whose SIP or H.323 address is dialed for this meeting.
	 */
	private Cluster cluster;

	public String getMeetingId() {
		return meetingId;
	}

	public void setMeetingId(String meetingId) {
		this.meetingId = meetingId;
	}

	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOrganizer() {
		return organizer;
	}

	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	public DateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(DateTime startTime) {
		this.startTime = startTime;
	}

	public DateTime getEndTime() {
		return endTime;
	}

	public void setEndTime(DateTime endTime) {
		this.endTime = endTime;
	}

	public MeetingVisibility getMeetingVisibility() {
		return meetingVisibility;
	}

	public void setMeetingVisibility(MeetingVisibility meetingVisibility) {
		this.meetingVisibility = meetingVisibility;
	}

	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

}
