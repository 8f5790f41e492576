/*
 * Checked exceptions for Seam authentication: bad credentials, failure to reach the Seam API, and
 * a user who is not an Enterprise Admin. All base constructors are protected, so callers throw one
 * of the three subclasses, each with a fixed message.
 */
package vc.bjn.catalyst.common.exceptions;

public class SeamAuthException extends Exception {
	private static final long serialVersionUID = 1L;

	protected SeamAuthException(String message, Throwable cause) {
		super(message, cause);
	}

	protected SeamAuthException(String message) {
		super(message);
	}
	
	protected SeamAuthException(Throwable cause) {
		super(cause);
	}

	public static class NotAuthenticated extends SeamAuthException {
		private static final long serialVersionUID = 1L;

		public NotAuthenticated() {
			super("Not authenticated: incorrect Seam username, password, or access token");
		}
	}
	
	public static class ApiException extends SeamAuthException {
		private static final long serialVersionUID = 1L;

		public ApiException(Throwable cause) {
			// Because the message is fixed, the cause is the only record of the underlying
			// communication error.
			super("Unable to communicate with the Seam API", cause);
		}
	}

	public static class NotAuthorized extends SeamAuthException {
		private static final long serialVersionUID = 1L;

		public NotAuthorized() {
			super("Not authorized: user must be an Enterprise Admin in Seam");
		}
	}
}
