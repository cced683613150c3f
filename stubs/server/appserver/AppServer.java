/*
 * STAND-IN for the app's own server (update check, configuration and resource downloads, remote
 * information, push news, data sources, stored files and RSS feeds), which can't be had here.
 * A small HTTP server for this machine; every answer is computed from the files of its data folder
 * (stubs/server/data):
 *   settings.txt           name=value lines: account, appkey, and info.<tag>=<value> for each value
 *                          of the remote information (sent as <remoteinfo><tag>value</tag>...)
 *   update/myeappconfig.xml the configuration offered as update; update/<path> its resource files
 *   pushnews.txt           name=value lines id, title, message, url of the current news (none when absent)
 *   ds/<datasource>.tsv    tab-separated items, first line the field names
 *   files/<name>           stored files (mmdrst://<name>)
 *   rss/<name>.xml         RSS feeds
 * Start: java appserver.AppServer <host> <port> <dataDir>
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's requests from a data folder (see the top of this file).
 */
public class AppServer {
	private final HttpServer server;
	private final File dataDir;

	public AppServer(InetSocketAddress address, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(address, 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
		System.out.println("AppServer: listening on " + server.getAddress() + ", data " + dataDir);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new AppServer(new InetSocketAddress(args[0], Integer.parseInt(args[1])), new File(args[2])).start();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			System.out.println("AppServer: " + ex.getRequestURI());
			if (path.startsWith("/rss/")) {
				sendFile(ex, new File(dataDir, "rss"), path.substring("/rss/".length()));
				return;
			}
			Map<String, String> settings = readSettings(new File(dataDir, "settings.txt"));
			if (!settings.get("account").equals(q.get("account")) || !settings.get("appkey").equals(q.get("appkey"))) {
				send(ex, 403, "text/plain", "forbidden");
				return;
			}
			switch (path) {
				case "/checkupdate.php":
					send(ex, 200, "text/plain", checkUpdate(Long.parseLong(q.getOrDefault("ccd", "0"))));
					break;
				case "/getupdate.php":
					sendFile(ex, new File(dataDir, "update"), q.getOrDefault("f", "myeappconfig.xml"));
					break;
				case "/remoting/getinfos.php":
					send(ex, 200, "text/xml", remoteInfo(settings));
					break;
				case "/remoting/getpushnews.php":
					send(ex, 200, "text/plain", pushNews());
					break;
				case "/remoting/getdatasource.php":
					File items = new File(dataDir, "ds/" + q.get("ds") + ".tsv");
					if (q.get("ds") == null || q.get("ds").contains("/") || !items.isFile())
						send(ex, 404, "text/plain", "unknown data source");
					else
						send(ex, 200, "application/json", dataSource(items, q));
					break;
				case "/remoting/getstoredfile.php":
					sendFile(ex, new File(dataDir, "files"), q.getOrDefault("f", ""));
					break;
				default:
					send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "error");
		}
	}

	/** "updateavailable;<date>;<formatversion>" when the update configuration is newer than ccd (seconds). */
	private String checkUpdate(long ccd) throws IOException {
		File config = new File(dataDir, "update/myeappconfig.xml");
		if (!config.isFile())
			return "noupdate";
		String xml = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		long date = Long.parseLong(find(xml, "<modificationdate\\s+value=\"(\\d+)\""));
		String format = find(xml, "<formatversion>\\s*(\\d+)\\s*</formatversion>");
		return date > ccd ? "updateavailable;" + date + ";" + format : "noupdate";
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : "0";
	}

	/** The info.* settings as the remote information XML. */
	private static String remoteInfo(Map<String, String> settings) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<remoteinfo>\n");
		for (Map.Entry<String, String> e : settings.entrySet()) {
			if (e.getKey().startsWith("info.")) {
				String tag = e.getKey().substring("info.".length());
				sb.append("\t<").append(tag).append('>').append(xmlEscape(e.getValue())).append("</").append(tag).append(">\n");
			}
		}
		return sb.append("</remoteinfo>\n").toString();
	}

	/** "success" and the JSON of the current news, or status none when there is none. */
	private String pushNews() throws IOException {
		File file = new File(dataDir, "pushnews.txt");
		if (!file.isFile())
			return "success{\"status\":\"none\"}";
		Map<String, String> news = readSettings(file);
		StringBuilder sb = new StringBuilder("success{\"status\":\"show\"");
		for (String key : new String[] { "id", "title", "message", "url" })
			sb.append(",\"").append(key).append("\":\"").append(jsonEscape(news.getOrDefault(key, ""))).append('"');
		return sb.append('}').toString();
	}

	/** The items matching search (any field, case-insensitive), sorted on field sort, then paged. */
	private static String dataSource(File itemsFile, Map<String, String> q) throws IOException {
		List<String> lines = Files.readAllLines(itemsFile.toPath(), StandardCharsets.UTF_8);
		String[] fields = lines.get(0).split("\t");
		List<String[]> items = new ArrayList<String[]>();
		String search = q.getOrDefault("search", "").toLowerCase();
		for (String line : lines.subList(1, lines.size())) {
			if (line.isEmpty())
				continue;
			String[] values = Arrays.copyOf(line.split("\t", -1), fields.length);
			for (String v : values) {
				if (v != null && v.toLowerCase().contains(search)) {
					items.add(values);
					break;
				}
			}
		}
		int sortField = Arrays.asList(fields).indexOf(q.getOrDefault("sort", ""));
		if (sortField >= 0) {
			Comparator<String[]> byField = (a, b) -> compareValues(a[sortField], b[sortField]);
			items.sort("desc".equals(q.get("dir")) ? byField.reversed() : byField);
		}
		int count = Integer.parseInt(q.getOrDefault("count", "20"));
		int from = Math.min(items.size(), Integer.parseInt(q.getOrDefault("page", "0")) * count);
		StringBuilder sb = new StringBuilder("{\"total\":" + items.size() + ",\"items\":[");
		for (int i = from; i < Math.min(items.size(), from + count); i++) {
			sb.append(i > from ? ",{" : "{");
			for (int f = 0; f < fields.length; f++) {
				String v = items.get(i)[f] == null ? "" : items.get(i)[f];
				sb.append(f > 0 ? "," : "").append('"').append(jsonEscape(fields[f])).append("\":\"").append(jsonEscape(v)).append('"');
			}
			sb.append('}');
		}
		return sb.append("]}").toString();
	}

	/** Numbers by value, other text case-insensitively. */
	private static int compareValues(String a, String b) {
		a = a == null ? "" : a;
		b = b == null ? "" : b;
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	private static Map<String, String> readSettings(File file) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (eq > 0 && !line.startsWith("#"))
				map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return map;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	/** Sends a file of the folder, or 404 when it has no such file. */
	private static void sendFile(HttpExchange ex, File folder, String name) throws IOException {
		File file = new File(folder, name);
		if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		String type = Files.probeContentType(file.toPath());
		if (name.endsWith(".xml"))
			type = "text/xml";
		send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static String xmlEscape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String jsonEscape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
