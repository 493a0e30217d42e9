/*
 * Scrapes bus route pages fetched over HTTP into route maps, ordered stop lists and arrival times.
 * The three fetch methods return raw page text: getRouteStr sends a GET with a query string,
 * getRouteStr2 sends a POST, and getlatestVersionCode reads a title tag. The parsing methods take
 * that text, cut it into pieces with regular expressions, split the pieces on closing tags and
 * take the text after the first `">` in each piece. The "tpe" and "tpc" city codes select
 * different row patterns and column positions. preOperation isolates one block for the *_5284
 * methods, which then skip its first two rows.
 */
package idv.guillaume.parser;

import idv.guillaume.activity.BlogWebViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 分析網站
 */
public class HtmlParser {
    /**
     * Direction code; getRouteStopInfo reads the first direction's column only when routeDirection
     * equals this value exactly.
     */
    public static final String LineOne = "1"; 
    public static final String LineTwo = "2";
    /**
     * Suffix tested with endsWith in getStopArriveInfo_5284; when an arrival text ends with it,
     * wouldBeArrive is appended.
     */
    public static final String minute = "分";
    public static final String wouldBeArrive = "鐘後到站";
    public static final String queryRouteUrl = "http://e-bus.taipei.gov.tw/pda/queryPage.aspx";
    public static final String allRouteUrl = "http://e-bus.taipei.gov.tw/pda/route.aspx";
    
    
    public static void main(String[] argv){
    }
    
    /**
     * 取全部路線資料
     */
    public HashMap<String, String> getAllRouteNoIdMap(String routeStr) {
        // Greedy .* without DOTALL keeps each match on one line, so the indexOf steps below read
        // the first '=', '>' and '</' of that line. Example "<OPTION value=12>277</OPTION>": '='
        // is at 13, '>' at 16 and '</' at 20, giving seq "12" and routeNo "277".
        String patternStr="(<OPTION value=)(.*)([0-9]+)(.*)(</OPTION>)";
        
        // 编译正则表达式
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(routeStr);
        
        // 查找字符串中是否有匹配正则表达式的字符/字符串
        boolean rs = matcher.find();
        
        String groupStr;
        String substr1 = "=";
        String substr2 = ">";
        String substr3 = "</";
        int index1;
        int index2;
        int index3;
        String routeNo;
        String seq;
        HashMap<String, String> hm = new HashMap<String, String>();
        
        // Each pass searches again from the previous match end with find(int), which resets the
        // matcher. The loop stops when no match remains or the match ends within one character of
        // the input end.
        while (rs) {
            groupStr = matcher.group(0);
            System.out.println("0:" + groupStr);
            
            if (groupStr != null) {
                index1 = groupStr.indexOf(substr1);
                index2 = groupStr.indexOf(substr2);
                index3 = groupStr.indexOf(substr3);
                
                seq = groupStr.substring(index1 + 1, index2);
                routeNo = groupStr.substring(index2 + 1, index3);
                
                if (routeNo.equals("277")) {
                    System.out.println("277");
                }
                
                // Only the first value seen for a route number is kept; later duplicates are
                // ignored.
                if (hm.get(routeNo) == null)
                hm.put(routeNo, seq);
            }
            
            // 如果提供的Input(即html)沒有更多的可以匹配的資料了就離開while
            if (matcher.end() + 1 > routeStr.length()) {
                break;
            }
            
            // 繼續查找--不重复抓資料
            rs = matcher.find(matcher.end());
        }
        
        System.out.println(hm.size());
        return hm;
    }
    
