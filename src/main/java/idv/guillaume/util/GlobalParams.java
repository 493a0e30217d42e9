/*
 * Holds application-wide constants: three date formats, string keys for storing and looking up
 * values, Traditional Chinese display texts, comma-joined option lists, web endpoints, bundled
 * data-file paths and two city codes. Every member is static final, so no field can be reassigned,
 * though the three formatters are mutable objects shared by all callers.
 */
package idv.guillaume.util;

import java.text.SimpleDateFormat;

public class GlobalParams
{
	// 時間+分
	public static final SimpleDateFormat	sdf							= new SimpleDateFormat("HHmm");
	/**
	 * Same pattern as DateTimeUtil.sdf, but a separate instance.
	 */
	public static final SimpleDateFormat	ymdHms						= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat	h							= new SimpleDateFormat("HH");

	// Parameter keys
	public static final String				pSelRouteNo					= "selRouteNo";
	/**
	 * Key strings are used exactly as written; whoever stores a value and whoever reads it must
	 * use the same constant for the lookup to match.
	 */
	public static final String				pRouteDirection				= "routeDriection";
	public static final String				pRouteDirectionNm			= "routeDriectionNm";
	public static final String				pBusNo						= "busNo";
	public static final String				pCity						= "city";
	public static final String				pBusArriveResult			= "busArriveResult";

	public static final String				pStartTime					= "startTime";
	public static final String				pEndTime					= "endTime";
	public static final String				pCheckedWeekday				= "checkedWeekday";
	public static final String				pPriorMinutes				= "priorMinutes";
	public static final String				pEachAlarmSetting			= "eachAlarmSetting";
	public static final String				pStopList					= "stopList";

	/**
	 * Status texts meaning not yet departed and arriving at the stop.
	 */
	public static final String				noCar						= "尚未發車";
	public static final String				arrived						= "進站中";
	public static final String				tue							= "星期二";
	public static final String				wed							= "星期三";
	public static final String				thu							= "星期四";
	public static final String				fri							= "星期五";
	public static final String				sat							= "星期六";
	public static final String				sun							= "星期日";
	public static final String				mon							= "星期一";
	/**
	 * Sunday first: index 0 is Sunday and index 6 is Saturday.
	 */
	public static final CharSequence[]		items						= { sun, mon, tue, wed, thu, fri, sat };

	public static final String				enable						= "yes";
	public static final String				disable						= "no";
	public static final String				emptyChar					= "";
	/**
	 * Six choices in steps of five minutes, joined with commas.
	 */
	public static final String				pAlPriorMinute				= "5,10,15,20,25,30";
	/**
	 * Forty-eight values from 01 to 48, zero-padded to two digits in the same form
	 * CommonUtil.plusZero produces.
	 */
	public static final String				pAlTimeDuration				= "01,02,03,04,05,06,07,08,09,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48";
	public static final String				cont						= "cont";
	public static final String				once						= "once";
	public static final String				create						= "create";
	public static final String				modify						= "modify";
	public static final String				comma						= ",";
	public static final String				and							= "&";
	public static final String				alt							= "~";
	public static final String				semicolon					= ":";
	/**
	 * min_zhtw and minute hold the same text, minutes; min_zhtw2 adds the character for within.
	 */
	public static final String				min_zhtw2					= "分內";
	public static final String				min_zhtw					= "分";
	public static final String				arriveSoon					= "即將到站";
	public static final String				minute						= "分";
	public static final String				within						= "內";

	// URLs
	public static final String				allRouteUrl					= "http://e-bus.taipei.gov.tw/pda/route.aspx";
	/**
	 * Pairs of list and query pages: the first pair for the city, the _TpCounty pair for the
	 * county, plus one extra query page.
	 */
	public static final String				queryRouteUrl				= "http://e-bus.taipei.gov.tw/pda/queryPage.aspx";
	public static final String				allRouteUrl_TpCounty		= "http://e-bus.tpc.gov.tw/pda/index.html";
	public static final String				queryRouteUrl_TpCounty		= "http://e-bus.tpc.gov.tw/pda/BusStop.asp";
	public static final String				queryRouteUrl_5284			= "http://www.5284.com.tw/AccessibleBus/WordPlan/WordBus.aspx";

	// Data file names
	public static final String				routeId_TPE					= "/idv/guillaume/data/routeId_taipeicity.sql";
	/**
	 * Paths begin with a slash, the absolute form for classpath resource lookup.
	 */
	public static final String				allRouteDirection			= "/idv/guillaume/data/route_direction.sql";
	public static final String				routeId_TPC					= "/idv/guillaume/data/routeId_taipeicounty.sql";
	public static final String				routeId_5284				= "/idv/guillaume/data/RouteID.txt";
	public static final String				allRouteDirection_5284		= "/idv/guillaume/data/RouteID_Direction.txt";
	public static final String				TaipeiCity					= "tpe";
	public static final String				TaipeiCounty				= "tpc";
}
