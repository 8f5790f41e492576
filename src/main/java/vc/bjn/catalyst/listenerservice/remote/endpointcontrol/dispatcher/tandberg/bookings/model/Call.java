/*
 * JAXB mapping of the call part of a Tandberg booking: number, protocol, call rate and call type,
 * each an element in the Bookings namespace.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.bookings.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB reads and writes the fields directly, so the getters and setters below serve Java code
 * only. Renaming them does not change the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Call {

    @XmlElement(name = "Number", namespace = Bookings.XMLNS)
    private String number;

    @XmlElement(name = "Protocol", namespace = Bookings.XMLNS)
    private String protocol;

    /**
     * Because this field is a primitive, a missing CallRate element reads as 0.
     */
    @XmlElement(name = "CallRate", namespace = Bookings.XMLNS)
    private int callRate;

    @XmlElement(name = "CallType", namespace = Bookings.XMLNS)
    private String callType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getCallRate() {
        return callRate;
    }

    public void setCallRate(int callRate) {
        this.callRate = callRate;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }
}
