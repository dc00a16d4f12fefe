/*
 * Gives the current time as whole Unix seconds, and formats a millisecond timestamp with Global's
 * local or UTC date-time format, since Date(long) takes milliseconds.
 */
package pl.norvevia.Common;

import java.util.Date;

public final class TimeFunctions
{
    public static long GetUnixNowTime()
    {
        return new Date().getTime()/1000L;
    }

    public static String convertDateTime(long UnixDateTime)
    {
        Date today = new Date(UnixDateTime);
        return Global.dateTimeFormat.format(today);
    }

    public static String convertDateTimeUTC(long UnixDateTime)
    {
        Date today = new Date(UnixDateTime);
        return Global.dateTimeFormatUTC.format(today);
    }
}
