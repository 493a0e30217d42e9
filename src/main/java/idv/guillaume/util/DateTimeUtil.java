/*
 * Formats epoch milliseconds in the default time zone with two shared formatters; getDate gives a
 * full date-time for now or a given instant, and getTime gives hours and minutes for now.
 */
package idv.guillaume.util;

import java.text.SimpleDateFormat;

public class DateTimeUtil
{

	public static SimpleDateFormat	sdf		= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat	sdfhm	= new SimpleDateFormat("HH:mm");

	public static String getDate()
	{
		return sdf.format(System.currentTimeMillis());
	}

	public static String getDate(long time)
	{
		return sdf.format(time);
	}

	public static String getTime()
	{
		return sdfhm.format(System.currentTimeMillis());
	}
}
