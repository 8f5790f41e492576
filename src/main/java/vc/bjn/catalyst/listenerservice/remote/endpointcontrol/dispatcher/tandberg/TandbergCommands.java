/*
 * Builds the XML documents sent to Tandberg endpoints to disconnect, dial and mute microphones.
 * Each public factory picks a fixed command string, or formats the dial string, and hands it to
 * buildDocument, which turns the space-separated words into nested DOM elements from one shared
 * DocumentBuilder. Strings starting with "Command" end up with a command="True" marker on their
 * innermost element, while the "Configuration ... Mode: On/Off" strings become plain value
 * settings without it.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.enums.SignalingProtocol;

public final class TandbergCommands {

	private static final String COMMAND_DISCONNECT_TC = "Command Call DisconnectAll";
	private static final String COMMAND_DISCONNECT_F = "Command ConferenceDisconnect";
	private static final String COMMAND_DIAL_FORMAT = "Command Dial Number:{0}";
	private static final String COMMAND_DIAL_FORMAT_PROTOCOL = "Command Dial Number:{0} Protocol:{1}";
	private static final String COMMAND_MUTE_MIC_TC = "Command Audio Microphones Mute";
	private static final String COMMAND_UNMUTE_MIC_TC = "Command Audio Microphones Unmute";
	private static final String COMMAND_MUTE_MIC_F = "Configuration Audio Microphones Mode: Off";
	private static final String COMMAND_UNMUTE_MIC_F = "Configuration Audio Microphones Mode: On";

	private static final String COMMAND_ATTR = "command";

	public static final String XMLNS_CUIL1 = "http://www.tandberg.no/XML/CUIL/1.0";
	public static final String XMLNS_CUIL2 = "http://www.tandberg.com/XML/CUIL/2.0";

	/**
	 * Splits on runs of whitespace, so repeated spaces never yield empty tokens.
	 */
	private static final Pattern ELEMENT_PATTERN = Pattern.compile("\\s+");
	private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(":");

	private static final DocumentBuilder BUILDER;

	static {
		try {
			BUILDER = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			//This should definitely not happen, because the document builder is based on the default configuration,
			//and only the default configuration.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gives the text written into the Protocol element of a dial command.
	 */
	private static final Map<SignalingProtocol, String> SIGNALING_PROTOCOLS =
			ImmutableMap.of(
					SignalingProtocol.SIP,
					"SIP",
					SignalingProtocol.H323,
					"H323"
			);

	private TandbergCommands() {
	}

	public static Document disconnectAllTCEndpoints() {
		return buildDocument(COMMAND_DISCONNECT_TC);
	}

	public static Document disconnectAllFEndpoints() {
		return buildDocument(COMMAND_DISCONNECT_F);
	}

	public static Document dial(String dialString, SignalingProtocol signalingProtocol) {
		// Without a protocol the format has no {1}, so MessageFormat ignores the empty second
		// argument.
		String format = signalingProtocol == null ? COMMAND_DIAL_FORMAT : COMMAND_DIAL_FORMAT_PROTOCOL;
		String signalingProtocolString = signalingProtocol == null ? "" : SIGNALING_PROTOCOLS.get(signalingProtocol);
		// Example: dial("1234", SIP) gives "Command Dial Number:1234 Protocol:SIP", built as
		// Command > Dial command="True" > Number "1234", Protocol "SIP".
		String commandString = MessageFormat.format(format, dialString, signalingProtocolString);
		return buildDocument(commandString);
	}

	public static Document setMicrophoneMutedTCEndpoints(boolean shouldMute) {
		String commandString = shouldMute ? COMMAND_MUTE_MIC_TC : COMMAND_UNMUTE_MIC_TC;
		return buildDocument(commandString);
	}

	public static Document setMicrophoneMutedFEndpoints(boolean shouldMute) {
		String commandString = shouldMute ? COMMAND_MUTE_MIC_F : COMMAND_UNMUTE_MIC_F;
		return buildDocument(commandString);
	}

	//Turns a space-separated command into nested elements. "Key:Value" tokens become child elements
	//holding the value; a token ending in ':' makes the remaining tokens the text of that element.
	private static Document buildDocument(String commandString) {

		Document doc = BUILDER.newDocument();
		String[] tokens = ELEMENT_PATTERN.split(commandString);

		// Starts at the document itself; each bare word moves it one level deeper, and after a
		// trailing-colon word it points at a text node instead.
		Node appendTarget = doc;
		boolean isConfiguration = false;

		for (String token : tokens) {

			String[] attributeKeyValuePair = ATTRIBUTE_PATTERN.split(token);

			// In value mode every remaining token is appended to the text node, joined by single
			// spaces, so multi-word values survive.
			if (isConfiguration) {
				String oldText = appendTarget.getNodeValue();
				appendTarget.setNodeValue(oldText + (oldText.isEmpty() ? "" : " ") + token);
			} else if (attributeKeyValuePair.length > 1) {
				// Key:value tokens add a leaf and do not move appendTarget, so later pairs become
				// its siblings.
				Element el = doc.createElement(attributeKeyValuePair[0]);
				// The value is everything after the first ':', so an address with a port keeps it.
				el.setTextContent(token.substring(attributeKeyValuePair[0].length() + 1));
				appendTarget.appendChild(el);
			} else {
				// String.split drops trailing empty strings, so "Mode:" splits to one part and
				// reaches this branch rather than the key:value one.
				if (token.endsWith(":")) {
					isConfiguration = true;
					token = StringUtils.trimTrailingCharacter(token, ':');
				}
				Element el = doc.createElement(token);
				appendTarget.appendChild(el);
				if (isConfiguration) {
					// Example: "Configuration Audio Microphones Mode: Off" nests Configuration >
					// Audio > Microphones > Mode and the next token fills Mode's text with "Off".
					appendTarget = doc.createTextNode("");
					el.appendChild(appendTarget);
				} else {
					appendTarget = el;
				}
			}
		}

		// Marks the deepest bare element, such as DisconnectAll or Dial, as the command to run;
		// configuration documents get no marker.
		if (!isConfiguration && appendTarget instanceof Element) {
			((Element) appendTarget).setAttribute(COMMAND_ATTR, "True");
		}

		return doc;

	}

}
