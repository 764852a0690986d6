/*
 * Folds colon-separated fields left to right, scaling the running total by 60 before adding each,
 * so "1:30" gives 90.
 */
package app.ads.vast.util;

/**
 * Parses the clock times of VMAP time offsets.
 */
public final class TimeParser {
	private TimeParser() {
	}

	/**
	 * Seconds in a time of the form "hh:mm:ss", e.g. "01:02:05" gives 3725.
	 */
	public static long toSeconds(String time) {
		long seconds = 0;
		for (String part : time.split(":")) {
			seconds = seconds * 60 + Long.parseLong(part.trim());
		}
		return seconds;
	}
}
