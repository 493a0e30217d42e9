/*
 * Stand-in for the outside servers the app reaches, which can't be had here: the 5284 bus site
 * (WordBus.aspx by GET, businfo3.jsp by POST) and the author's blog page. It serves, from its own
 * data file site.txt, each route direction's stops with their arrival texts in the page shape that
 * HtmlParser reads, and the blog's latest version in the page title. The app's URLs stay as they
 * are: its JVM reaches this server through http.proxyHost/http.proxyPort.
 * Run it alone with: java -cp target/classes standin.BusSite PORT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BusSite {
	/** "route|direction" to that direction's stops, each "name=arrival", joined by ";". */
	private final Map<String, String> routes = new HashMap<String, String>();
	private String blogPath;
	private String blogVersion;
	private HttpServer server;

	public BusSite() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				BusSite.class.getResourceAsStream("site.txt"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.split("\\|");
			if (line.startsWith("#") || f.length != 3) continue;
			if (f[0].equals("blog")) {
				blogPath = f[1];
				blogVersion = f[2];
			} else {
				routes.put(f[0] + "|" + f[1], f[2]);
			}
		}
		in.close();
	}

	/** Listens on 127.0.0.1 at port (0 picks a free one) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String page = null;
		if (path.endsWith("/WordBus.aspx")) {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			page = busPage(q.get("BusNAME"), q.get("Go_Back"));
		} else if (path.endsWith("/businfo3.jsp")) {
			Map<String, String> q = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			page = busPage(q.get("Route"), q.get("Dir"));
		} else if (path.equals(blogPath)) {
			page = "<html><head><title>C'est Lefort: Android App 公車鬧鐘 (v" + blogVersion
					+ ")</title></head><body>公車鬧鐘</body></html>";
		}
		byte[] body = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(page == null ? 404 : 200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null) return m;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) m.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/**
	 * The stop table of one direction, on one line inside the PostBusLineDiv block: two header
	 * rows, then a row per stop of three links (order, name, arrival text). Null when the route or
	 * direction is unknown.
	 */
	private String busPage(String route, String direction) {
		String stops = routes.get(route + "|" + direction);
		if (stops == null) return null;
		StringBuilder sb = new StringBuilder("<html><body>\n<div id=\"PostBusLineDiv\"><table><tr><td><div><table>");
		sb.append("<tr><th>").append(route).append("</th></tr><tr><th>站序</th><th>站名</th><th>到站時間</th></tr>");
		String[] each = stops.split(";");
		for (int i = 0; i < each.length; i++) {
			String[] stop = each[i].split("=");
			sb.append("<tr><td><a name=\"s").append(i + 1).append("\">").append(i + 1).append("</a></td><td><a href=\"#s")
					.append(i + 1).append("\">").append(stop[0]).append("</a></td><td><a href=\"#t").append(i + 1)
					.append("\">").append(stop[1]).append("</a></td></tr>");
		}
		return sb.append("</table></div></td></tr></table></div> \n</body></html>").toString();
	}

	public static void main(String[] args) throws IOException {
		int port = new BusSite().start(Integer.parseInt(args[0]));
		System.out.println("stand-in site listening on 127.0.0.1:" + port);
	}
}
