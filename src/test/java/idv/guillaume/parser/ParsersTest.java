/*
 * Feeds HtmlParser and RouteStopParser small pages of each shape they read and checks every
 * extracted list and value. The 5284 shape lists one direction per page. The "tpe" shape places
 * both directions side by side on each line. The "tpc" shape has a heading row followed by name
 * and time pairs. Error or unknown input yields null or empty results rather than exceptions.
 */
package idv.guillaume.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The page shapes that HtmlParser and RouteStopParser read, each on a small page. */
public class ParsersTest {
	private final HtmlParser parser = new HtmlParser();

	/**
	 * One stop row: three links holding the order, the stop name and the arrival text.
	 */
	private static String row5284(int order, String stop, String arrival) {
		return "<tr><td><a name=\"" + order + "\">" + order + "</a></td><td><a href=\"#\">" + stop
				+ "</a></td><td><a href=\"#\">" + arrival + "</a></td></tr>";
	}

	private static final String PAGE_5284 = "<html>\n<div id=\"PostBusLineDiv\"><table><tr><td><div><table>"
			+ "<tr><th>紅31</th></tr><tr><th>站名</th></tr>" + row5284(1, "捷運劍潭站", "進站中") + row5284(2, "士林官邸", "3分")
			+ "</table></div></td></tr></table></div> \n</html>";

	@Test
	public void page5284() throws Exception {
		assertEquals(Arrays.asList("捷運劍潭站", "士林官邸"), parser.getRouteStopInfo_5284(PAGE_5284, "0"));
		// The padded name still matches, so lookups trim the stop name.
		assertEquals("3分", parser.getRealTimeRouteInfo_5284(PAGE_5284, " 士林官邸 "));
		assertNull(parser.getRealTimeRouteInfo_5284(PAGE_5284, "麗寶大樓"));
		// The list form rewrites "3分" as "3分鐘後到站", while the single lookup above returns the raw
		// text.
		assertArrayEquals(new Object[] { "捷運劍潭站", "進站中", "士林官邸", "3分鐘後到站" }, parser.getStopArriveInfo_5284(PAGE_5284));
		assertNull(parser.preOperation("NOT_SC_OK"));

		String errorPage = "<html>\n查無資料\n</html>";
		assertNull(parser.getRealTimeRouteInfo_5284(errorPage, "士林官邸"));
		// A page without the stop table yields empty results, not an exception.
		assertEquals(0, parser.getRouteStopInfo_5284(errorPage, "0").size());
		assertEquals(0, parser.getStopArriveInfo_5284(errorPage).length);
	}

	private static final String PAGE_TPE = "<table>\n"
			+ "<td class=\"h\">松山<br>&darr;<br>板橋</td><td class=\"x\">去</td><td class=\"h\">板橋<br>&darr;<br>松山</td><td class=\"x\">返</td>\n"
			+ "<td class=\"o\">1</td><td class=\"n\">松山車站</td><td class=\"t\">3分鐘</td><td class=\"o\">1</td><td class=\"n\">板橋車站</td><td class=\"t\">進站中</td>\n"
			+ "<td class=\"o\">2</td><td class=\"n\">中崙</td><td class=\"t\">即將到站</td><td class=\"o\">2</td><td class=\"n\">江子翠</td><td class=\"t\">8分鐘</td>\n"
			+ "</table>";

	@Test
	public void pageTpe() throws Exception {
		// LineOne reads the left name column of each row, LineTwo the right one.
		assertEquals(Arrays.asList("松山車站", "中崙"), parser.getRouteStopInfo(PAGE_TPE, HtmlParser.LineOne, "tpe"));
		assertEquals(Arrays.asList("板橋車站", "江子翠"), parser.getRouteStopInfo(PAGE_TPE, HtmlParser.LineTwo, "tpe"));
		// The direction is given as the header's two ends joined by an arrow.
		assertEquals("即將到站", parser.getRealTimeRouteInfo(PAGE_TPE, "松山→板橋", "中崙", "tpe"));
		assertEquals("8分鐘", parser.getRealTimeRouteInfo(PAGE_TPE, "板橋→松山", "江子翠", "tpe"));
		// A stop of the other direction isn't found under this one.
		assertNull(parser.getRealTimeRouteInfo(PAGE_TPE, "松山→板橋", "江子翠", "tpe"));

		RouteStopParser stops = new RouteStopParser();
		stops.reset();
		// Drops each header's destination, so only the origin is left after the arrow.
		stops.start(PAGE_TPE.replace("松山<br>&darr;<br>板橋", "松山<br>&darr;<br>").replace("板橋<br>&darr;<br>松山", "板橋<br>&darr;<br>"));
		// Each list starts with that remaining header text, followed by the direction's stops.
		assertEquals(Arrays.asList("松山", "松山車站", "中崙"), stops.direction_one);
		assertEquals(Arrays.asList("板橋", "板橋車站", "江子翠"), stops.direction_two);
	}

	private static final String PAGE_TPC = "<table>\n<tr><td>往板橋</td><td></td><td>往松山</td><td></td></tr>\n"
			+ "<tr><td> 松山車站 </td><td>3分鐘</td><td> 板橋車站 </td><td>進站中</td></tr>\n</table>";

	@Test
	public void pageTpc() throws Exception {
		// Here the heading is the first element, and names keep their surrounding spaces.
		assertEquals(Arrays.asList("往板橋", " 松山車站 "), parser.getRouteStopInfo(PAGE_TPC, HtmlParser.LineOne, "tpc"));
		assertEquals(Arrays.asList("往松山", " 板橋車站 "), parser.getRouteStopInfo(PAGE_TPC, HtmlParser.LineTwo, "tpc"));
		// Trimmed names still match the padded cells.
		assertEquals("3分鐘", parser.getRealTimeRouteInfo(PAGE_TPC, "往板橋", "松山車站", "tpc"));
		assertEquals("進站中", parser.getRealTimeRouteInfo(PAGE_TPC, "往松山", "板橋車站", "tpc"));
	}

	@Test
	public void routeOptionsKeepTheFirstIdOfEachRoute() {
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("277", "101");
		expected.put("紅31", "102");
		assertEquals(expected, parser.getAllRouteNoIdMap(
				"<select>\n<OPTION value=101>277</OPTION>\n<OPTION value=102>紅31</OPTION>\n<OPTION value=103>277</OPTION>\n</select>"));
	}
}
