/*
 * Checked exceptions for scheduling failures. The base constructors are protected, so callers
 * throw CalendarServerException. It wraps the calendar server's error together with the endpoint
 * involved, or null when no endpoint is known.
 */
package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Endpoint;

public class SchedulingException extends Exception {
	private static final long serialVersionUID = 1L;

	protected SchedulingException(String string) {
		super(string);
	}

	protected SchedulingException(Throwable cause) {
		super(cause);
	}
	
	public static class CalendarServerException extends SchedulingException {
		private static final long serialVersionUID = 1L;
		public final Endpoint endpoint;
		
		public CalendarServerException(Throwable cause) {
			this(cause, null);
		}
		
		public CalendarServerException(Throwable cause, Endpoint endpoint) {
			super(cause);
			this.endpoint = endpoint;
		}
	}
}