    /**
     * parse方法
     * @param routeStr HTML頁面
     * @return 各站即時動態結果
     */
    public String getRealTimeRouteInfo(String routeStr, String routeDirection, String stopName, String city){
        // 編譯正規表達式
        String patternStr="(<td class=)(.*)(</td>)";
        // For "tpe" this arrow markup sits inside a direction header cell and is replaced by "→"
        // so the cell can be compared with routeDirection. For "tpc" it is reassigned to the row
        // opener and simply stripped.
        String replacePattern = "<br>&darr;<br>"; 
        String replacePattern2 = "<td>"; 
        
        // tpc回傳格式不同，因此正規表示式需自行修改
        if(city.equals("tpc")){
            // "tpc" rows are whole "<tr><td>..</td></tr>" lines. Splitting
            // "<tr><td>A</td><td>B</td><td>C</td><td>D</td></tr>" on "</td>" yields the five
            // pieces "<tr><td>A", "<td>B", "<td>C", "<td>D" and "</tr>", which is why the branch
            // below tests for five pieces.
            patternStr = "(<tr><td>)(.*)(</td></tr>)";
            replacePattern = "<tr><td>"; 
        }
        
        Pattern pattern = Pattern.compile(patternStr);  
        Matcher matcher = pattern.matcher(routeStr);        
        
        // 查找字符串中是否有匹配正则表达式的字符/字符串
        boolean rs = matcher.find();
        
        // 分解字串
        String s;
        String tmp;
        String[] eachArr;
        String substr1 = "</td>";
        String substr2 = "\">";
        int index;
        // Counts processed 5-piece "tpc" rows, so that the direction is decided only from the
        // first such row.
        int cnt=0;
        // Selects the first direction's columns. It defaults to false (second direction), is set
        // by a header row and is carried over to every later row of the page.
        boolean line1=false;
        String comingMinute = "";
        
          // 如果提供的Input(即html)沒有更多的可以匹配的資料了就離開while
        while (rs) {
            // 查找符合條件的字符/字符串,並輸出
            s = matcher.group(0);
            System.out.println(routeDirection); 
            eachArr = s.split(substr1);
            
            // A four-cell row is taken as the direction header. The text after `">` in cell 0 or
            // cell 2, once its arrow markup becomes "→", is compared with routeDirection to pick
            // the first or second direction. If `">` is absent, indexOf gives -1 and the substring
            // starts at index 1.
            if(eachArr.length==4){
                for(int i=0 ; i<eachArr.length ; i++){
                    index = eachArr[i].indexOf(substr2);
                    tmp = eachArr[i].substring((index + 2));    
                    if(tmp.indexOf(replacePattern)>-1){
                        tmp = tmp.replace(replacePattern, "→");
                        if(tmp.equals(routeDirection) && i==0)
                            line1=true;
                        else if(tmp.equals(routeDirection) && i==2)
                            line1=false;
                        
                    }
                }
            }
            // Six-cell "tpe" rows hold both directions side by side: stop and arrival are in cells
            // 1 and 2 for the first direction and in cells 4 and 5 for the second. The first row
            // whose stop, in the chosen direction, equals stopName exactly returns its arrival
            // text.
            if(eachArr.length==6 && city.equals("tpe")){
                if(line1){
                    if(stopName.equals(eachArr[1].substring((eachArr[1].indexOf(substr2) + 2)))){
                        comingMinute = eachArr[2].substring((eachArr[2].indexOf(substr2) + 2));
                        return comingMinute;                        
                    }
                }else{
                    if(stopName.equals(eachArr[4].substring((eachArr[4].indexOf(substr2) + 2)))){
                        comingMinute = eachArr[5].substring((eachArr[5].indexOf(substr2) + 2));
                        return comingMinute;                     
                    }
                }
            }else if(eachArr.length==5 && city.equals("tpc")){
                // Cells 0 and 2 of the first 5-piece row are direction labels. A label contained
                // in routeDirection sets the direction; when both labels are contained, the second
                // check wins and line1 ends false.
                if(cnt == 0){
                    tmp = eachArr[0]; 
                    tmp = tmp.replace(replacePattern, "");
                    if(routeDirection.indexOf(tmp) > -1){
                        line1=true;
                    }
                    
                    tmp = eachArr[2];
                    tmp = tmp.replace(replacePattern2, "");
                    if(routeDirection.indexOf(tmp) > -1){
                        line1=false;
                    }   
                }

                // The stop cell is trimmed before comparison, but the returned arrival text keeps
                // any surrounding whitespace.
                if(line1){
                    eachArr[0] = eachArr[0].replace(replacePattern, "");
                    if(eachArr[0].trim().equals(stopName)){
                        return eachArr[1].replace(replacePattern2, "");
                    }
                }else{
                    eachArr[2] = eachArr[2].replace(replacePattern2, "");
                    if(eachArr[2].trim().equals(stopName)){
                        return eachArr[3].replace(replacePattern2, "");
                    }                   
                }
                cnt++;
            }
            
            eachArr=null;
            
            // 如果提供的Input(即html)沒有更多的可以匹配的資料了就離開while
            if (matcher.end() + 1 > routeStr.length())
                break;
            
            // 繼續查找--不重覆抓資料
            rs = matcher.find(matcher.end());
        }

        // Reached when no row matched stopName, including when the page has no matching rows at
        // all.
        return null;
    }

