/*
 * Pulls stop names out of an HTML table fragment into two lists, one per direction. reset must run
 * before start, because both lists stay null until then and start only appends to them. Each regex
 * match is split on closing cell tags. Four-cell pieces keep cells 0 and 2 only when those cells
 * carry the down-arrow marker; six-cell pieces take cells 1 and 4.
 */
package idv.guillaume.parser;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteStopParser
{

	public ArrayList<String>	direction_one	= null;
	public ArrayList<String>	direction_two	= null;

	public void reset()
	{
		direction_one = new ArrayList<String>();
		direction_two = new ArrayList<String>();
	}

	public void start(String routeStr)
	{
		String patternStr = "(<td class=)(.*)(</td>)";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(routeStr);
		boolean matchFound = matcher.find();
		while (matchFound)
		{
			String[] eachArr = matcher.group(0).split("</td>");
			// Four cells: stop names sit in cells 0 and 2, marked by a down arrow
			if (eachArr.length == 4)
			{
				for (int i = 0; i < eachArr.length; i++)
				{
					// Keeps the text after the first "> in the cell; if that is absent, indexOf
					// gives -1, so only the first character is dropped.
					String stopName = eachArr[i].substring(eachArr[i].indexOf("\">") + 2);
					if (stopName.indexOf("<br>&darr;<br>") > -1)
					{
						stopName = stopName.replace("<br>&darr;<br>", "");
						if (i == 0)
						{
							direction_one.add(stopName);
						}
						else if (i == 2)
						{
							direction_two.add(stopName);
						}
					}
				}
			}
			// Six cells: stop names sit in cells 1 and 4
			if (eachArr.length == 6)
			{
				direction_one.add(eachArr[1].substring(eachArr[1].indexOf("\">") + 2));
				direction_two.add(eachArr[4].substring(eachArr[4].indexOf("\">") + 2));
			}
			eachArr = null;
			if (matcher.end() + 1 > routeStr.length()) break;
			matchFound = matcher.find(matcher.end());
		}

	}

}
