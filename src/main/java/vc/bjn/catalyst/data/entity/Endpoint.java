/*
 * Mutable bean for one controlled endpoint: where to reach it, which protocols it speaks, how it
 * dials, and the login credentials. It holds only data. Other classes turn it into actions, such
 * as PasswordDecryptionService for the password and SignalingProtocol.getForEndpoint for protocol
 * choices.
 */
package vc.bjn.catalyst.data.entity;

import java.net.InetAddress;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * A video-conferencing device that the listener controls. The password is stored encrypted, see
 * PasswordDecryptionService.
 */
public class Endpoint implements Identifiable {
	private String id;
	private String name;
	private InetAddress ipAddress;
	/**
	 * Boxed, so it may be null when no port is set.
	 */
	private Integer port;
	private ControlProtocol controlProtocol;
	/**
	 * May be null; SignalingProtocol.getForEndpoint then returns its whenNone choice.
	 */
	private SignalingProtocol signalingProtocol;
	private AddressStyle addressStyle;
	private String username;
	/**
	 * Holds the value as the cloud side sent it. PasswordDecryptionService.decryptPassword turns
	 * it into plain text when a private key is loaded.
	 */
	private String password;
	private String calendarEmailAddress;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public ControlProtocol getControlProtocol() {
		return controlProtocol;
	}

	public void setControlProtocol(ControlProtocol controlProtocol) {
		this.controlProtocol = controlProtocol;
	}

	public SignalingProtocol getSignalingProtocol() {
		return signalingProtocol;
	}

	public void setSignalingProtocol(SignalingProtocol signalingProtocol) {
		this.signalingProtocol = signalingProtocol;
	}

	public AddressStyle getAddressStyle() {
		return addressStyle;
	}

	public void setAddressStyle(AddressStyle addressStyle) {
		this.addressStyle = addressStyle;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCalendarEmailAddress() {
		return calendarEmailAddress;
	}

	public void setCalendarEmailAddress(String calendarEmailAddress) {
		this.calendarEmailAddress = calendarEmailAddress;
	}

}
