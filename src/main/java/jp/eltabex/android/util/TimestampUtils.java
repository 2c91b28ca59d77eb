/*
 * Builds timestamp strings of the form date_time from the current clock, with the date as digits
 * and the time as six digits of hours, minutes and seconds. One method orders the date fields the
 * way the device locale prefers, and the other always uses year, month, day. Both format with
 * Locale.US so the digits stay ASCII, and both turn the 24 hour produced by the kk pattern into
 * 00.
 */
package jp.eltabex.android.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimestampUtils {

    /**
     * Appends year, day and month in the order returned by DateFormat.getDateFormatOrder, skipping
     * any other characters, then adds an underscore and the time. Example: an order of d, M, y at
     * 09:05:07 gives ddMMyyyy_090507.
     */
    public static String buildLocaleTimestamp(Context context) {
        char[] format = DateFormat.getDateFormatOrder(context);
        StringBuilder stringBuilder = new StringBuilder();

        String formattedPart = "";
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = null;

        try {
            for (char c : format) {
                switch (c) {
                    case 'y':
                        dateFormat = new SimpleDateFormat("yyyy", Locale.US);
                        break;
                    case 'd':
                        dateFormat = new SimpleDateFormat("dd", Locale.US);
                        break;
                    case 'M':
                        dateFormat = new SimpleDateFormat("MM", Locale.US);
                        break;
                    default:
                        // continue skips the format call, so an unknown character never reuses the
                        // previous pattern or formats with a null one.
                        continue;
                }
                formattedPart = dateFormat.format(date);
                stringBuilder.append(formattedPart);
            }
            // kk counts hours from 1 to 24, so the midnight hour comes out as 24.
            dateFormat = new SimpleDateFormat("kkmmss", Locale.US);
            formattedPart = dateFormat.format(date);
        } catch (Exception e) {
            // On any failure the time part is empty, so the result ends in an underscore, and any
            // date fields already appended stay.
            formattedPart = "";
        }

        // E.g. 00:15:30 formats as 241530 and becomes 001530.
        if (formattedPart.startsWith("24")) {
            formattedPart = "00" + formattedPart.substring(2);
        }

        stringBuilder.append("_");
        stringBuilder.append(formattedPart);

        return stringBuilder.toString();
    }

    /**
     * Uses the locale order only to decide which fields to fill, then always joins them as year,
     * month, day, so any field missing from the order is left empty. Example: at 14:03:09 the
     * result ends in _140309.
     */
    public static String buildTimestampParts(Context context) {
        char[] format = DateFormat.getDateFormatOrder(context);
        StringBuilder stringBuilder = new StringBuilder();

        String year = "";
        String month = "";
        String day = "";
        String timePart = "";

        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = null;

        try {
            for (char c : format) {
                switch (c) {
                    case 'y':
                        dateFormat = new SimpleDateFormat("yyyy", Locale.US);
                        year = dateFormat.format(date);
                        break;
                    case 'M':
                        dateFormat = new SimpleDateFormat("MM", Locale.US);
                        month = dateFormat.format(date);
                        break;
                    case 'd':
                        dateFormat = new SimpleDateFormat("dd", Locale.US);
                        day = dateFormat.format(date);
                        break;
                    default:
                        break;
                }
            }
            dateFormat = new SimpleDateFormat("kkmmss", Locale.US);
            timePart = dateFormat.format(date);
        } catch (Exception e) {
            // Fields formatted before a failure are kept, and the time part becomes empty.
            timePart = "";
        }

        stringBuilder.append(year);
        stringBuilder.append(month);
        stringBuilder.append(day);

        if (timePart.startsWith("24")) {
            timePart = "00" + timePart.substring(2);
        }

        stringBuilder.append("_");
        stringBuilder.append(timePart);

        return stringBuilder.toString();
    }
}