    /**
     * 台北縣即時動態
     */
    public String getRealTimeRouteInfo_5284(String routeStr, String stopName) {
        // preOperation returns null when its block is absent; that page then has no rows, so no
        // stop matches and null is returned.
        String page = preOperation(routeStr);
        String[] tmp;
        String[] tmp2;
        
        // 切tr
        tmp  = (page == null) ? new String[0] : page.split("</tr>");
        
        String substr = "\">";
        String eachStopName;
        String comingMinute=null;
        // Rows 0 and 1 of the block are skipped. Each later row is split on "</a>" and needs at
        // least three pieces: piece 1 is the stop name and piece 2 the arrival text, each taken
        // after `">`.
        for (int i = 2; i < tmp.length; i++) {
            
            tmp2 = tmp[i].split("</a>");

            if(tmp2.length > 2 ){
                eachStopName = tmp2[1].substring((tmp2[1].indexOf(substr) + 2));
                // There is no early return, so when several rows carry the same stop name, the
                // arrival text of the last one is returned.
                if(eachStopName != null && eachStopName.trim().equals(stopName.trim())){
                    comingMinute = tmp2[2].substring((tmp2[2].indexOf(substr) + 2));
                }
            }
            tmp2 = null;
            
        }
        
        return comingMinute;
    }
    
    /**
     * 台北縣區域公車--所有站名即時到站結果
     * @param routeStr HTML頁面
     * @return 站名與到站時間交錯排列
     */
    public Object[] getStopArriveInfo_5284(String routeStr) {
        String page = preOperation(routeStr);
        String[] tmp;
        String[] tmp2;
        String substr = "\">";
        
        // 切tr
        tmp  = (page == null) ? new String[0] : page.split("</tr>");
        List<String> resultList = new ArrayList<String>();
        
        String eachStopName;
        String comingMinute;
        for (int i = 2; i < tmp.length; i++) {
            
            tmp2 = tmp[i].split("</a>");
            
            if(tmp2.length > 2 ){
                eachStopName = tmp2[1].substring((tmp2[1].indexOf(substr) + 2));
                comingMinute = tmp2[2].substring((tmp2[2].indexOf(substr) + 2));
                
                // Example: "5分" ends with minute and becomes "5分鐘後到站"; texts that do not end with
                // it pass through unchanged.
                if(comingMinute.endsWith(minute)){
                    comingMinute = comingMinute + wouldBeArrive ;
                }
                
                // Names and times are added in pairs, so the returned array has even length, with
                // the stop at index 2k and its arrival text at 2k+1. A missing block gives an
                // empty array.
                resultList.add(eachStopName);
                resultList.add(comingMinute);
            }
            
            tmp2 = null;
        }
        
        tmp = null;
        
        return resultList.toArray();
    }
    
    /**
     * 將HTML頁面分割掉無用資源
     * @param routeStr HTML頁面
     * @return 切割掉多餘標籤的資料
     */
    public String preOperation(String routeStr) {
        // Greedy .* with no DOTALL flag means a match lies within one line and runs to the last
        // occurrence of the closing sequence on that line, including its trailing space.
        String patternStr = "(<div id=\"PostBusLineDiv)(.*)(</a></td></tr></table></div></td></tr></table></div> )";
        String substr = null;
        
        // 編譯正規表達式
        Pattern pattern = Pattern.compile(patternStr);  
        Matcher matcher = pattern.matcher(routeStr);        

        // 查找字符串中是否有匹配正則表達式的字符/字符串
        boolean rs = matcher.find();
        
        // 分解字串
        String s;
        // Each match overwrites substr, so the last block found is returned; null is returned when
        // nothing matched.
        while (rs) {
            // 查找符合條件的字符/字符串,並輸出
            s = matcher.group(0);
            substr = s;
            
            // 如果提供的Input(即html)沒有更多的可以匹配的資料了就離開while
            if (matcher.end() + 1 > routeStr.length())
                break;
            
            // 繼續查找--不重覆抓資料
            rs = matcher.find(matcher.end());
        }
        
        return substr;
    }
    
    /**
     * 台北縣區域公車，依據路線順序取出所有站名
     */
    public ArrayList<String> getRouteStopInfo_5284(String routeStr, String routeDirection) {
        String page = preOperation(routeStr);
        ArrayList<String> list = new ArrayList<String>();
        
        String[] tmp;
        String[] tmp2;
        
        // 切tr
        tmp  = (page == null) ? new String[0] : page.split("</tr>");
        
        String substr = "\">";
        // Collects stop names in row order from the block, skipping its first two rows; only rows
        // with at least three "</a>"-separated pieces contribute.
        for (int i = 2; i < tmp.length; i++) {
            
            tmp2 = tmp[i].split("</a>");
            if(tmp2.length > 2 ){
                System.out.println(tmp2[1].substring((tmp2[1].indexOf(substr) + 2)));
                list.add(tmp2[1].substring((tmp2[1].indexOf(substr) + 2)));
            }
            
            tmp2 = null;
        }
        
        return list;
    }

