package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.bookings.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An empty element; its presence tells the endpoint the booking has no WebEx part.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class WebEx {
}
