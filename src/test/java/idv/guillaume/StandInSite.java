package idv.guillaume;

import standin.BusSite;

/**
 * Starts the stand-in site once per JVM and points the JVM's HTTP proxy at it, so the app's own
 * URLs reach it; unreachable() points the proxy at a closed port instead.
 */
public class StandInSite {
	private static int port = -1;

	public static synchronized void start() throws Exception {
		if (port < 0) port = new BusSite().start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	public static void unreachable() throws Exception {
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
	}
}