    /**
     * 依據路線順序取出所有站名
     * @param routeDirection 去程或返程
     */
    public ArrayList<String> getRouteStopInfo(String routeStr, String routeDirection, String city) throws UnsupportedEncodingException{
        // 編譯正規表達式
        String patternStr="(<td class=)(.*)(</td>)";
        String replacePattern = "<br>&darr;<br>"; 
        String replacePattern2 = "<td>"; 
        
        // tpc回傳格式不同，因此正規表示式需自行修改
        if(city.equals("tpc")){
            patternStr = "(<tr><td>)(.*)(</td></tr>)";
            replacePattern = "<tr><td>"; 
        }
        
        Pattern pattern = Pattern.compile(patternStr);  
        Matcher matcher = pattern.matcher(routeStr);        
        
        // 查找字符串中是否有匹配正则表达式的字符/字符串
        boolean rs = matcher.find();
        
        // 分解字串
        String s;
        String[] eachArr;
        String substr1 = "</td>";
        String substr2 = "\">";
        boolean line1=false;
        // Every other value, including LineTwo, reads the second direction's columns.
        if(routeDirection.equals(LineOne)) 
            line1 = true;
        
        ArrayList<String> stopInfo = new ArrayList<String>();
        
          // 如果提供的Input(即html)沒有更多的可以匹配的資料了就離開while
        while (rs) {
            // 查找符合條件的字符/字符串,並輸出
            s = matcher.group(0);
            System.out.println(routeDirection); 
            eachArr = s.split(substr1);
            
            // In six-cell "tpe" rows, cell 1 holds the first direction's stop name and cell 4 the
            // second's, each taken after `">`.
            if(eachArr.length==6 && city.equals("tpe")){
                if(line1){
                    stopInfo.add(eachArr[1].substring((eachArr[1].indexOf(substr2) + 2)));  
                }else{
                    stopInfo.add(eachArr[4].substring((eachArr[4].indexOf(substr2) + 2)));
                }
            }else if(eachArr.length==5  && city.equals("tpc")){
                if(line1){
                    eachArr[0] = eachArr[0].replace(replacePattern, "");
                    if(!eachArr[0].trim().equals(""))
                        stopInfo.add(eachArr[0]);
                }else{
                    eachArr[2] = eachArr[2].replace(replacePattern2, "");
                    if(!eachArr[2].trim().equals(""))
                        stopInfo.add(eachArr[2]);
                }
            }
            
            eachArr=null;
            
            // 如果提供的Input(即html)沒有更多的可以匹配的資料了就離開while
            if (matcher.end() + 1 > routeStr.length())
                break;
            
            // 繼續查找--不重覆抓資料
            rs = matcher.find(matcher.end());
        }

        return stopInfo;        
    }
    
