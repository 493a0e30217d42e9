/*
 * Left-pads a one-character string with a zero ("7" becomes "07"); null and longer strings come
 * back unchanged.
 */
package idv.guillaume.util;

public class CommonUtil
{
	public static String plusZero(String t)
	{
		if (t != null && t.length() == 1) t = new StringBuffer().append("0").append(t).toString();
		return t;
	}
}
