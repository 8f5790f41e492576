/*
 * Checked exceptions for failures when reaching endpoints through a listener service: failed
 * remote commands, failed logins, timeouts, a missing tunnel, messaging errors and an offline
 * listener. The base class holds public fields for the endpoint, the listener service id and the
 * command. Each subclass fills only the fields that fit its case and leaves the rest null, so a
 * handler should check the concrete type before reading a field.
 */
package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.RemoteCommand;

public class ListenerServiceException extends Exception {
	private static final long serialVersionUID = 1L;
	public Endpoint endpoint;
	public String listenerServiceId;
	public RemoteCommand<?> command;
	
	public ListenerServiceException() {
		super();
	}
	
	public ListenerServiceException(String message) {
		super(message);
	}
	
	protected ListenerServiceException(Throwable cause) {
		super(cause);
	}
	
	public ListenerServiceException(String message, Throwable cause) {
		super(message, cause);
	}
	
	
	public static class RemoteCommandException extends ListenerServiceException {
		private static final long serialVersionUID = 1L;
		/**
		 * This field hides the inherited command, and the constructors below fill this one. Code
		 * that holds the object as a ListenerServiceException reads the base field, which stays
		 * null.
		 */
		public RemoteCommand<?> command;
		/**
		 * Remote stack trace as text, set only by the three-argument constructor.
		 */
		public String stacktrace;

		public RemoteCommandException(RemoteCommand<?> command, String message) {
			super(message);
			this.command = command;
		}

		public RemoteCommandException(RemoteCommand<?> command, String message, String stacktrace) {
			super(message);
			this.command = command;
			this.stacktrace = stacktrace;
		}

		public RemoteCommandException(Endpoint endpoint, String message) {
			super(message);
			this.endpoint = endpoint;
		}

		public RemoteCommandException(Endpoint endpoint, Throwable cause) {
			super(cause);
			this.endpoint = endpoint;
		}
		
		public RemoteCommandException(Endpoint endpoint, String message, Throwable cause) {
			super(message, cause);
			this.endpoint = endpoint;
		}
	}
	
	public static class AuthenticationFailed extends ListenerServiceException.RemoteCommandException {
		private static final long serialVersionUID = 1L;

		public AuthenticationFailed(Endpoint endpoint, String username, boolean hasPassword) {
			// Only whether a password was given goes into the message, never the password itself.
			// For example, username admin with a password gives "Authentication failed with
			// username admin (a password was used)".
			super(endpoint, "Authentication failed with username " + username + " (a password " + (hasPassword?"was":"was not") + " used)");
		}

		public AuthenticationFailed(Endpoint endpoint, String message, Throwable cause) {
			super(endpoint, message, cause);
		}
		
	}
	
	public static class CommandTimedOut extends ListenerServiceException {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Runs the base no-argument constructor, so there is no message or cause, and the command
		 * goes into the inherited field.
		 */
		public CommandTimedOut(RemoteCommand<?> command) {
			this.command = command;
		}
	}
	
	public static class EndpointHasNoTunnel extends ListenerServiceException {
		private static final long serialVersionUID = 1L;

		public EndpointHasNoTunnel(Endpoint endpoint) {
			// endpoint must not be null, because its name and id are read to build the message.
			super("Endpoint " + endpoint.getName() + " (id=" + endpoint.getId() + ") has no associated tunnel, so the invitation cannot be routed.");
			this.endpoint = endpoint;
		}
	}
	
	public static class MessagingException extends ListenerServiceException {
		private static final long serialVersionUID = 1L;
		/**
		 * Final, and it hides the base command field the same way RemoteCommandException's field
		 * does.
		 */
		public final RemoteCommand<?> command;
		
		public MessagingException(RemoteCommand<?> command, Throwable cause) {
			super(cause);
			this.command = command;
		}
	}
	
	public static class ListenerOffline extends ListenerServiceException {
		private static final long serialVersionUID = 1L;
		
		/**
		 * The message is fixed; only listenerServiceId tells which service was offline.
		 */
		public ListenerOffline(String listenerServiceId) {
			super("Listener Service is offline.");
			this.listenerServiceId = listenerServiceId;
		}
	}
}
