/*
 * Holds the data for a single booking entry, written under the Bookings namespace. JAXB reads and
 * writes the fields directly, so the XML element names come from the field annotations, and the
 * getters and setters serve Java code only. newDefaultInstance is the intended way to build one.
 * It fills each element with a fixed value, takes a fresh ID from a class-wide counter, and
 * creates the nested organizer, time, dial info and webex objects, so callers can set their
 * contents without null checks.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.bookings.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Booking {

    /**
     * The ID is text in the XML, though newDefaultInstance and the factory only store decimal
     * integers here.
     */
    @XmlElement(name = "Id", namespace = Bookings.XMLNS)
    private String id;

    @XmlElement(name = "Title", namespace = Bookings.XMLNS)
    private String title;

    @XmlElement(name = "Agenda", namespace = Bookings.XMLNS)
    private String agenda;

    @XmlElement(name = "Privacy", namespace = Bookings.XMLNS)
    private String privacy;

    @XmlElement(name = "Organizer", namespace = Bookings.XMLNS)
    private Organizer organizer;

    @XmlElement(name = "Time", namespace = Bookings.XMLNS)
    private Time time;

    /**
     * Stored as a primitive int, so the element is always written, with 0 when nothing was set.
     */
    @XmlElement(name = "MaximumMeetingExtension", namespace = Bookings.XMLNS)
    private int maximumMeetingExtension;

    @XmlElement(name = "BookingStatus", namespace = Bookings.XMLNS)
    private String bookingStatus;

    @XmlElement(name = "BookingStatusMessage", namespace = Bookings.XMLNS)
    private String bookingStatusMessage;

    @XmlElement(name = "Encryption", namespace = Bookings.XMLNS)
    private String encryption;

    @XmlElement(name = "Role", namespace = Bookings.XMLNS)
    private String role;

    @XmlElement(name = "Recording", namespace = Bookings.XMLNS)
    private String recording;

    @XmlElement(name = "DialInfo", namespace = Bookings.XMLNS)
    private DialInfo dialInfo;

    @XmlElement(name = "Webex", namespace = Bookings.XMLNS)
    private WebEx webex;

    // Seed booking IDs from the current time so they are unlikely to repeat across restarts
    private static int counter = (int) Math.abs((System.currentTimeMillis() / 1000 - 1427833800) % Integer.MAX_VALUE);

    /**
     * Takes the current counter value as the ID and then increments it, so instances created in
     * one run get consecutive IDs. The seed subtracts a fixed count from the current epoch
     * seconds, reduces the result modulo Integer.MAX_VALUE and takes its absolute value, so the
     * seed is non-negative. Callers such as BookingsFactory may replace the ID afterwards.
     */
    public static Booking newDefaultInstance() {
        Booking instance = new Booking();
        instance.setId(String.valueOf(counter++));
        instance.setOrganizer(new Organizer());
        instance.setTime(new Time());
        instance.setMaximumMeetingExtension(0);
        // These defaults are literal strings written straight into the XML, so changing one
        // changes what the receiver reads.
        instance.setPrivacy("Public");
        instance.setBookingStatus("OK");
        instance.setEncryption("BestEffort");
        instance.setRole("Master");
        instance.setAgenda("");
        instance.setRecording("Disabled");
        instance.setBookingStatusMessage("");
        // DialInfo starts with an empty call list and connect mode "OBTP". Calls are appended
        // through getDialInfo().getCall().
        instance.setDialInfo(DialInfo.newDefaultInstance());
        instance.setWebex(new WebEx());
        return instance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAgenda() {
        return agenda;
    }

    public void setAgenda(String agenda) {
        this.agenda = agenda;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public Organizer getOrganizer() {
        return organizer;
    }

    public void setOrganizer(Organizer organizer) {
        this.organizer = organizer;
    }

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }

    public int getMaximumMeetingExtension() {
        return maximumMeetingExtension;
    }

    public void setMaximumMeetingExtension(int maximumMeetingExtension) {
        this.maximumMeetingExtension = maximumMeetingExtension;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    public void setBookingStatus(String bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    public String getBookingStatusMessage() {
        return bookingStatusMessage;
    }

    public void setBookingStatusMessage(String bookingStatusMessage) {
        this.bookingStatusMessage = bookingStatusMessage;
    }


    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getRecording() {
        return recording;
    }

    public void setRecording(String recording) {
        this.recording = recording;
    }

    public DialInfo getDialInfo() {
        return dialInfo;
    }

    public void setDialInfo(DialInfo dialInfo) {
        this.dialInfo = dialInfo;
    }

    public WebEx getWebex() {
        return webex;
    }

    public void setWebex(WebEx webEx) {
        this.webex = webEx;
    }
}
