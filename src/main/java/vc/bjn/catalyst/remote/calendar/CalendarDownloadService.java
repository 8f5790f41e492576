package vc.bjn.catalyst.remote.calendar;

import org.joda.time.Duration;

/**
 * The window a calendar read covers: from LOOK_BEHIND before now to LOOK_AHEAD after it.
 */
public interface CalendarDownloadService {
	Duration LOOK_AHEAD = Duration.standardHours(24);
	Duration LOOK_BEHIND = Duration.standardHours(1);
}
