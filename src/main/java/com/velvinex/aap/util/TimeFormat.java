package com.velvinex.aap.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parsing + pretty-printing for the durations admins type and the timestamps they view.
 *
 * <h2>Duration syntax</h2>
 * A bare integer means <b>minutes</b> ({@code /tempban steve 60} → 60 min).
 * A unit suffix can be appended ({@code 2h}, {@code 7d}). {@code permanent}/{@code perm}/{@code 0}
 * mean no expiry.
 */
public final class TimeFormat {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Locale.ROOT keeps
     * the output independent of the server's default locale.
     */
    private static final ThreadLocal<SimpleDateFormat> ABS_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT));

    /** Sentinel for "permanent" punishments. */
    public static final long DURATION_PERMANENT = 0L;
    /** Sentinel for "could not parse". */
    public static final long DURATION_INVALID = Long.MIN_VALUE;

    private TimeFormat() {
    }

    /**
     * Parses a duration token into milliseconds.
     *
     * @return duration in ms, {@link #DURATION_PERMANENT} (0) for permanent, or
     *         {@link #DURATION_INVALID} if unparseable.
     */
    public static long parseDuration(String tokenRaw) {
        if (tokenRaw == null) return DURATION_INVALID;
        String token = tokenRaw.trim().toLowerCase(Locale.ROOT);
        if (token.isEmpty()) return DURATION_INVALID;

        // The literal "0" must be matched here, because past this point an amount of zero is
        // rejected as invalid. "00" is not matched and so comes out invalid.
        if (token.equals("permanent") || token.equals("perm") || token.equals("0")) {
            return DURATION_PERMANENT;
        }

        // Split into numeric prefix + unit suffix.
        int i = 0;
        while (i < token.length() && Character.isDigit(token.charAt(i))) i++;
        if (i == 0) return DURATION_INVALID;

        long amount;
        try {
            // The prefix holds only ASCII digits, so this throws only when the number exceeds
            // Long.MAX_VALUE.
            amount = Long.parseLong(token.substring(0, i));
        } catch (NumberFormatException e) {
            return DURATION_INVALID;
        }
        if (amount <= 0) return DURATION_INVALID;

        long unitMs;
        // The trim allows a space between number and unit, as in "2 h". An empty suffix means
        // minutes.
        switch (token.substring(i).trim()) {
            case "", "m", "min", "mins", "minute", "minutes" -> unitMs = 60_000L;
            case "s", "sec", "secs", "second", "seconds" -> unitMs = 1_000L;
            case "h", "hr", "hrs", "hour", "hours" -> unitMs = 3_600_000L;
            case "d", "day", "days" -> unitMs = 86_400_000L;
            case "w", "week", "weeks" -> unitMs = 604_800_000L;
            default -> {
                return DURATION_INVALID;
            }
        }
        // Guard against overflow on absurd inputs.
        if (amount > Long.MAX_VALUE / unitMs) return DURATION_INVALID;
        return amount * unitMs;
    }

    /** Absolute wall-clock timestamp, e.g. {@code 2026-07-05 19:30}. */
    public static String absolute(long epochMs) {
        // Zero and negative timestamps are treated as "unset" and shown as a dash.
        if (epochMs <= 0L) return "—";
        return ABS_FORMAT.get().format(new Date(epochMs));
    }

    /** Human duration such as {@code 2d 4h}, {@code 12m 5s}, {@code 45s}. */
    public static String duration(long diffMs) {
        // Negative spans, such as a timestamp slightly in the future, clamp to "0s".
        if (diffMs < 0) diffMs = 0;
        long totalSeconds = diffMs / 1000L;
        long days = totalSeconds / 86_400L;
        long hours = (totalSeconds % 86_400L) / 3_600L;
        long minutes = (totalSeconds % 3_600L) / 60L;
        long seconds = totalSeconds % 60L;

        StringBuilder sb = new StringBuilder();
        // At most the two largest units are shown. For example, 93_784_000 ms is 1d 2h 3m 4s and
        // prints as "1d 2h". A zero second unit is dropped after trim, so exactly 1 day prints as
        // "1d".
        if (days > 0) {
            sb.append(days).append("d ");
            if (hours > 0) sb.append(hours).append('h');
            return sb.toString().trim();
        }
        if (hours > 0) {
            sb.append(hours).append("h ");
            if (minutes > 0) sb.append(minutes).append('m');
            return sb.toString().trim();
        }
        if (minutes > 0) {
            sb.append(minutes).append("m ");
            if (seconds > 0) sb.append(seconds).append('s');
            return sb.toString().trim();
        }
        // Under a minute, including zero, the output is seconds only. Sub-second remainders are
        // truncated.
        return seconds + "s";
    }

    /** Time elapsed between {@code epochMs} and now, e.g. {@code 3m 4s} ago. */
    public static String relativeToNow(long epochMs) {
        if (epochMs <= 0L) return "—";
        return duration(System.currentTimeMillis() - epochMs);
    }
}
