package vc.bjn.catalyst.data.message.result;

import vc.bjn.catalyst.common.enums.EventSource;

/**
 * The answer to a command that failed: the kind of exception, its message and where it came from.
 */
public class ErrorResult extends RemoteResult {
	private String exceptionType;
	private String message;
	private EventSource eventSource;

	public ErrorResult() {
	}

	public ErrorResult(Exception exception, EventSource eventSource) {
		this.exceptionType = exception.getClass().getName();
		this.message = exception.getMessage();
		this.eventSource = eventSource;
	}

	public String getExceptionType() {
		return exceptionType;
	}

	public String getMessage() {
		return message;
	}

	public EventSource getEventSource() {
		return eventSource;
	}
}
