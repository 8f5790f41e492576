package vc.bjn.catalyst.listenerservice.common.exceptions;

/**
 * Failures of the listener itself while it takes a command apart, before any endpoint is reached.
 */
public class ListenerServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	protected ListenerServiceException(String message) {
		super(message);
	}

	protected ListenerServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * A command body that could not be read; it gets no reply.
	 */
	public static class BadCommand extends ListenerServiceException {
		private static final long serialVersionUID = 1L;
		public byte[] body;

		public BadCommand(byte[] body, Exception cause) {
			super("Unreadable command: " + cause.getMessage(), cause);
			this.body = body;
		}
	}

	/**
	 * Something a newer cloud side may send and this listener does not know yet.
	 */
	public static class ForwardsCompatibility extends ListenerServiceException {
		private static final long serialVersionUID = 1L;

		public ForwardsCompatibility(String message) {
			super(message);
		}
	}

	public static class NoSuchHandler extends ForwardsCompatibility {
		private static final long serialVersionUID = 1L;
		public final String commandName;

		public NoSuchHandler(String commandName) {
			super("No handler for command " + commandName);
			this.commandName = commandName;
		}
	}

	public static class UnknownControlProtocol extends ForwardsCompatibility {
		private static final long serialVersionUID = 1L;

		public UnknownControlProtocol() {
			super("The endpoint has no control protocol this listener knows");
		}
	}
}
