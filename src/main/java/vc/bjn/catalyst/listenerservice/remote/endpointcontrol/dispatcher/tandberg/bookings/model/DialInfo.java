/*
 * Holds the dial details for one booking: a connect mode and a list of calls. The calls are
 * written inside a Calls wrapper element, one Call element each.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.bookings.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class DialInfo {

    /**
     * An empty list still produces an empty Calls wrapper element in the output.
     */
    @XmlElementWrapper(name = "Calls", namespace = Bookings.XMLNS)
    @XmlElement(name = "Call", namespace = Bookings.XMLNS)
    private List<Call> call = new ArrayList<>();

    @XmlElement(name = "ConnectMode", namespace = Bookings.XMLNS)
    private String connectMode;

    public List<Call> getCall() {
        return call;
    }

    public void setCall(List<Call> calls) {
        this.call = calls;
    }

    public String getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(String connectMode) {
        this.connectMode = connectMode;
    }

    /**
     * Sets the connect mode to "OBTP" and leaves the call list empty, ready for BookingsFactory to
     * append to.
     */
    public static DialInfo newDefaultInstance() {
        DialInfo instance = new DialInfo();
        instance.setConnectMode("OBTP");
        return instance;
    }
}
