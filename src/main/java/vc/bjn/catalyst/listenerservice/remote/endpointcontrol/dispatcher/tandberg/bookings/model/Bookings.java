/*
 * Root element of the bookings XML, holding the Booking entries in list order. Every model class
 * uses XMLNS as the namespace for its elements.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.bookings.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = Bookings.XMLNS, name = "Bookings")
@XmlAccessorType(XmlAccessType.FIELD)
public class Bookings {

    public static final String XMLNS = "http://www.cisco.com/TelePresence/Bookings/1.0";

    /**
     * Starts as an empty list, so callers can add to getBooking() directly. Each entry becomes a
     * repeated Booking element with no wrapper.
     */
    @XmlElement(name = "Booking", namespace = XMLNS)
    private List<Booking> booking = new ArrayList<>();

    public List<Booking> getBooking() {
        return booking;
    }

    public void setBooking(List<Booking> bookings) {
        this.booking = bookings;
    }
}
