/*
 * Holds a booking's start and end times plus buffer lengths in seconds. The buffers default to the
 * calendar download look-ahead and look-behind periods, converted once when the class loads.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.bookings.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import vc.bjn.catalyst.remote.calendar.CalendarDownloadService;

@XmlAccessorType(XmlAccessType.FIELD)
public class Time {

    /**
     * toStandardSeconds assumes fixed-length units, and Joda throws if the period holds months or
     * years, which would fail class initialisation.
     */
    public static final int DEFAULT_LOOK_AHEAD = CalendarDownloadService.LOOK_AHEAD.toPeriod().toStandardSeconds().getSeconds();
    public static final int DEFAULT_LOOK_BEHIND = CalendarDownloadService.LOOK_BEHIND.toPeriod().toStandardSeconds().getSeconds();

    /**
     * Stored as a plain string, so callers must supply text that is already formatted.
     * BookingsFactory passes ISO UTC strings.
     */
    @XmlElement(namespace = Bookings.XMLNS, name = "StartTime")
    private String startTime;

    /**
     * BookingsFactory overwrites this default with its own buffer argument, while the end buffer
     * keeps the look-behind default.
     */
    @XmlElement(namespace = Bookings.XMLNS, name = "StartTimeBuffer")
    private int startTimeBuffer = DEFAULT_LOOK_AHEAD;

    @XmlElement(namespace = Bookings.XMLNS, name = "EndTime")
    private String endTime;

    @XmlElement(namespace = Bookings.XMLNS, name = "EndTimeBuffer")
    private int endTimeBuffer = DEFAULT_LOOK_BEHIND;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getStartTimeBuffer() {
        return startTimeBuffer;
    }

    public void setStartTimeBuffer(int startTimeBuffer) {
        this.startTimeBuffer = startTimeBuffer;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getEndTimeBuffer() {
        return endTimeBuffer;
    }

    public void setEndTimeBuffer(int endTimeBuffer) {
        this.endTimeBuffer = endTimeBuffer;
    }
}
