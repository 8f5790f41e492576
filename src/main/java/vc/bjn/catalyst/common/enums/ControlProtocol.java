/*
 * Lists the protocols for controlling an endpoint, each with the port used when none is configured
 * and a default set of capabilities. getDefaultCapabilities builds a new set on each call, so a
 * caller may change the set it gets without touching any other caller's copy.
 */
package vc.bjn.catalyst.common.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import vc.bjn.doc.annotations.DocComment;

public enum ControlProtocol {
	@DocComment("works on most Cisco and Tandberg endpoints, excluding CTS")
	TANDBERG_HTTP(80),
	@DocComment("works on HDX and VSX")
	POLYCOM_HTTP_HDX(80),
	@DocComment("works on RealPresence Group series")
	POLYCOM_HTTP_REALPRESENCE(443),
	@DocComment("works on Room and Express")
	LIFESIZE_SSH(22),
	@DocComment("works on Icon")
	LIFESIZE_HTTP_ICON(443),
	@DocComment("requires Tely firmware 4.5 and a Tely Device API license")
	TELY_HTTP(8443),
	@DocComment("integrates with custom implementations using a well-defined REST service")
	MESH(443),
	;
	
	private final int defaultControlPort;

	private ControlProtocol(int defaultControlPort) {
		this.defaultControlPort = defaultControlPort;
	}
	
	public int getDefaultControlPort() {
		return defaultControlPort;
	}

	/**
	 * MESH gets every EndpointCapability, and TANDBERG_HTTP gets the common four plus
	 * CALENDAR_PUSH. Every other protocol, including any constant added later, falls to the last
	 * branch: HANGUP, JOIN, STATUS and MUTE_MICROPHONE.
	 */
	public Set<EndpointCapability> getDefaultCapabilities() {
		HashSet<EndpointCapability> capabilities = new HashSet<>();
		if (this.equals(MESH)) {
			capabilities.addAll(Arrays.asList(EndpointCapability.values()));
		} else if (this.equals(TANDBERG_HTTP)) {
			capabilities.add(EndpointCapability.CALENDAR_PUSH);
			capabilities.add(EndpointCapability.HANGUP);
			capabilities.add(EndpointCapability.JOIN);
			capabilities.add(EndpointCapability.STATUS);
			capabilities.add(EndpointCapability.MUTE_MICROPHONE);
		} else {
			capabilities.add(EndpointCapability.HANGUP);
			capabilities.add(EndpointCapability.JOIN);
			capabilities.add(EndpointCapability.STATUS);
			capabilities.add(EndpointCapability.MUTE_MICROPHONE);
		}
		return capabilities;
	}
}
