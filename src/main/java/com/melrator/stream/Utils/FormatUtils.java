/*
 * Turns timestamps, durations, dp values and counts into short display strings. timeAgo and
 * formatDuration bucket an elapsed time into the largest fitting unit, and dpToPx scales by screen
 * density. formatCompact and formatCompactLong abbreviate counts with a one-letter magnitude
 * suffix.
 */
package com.melrator.stream.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.melrator.stream.Model.Duration;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

public class FormatUtils
{

    private static final long MINUTE_MILLIS = 60000L;
    private static final long HOUR_MILLIS = 3600000L;
    private static final long DAY_MILLIS = 86400000L;

    public static String timeAgo(long timestamp) {

        // Values below 10^12 are taken as seconds: 1,500,000,000 becomes 1,500,000,000,000 ms.
        if(timestamp < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            timestamp *= 1000;
        }

        long now = System.currentTimeMillis();
        // Future times and non-positive values give null, so callers must handle a null label.
        if (timestamp > now || timestamp <= 0) {
            return null;
        }

        final long diff = now - timestamp;
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday";
        } else {
            return diff / DAY_MILLIS + " days ago";
        }
    }

    public static String formatDuration(long createdAt, long now) {

        Duration liveDuration = new Duration();
        long totalDurationInMillis = now - createdAt;

        // Each field holds the whole span in that unit, not a remainder. So 90,000,000 ms sets
        // days to 1 and hours to 25, and only the largest non-zero unit is printed, giving '1d'.
        // 3,000,000 ms gives '50m', and anything under a minute gives '<1m'.
        liveDuration.setSeconds(TimeUnit.MILLISECONDS.toSeconds(totalDurationInMillis));
        liveDuration.setMinutes(TimeUnit.MILLISECONDS.toMinutes(totalDurationInMillis));
        liveDuration.setHours(TimeUnit.MILLISECONDS.toHours(totalDurationInMillis));
        liveDuration.setDays(TimeUnit.MILLISECONDS.toDays(totalDurationInMillis));

        String howLong;
        if(liveDuration.getDays() != 0) {
            howLong = liveDuration.getDays() + "d";
        } else if (liveDuration.getHours() != 0) {
            howLong = liveDuration.getHours() + "h";
        } else if (liveDuration.getMinutes() != 0) {
            howLong = liveDuration.getMinutes() + "m";
        } else {
            howLong = "<1m";
        }

        return howLong;
    }
    /**
     * 160 dpi is Android's baseline density, so 10 dp on a 480 dpi screen becomes 30 px.
     */
    public static float dpToPx(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * power is the digit count minus one, and power/3*3 rounds it down to a multiple of 3. So
     * 123,456 has power 5, is divided by 10^3 to 123.456 and formats as '123.5k'. fullUrl only
     * decides the zero-or-negative result: '0' when true, '-' when false.
     */
    public static String formatCompact(int number, boolean fullUrl) {
        String formattedNumber;
        // Index power/3 selects the letter. Index 0 is a space, so 42 becomes '42 ' with a
        // trailing space.
        String suffix = " kmbt";
        if (number > 0) {
            double d = number;
            NumberFormat formatter = new DecimalFormat("#,###.#");
            int power = (int) StrictMath.log10(number);

            // Used to determine if we use 10^3 or 10^6
            d = (d / Math.pow(10.0, power / 3 * 3));

            String value = formatter.format(d);
            // Rounding can push the scaled value to 1,000. Example: 999,999 scales to 999.999,
            // which formats as '1,000', so it moves up one group and becomes '1m'.
            if (value.equals(formatter.format(1000))) {
                power += 3;
                d = d / 1000;
                value = formatter.format(d);
            }
            formattedNumber = value +""+ suffix.charAt(power/3);

            // Results longer than four characters lose their decimals: '123.5k' becomes '123k',
            // while '1.2k' is kept.
            if(formattedNumber.length() > 4) {
                formattedNumber = formattedNumber .replaceAll("\\.[0-9]+", "");
            }
        } else {
            if (fullUrl)
                formattedNumber = "0";
            else
                formattedNumber = "-";
        }

        return formattedNumber;
    }

    /**
     * Same algorithm as formatCompact, applied to long counts; zero and negatives always give '0'.
     */
    public static String formatCompactLong(long number) {
        String formattedNumber;
        String suffix = " kmbt";
        if (number > 0) {
            double d = number;
            NumberFormat formatter = new DecimalFormat("#,###.#");
            int power = (int) StrictMath.log10(number);

            // Used to determine if we use 10^3 or 10^6
            d = (d / Math.pow(10.0, power / 3 * 3));

            String value = formatter.format(d);
            if (value.equals(formatter.format(1000))) {
                power += 3;
                d = d / 1000;
                value = formatter.format(d);
            }
            formattedNumber = value +""+ suffix.charAt(power/3);

            if(formattedNumber.length() > 4) {
                formattedNumber = formattedNumber .replaceAll("\\.[0-9]+", "");
            }
        } else {
                formattedNumber = "0";
        }

        return formattedNumber;
    }

}