    /**
     * 取路線資料Get方法
     * @param urlStr Target URL
     * @param paramStrFront 參數字串，routeId前固定的字串
     * @param selRouteNo 途中更換的參數變數
     * @param paramStrRear 參數字串，routeId後固定的字串
     * @return 網頁回傳的資料，回應非200時為NOT_SC_OK
     * @throws Exception
     */
    public String getRouteStr(String urlStr, String paramStrFront, 
            String selRouteNo, String paramStrRear, String city) throws Exception{
        URL url = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        OutputStreamWriter osw = null;
        String resultStr = "NOT_SC_OK";
        try {
            // The single-argument URLEncoder.encode uses the platform default charset for the
            // route number; the two parameter parts around it are appended as given.
            urlStr = urlStr+"?"+paramStrFront+URLEncoder.encode(selRouteNo)+paramStrRear;
            url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Both timeouts are 20 seconds; exceeding one throws an exception, which the catch
            // below rethrows.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent",
                                    "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C)");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Encoding", "UTF-8");
            conn.setRequestProperty("Accept-Language", "zh-TW");
            conn.setRequestProperty("Connection", "Keep-Alive");
            
            int scRsp = conn.getResponseCode();
            // Any status other than 200 leaves resultStr as "NOT_SC_OK".
            if (scRsp == HttpURLConnection.HTTP_OK) {
                byte[] buf = new byte[512];
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                while (true) {
                    int read = is.read(buf);
                    if (read <= -1)
                        break;
                    baos.write(buf, 0, read);
                }
                // The body is decoded as UTF-8 only after all the 512-byte chunks are collected,
                // so a multi-byte character split across two reads is still decoded intact.
                resultStr = new String(baos.toByteArray(),"UTF-8");
            }

        } catch (Exception ex) {
            // Exceptions are logged and rethrown, so callers see the failure while the finally
            // block still closes the streams.
            ex.printStackTrace();
            throw ex;
        } finally {
            // Each stream close has its own try, so one failed close does not stop the others.
            try {
                conn.disconnect();
                if (osw != null)
                    osw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        return resultStr;
    }

    /**
     * 即時動態Post方法
     * @param urlStr 未使用，固定連線至5284
     * @param paramStr 參數字串，非空時才送出固定的查詢參數
     * @return 網頁回傳的資料
     */
    public String getRouteStr2(String urlStr, String paramStr, String city) {
        URL url = null;
        URLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        OutputStreamWriter osw = null;
        String resultStr = null;
        
        try {
            // The urlStr argument is overwritten, so every call posts to this fixed address.
            urlStr = "http://pda.5284.com.tw/MQS/businfo3.jsp";
            
            url = new URL(urlStr);
            conn = url.openConnection();
            // Enabling output makes the HTTP connection send the request as a POST once the body
            // is written.
            conn.setDoOutput(true);

            osw = new OutputStreamWriter(conn.getOutputStream());
            
            // A null or empty paramStr sends the request with no body.
            if (paramStr != null && paramStr.length() > 0) {
                // An OutputStreamWriter built without a charset encodes this text with the
                // platform default.
                osw.write("Dir=1&Route=紅31&Stop=麗寶大樓");
            }            
            
            osw.flush();

            byte[] buf = new byte[512];
            is = conn.getInputStream();
            baos = new ByteArrayOutputStream();
            while (true) {
                int read = is.read(buf);
                if (read <= -1)
                    break;
                baos.write(buf, 0, read);
            }

            // "tpe" decodes with the platform default charset and "tpc" with Big5; any other city
            // leaves resultStr null.
            if(city.equals("tpe")){
                resultStr = new String(baos.toByteArray());
            }else if(city.equals("tpc")){
                resultStr = new String(baos.toByteArray(),"big5");
            }
            
            System.out.println(resultStr);  
            
        } catch (MalformedURLException ex) {
            // I/O failures are only logged, so the method returns null instead of throwing.
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        return resultStr;
    }

    /**
     * 取得App目前上架之最新版本號
     * @throws Exception 
     */
    public String getlatestVersionCode() throws Exception {
        URL url = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        OutputStreamWriter osw = null;
        String resultStr = null;
        String version = null;
        try {
            // The connect timeout is 10 seconds; no read timeout is set here.
            url = new URL(BlogWebViewActivity.busAlarmUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent",
                                    "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; WOW64; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C)");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Encoding", "UTF-8");
            conn.setRequestProperty("Accept-Language", "zh-TW");
            conn.setRequestProperty("Connection", "Keep-Alive");
            int scRsp = conn.getResponseCode();
            if (scRsp == HttpURLConnection.HTTP_OK) {
                byte[] buf = new byte[512];
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                while (true) {
                    int read = is.read(buf);
                    if (read <= -1)
                        break;
                    baos.write(buf, 0, read);
                }
                resultStr = new String(baos.toByteArray(),"UTF-8");
                System.out.println(resultStr);       
            }
            // A non-200 response leaves resultStr null, so null is returned before any parsing.
            if(resultStr == null){
                return version;
            }
            
            // The title must begin with this literal prefix; the version is then cut from the
            // whole matched text, prefix included.
            String patternStr="(<title>C'est Lefort: Android App)(.*)(</title>)";
            Pattern pattern = Pattern.compile(patternStr);  
            Matcher matcher = pattern.matcher(resultStr);        
            // 查找字符串中是否有匹配正則表達式的字符/字符串
            boolean rs = matcher.find();
            while (rs) {
                // 查找符合條件的字符/字符串,並輸出
                version = matcher.group(0);
                
                if(version != null){
                    // Example: a matched title ending "(v1.2)</title>" yields "1.2", the text
                    // between the first "v" and the first ")" of the match.
                    int index1 = version.indexOf("v");
                    int index2 = version.indexOf(")");
                    
                    version = version.substring(index1 + 1, index2);
                    System.out.println(version);
                   
                }
                // The loop runs at most once, so only the first matching title is used.
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                conn.disconnect();
                if (osw != null)
                    osw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        return version;
    }
}
