/*
 * JAXB mapping of a Tandberg booking's organizer, holding only the FirstName element in the
 * Bookings namespace. JAXB binds the field directly rather than through the accessors.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.bookings.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Organizer {

    @XmlElement(name = "FirstName", namespace = Bookings.XMLNS)
    private String firstName;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
}
