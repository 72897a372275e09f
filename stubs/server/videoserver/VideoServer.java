/*
 * Stand-in for the video server at VideoShareService.HOST_NAME, which cannot be had here: a small
 * HTTPS server on the JDK's com.sun.net.httpserver that answers the app's /vshare/ requests from the
 * plain data file beside it (videoserver.txt), keeping changed passwords and sessions while it runs.
 * Its certificate for the app's host names is in videoserver.p12 (password "videoserver"), which the
 * app must trust (javax.net.ssl.trustStore). The app reaches it through its HTTPS proxy
 * (https.proxyHost=127.0.0.1, https.proxyPort=getPort()), whose CONNECT tunnels lead to the server,
 * so the app keeps its own host names. It ships no video files.
 */
package videoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VideoServer implements HttpHandler {
	public static final String DATA_FILE = "stubs/server/videoserver/videoserver.txt";
	private static final String KEY_STORE = "stubs/server/videoserver/videoserver.p12";
	private static final String KEY_STORE_PASSWORD = "videoserver";
	private static final int PAGE_SIZE = 50;
	private static final String DELIMITER = "<#>";
	private static final String LINE_BREAK = "<->";

	// user fields
	private static final int EMAIL = 0, PASSWORD = 1, USER_ID = 2, USER_TYPE = 3, STATUS = 4, PLAY_COUNT = 5, PLAY_COUNT_LIMIT = 6, SITES = 7;
	// resource fields; a book has siteId, bookId, bookName, description and a site siteId, siteName, description
	private static final int SITE_ID = 0, RESOURCE_ID = 1, NAME = 2, DESCRIPTION = 3, SOURCE = 4, THUMBNAIL = 5, BOOK_ID = 6, PAGE = 7;

	private final Map<String, String[]> users = new LinkedHashMap<>();
	private final Map<String, String[]> sites = new LinkedHashMap<>();
	private final List<String[]> books = new ArrayList<>();
	private final List<String[]> resources = new ArrayList<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, String> lastLoginTimes = new HashMap<>();
	private final HttpsServer server;
	private final ServerSocket proxy;

	public VideoServer() throws IOException, GeneralSecurityException {
		for (String line : Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split("\t");
			String[] record = Arrays.copyOfRange(fields, 1, fields.length);
			switch (fields[0]) {
			case "user" -> users.put(record[EMAIL], record);
			case "site" -> sites.put(record[0], record);
			case "book" -> books.add(record);
			case "resource" -> resources.add(record);
			default -> throw new IOException("unknown record: " + line);
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(KEY_STORE))) {
			keys.load(in, KEY_STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEY_STORE_PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this);
		server.start();
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		start(() -> {
			while (!proxy.isClosed()) {
				try {
					Socket client = proxy.accept();
					start(() -> tunnel(client));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	/** The port of the proxy that tunnels to the server. */
	public int getPort() {
		return proxy.getLocalPort();
	}

	public void stop() {
		try {
			proxy.close();
		} catch (IOException e) {
			// already closed
		}
		server.stop(0);
	}

	private static void start(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	/** Answers a CONNECT request, whatever host it names, and then passes the bytes both ways between client and server. */
	private void tunnel(Socket client) {
		try {
			InputStream in = client.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					throw new IOException("request head ended early");
				}
				head.append((char) b);
			}
			if (!head.toString().startsWith("CONNECT ")) {
				throw new IOException("not a CONNECT request");
			}
			Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			start(() -> pass(target, client));
			pass(client, target);
		} catch (IOException e) {
			close(client);
		}
	}

	private static void pass(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			close(from);
			close(to);
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// nothing left to free
		}
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String host = exchange.getRequestHeaders().getFirst("Host");
		byte[] body;
		String type = "text/html; charset=UTF-8";
		int status = 200;
		if (path.startsWith("/vshare/thumbnail/")) {
			body = thumbnail();
			type = "image/png";
		} else {
			String text = switch (path) {
			case "/vshare/login.php" -> login(query);
			case "/vshare/change_password.php" -> changePassword(query);
			case "/vshare/list_books.php" -> listBooks(query);
			case "/vshare/search_resource.php" -> searchResource(query, host);
			case "/vshare/show_video_o2.php" -> showVideo(query);
			default -> null;
			};
			if (text == null) {
				status = 404;
				text = "not found";
			}
			body = text.getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Decodes each value but requestId, whose Base64 text keeps its "+"; a repeated name keeps its last value. */
	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				query.put(name, "requestId".equals(name) ? value : URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private String[] userById(String userId) {
		for (String[] user : users.values()) {
			if (user[USER_ID].equals(userId)) {
				return user;
			}
		}
		return null;
	}

	private String login(Map<String, String> query) {
		String[] user = users.get(query.get("email"));
		if (user == null || !user[PASSWORD].equals(query.get("password"))) {
			return "error:Wrong user ID or password.";
		}
		String userId = user[USER_ID];
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		sessions.put(userId, sessionId);
		String lastLoginTime = lastLoginTimes.getOrDefault(userId, "");
		lastLoginTimes.put(userId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		StringJoiner siteList = new StringJoiner("<!>");
		for (String siteId : user[SITES].split(",")) {
			if (sites.containsKey(siteId)) {
				siteList.add(String.join("<|>", sites.get(siteId)));
			}
		}
		return String.join(DELIMITER, userId, user[USER_TYPE], sessionId, siteList.toString(), lastLoginTime, user[PLAY_COUNT],
				user[PLAY_COUNT_LIMIT], user[STATUS]);
	}

	private String changePassword(Map<String, String> query) {
		String[] user = userById(query.get("userId"));
		if (user == null || !user[PASSWORD].equals(query.get("oldPassword"))) {
			return "error:The old password is wrong.";
		}
		user[PASSWORD] = query.get("newPassword");
		user[STATUS] = "A";
		return "OK";
	}

	private String listBooks(Map<String, String> query) {
		if (userById(query.get("userId")) == null) {
			return "error:Unknown user.";
		}
		StringJoiner rows = new StringJoiner(LINE_BREAK);
		for (String[] book : books) {
			if (book[0].equals(query.get("siteId"))) {
				rows.add(String.join(DELIMITER, book[1], book[2], book[3]));
			}
		}
		return rows.toString();
	}

	private String searchResource(Map<String, String> query, String host) {
		if (userById(query.get("userId")) == null) {
			return "error:Unknown user.";
		}
		String mode = query.get("mode");
		String keyword = query.get("keyword").toLowerCase();
		String pageNo = query.get("pageNo").replaceFirst("^0+(?=\\d)", "");
		List<String> rows = new ArrayList<>();
		for (String[] resource : resources) {
			if (!resource[SITE_ID].equals(query.get("siteId"))) {
				continue;
			}
			boolean matches = switch (mode) {
			case "Keyword" -> resource[NAME].toLowerCase().contains(keyword) || resource[DESCRIPTION].toLowerCase().contains(keyword);
			case "Book" -> resource[BOOK_ID].equals(query.get("bookId")) && resource[PAGE].equals(pageNo);
			case "Site" -> true;
			default -> false;
			};
			if (matches) {
				String thumbnailUrl = "Y".equals(resource[THUMBNAIL]) ? "https://" + host + "/vshare/thumbnail/" + resource[RESOURCE_ID] + ".png" : resource[THUMBNAIL];
				rows.add(String.join(DELIMITER, resource[RESOURCE_ID], resource[NAME], resource[DESCRIPTION], resource[SOURCE], thumbnailUrl));
			}
		}
		int from = Math.min(rows.size(), Integer.parseInt(query.getOrDefault("startPage", "0")) * PAGE_SIZE);
		return String.join(LINE_BREAK, rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)));
	}

	/** The request id is "resourceId userId sessionId device" in Base64 without padding, reversed. */
	private String showVideo(Map<String, String> query) {
		String[] parts;
		try {
			String reversed = new StringBuilder(query.getOrDefault("requestId", "")).reverse().toString();
			parts = new String(Base64.getDecoder().decode(reversed), StandardCharsets.UTF_8).split(" ");
		} catch (IllegalArgumentException e) {
			return "error:Invalid request.";
		}
		if (parts.length != 4 || !parts[2].equals(sessions.get(parts[1]))) {
			return "error:Please log in again.";
		}
		for (String[] resource : resources) {
			if (resource[RESOURCE_ID].equals(parts[0])) {
				return videoPage(resource);
			}
		}
		return "error:No such video.";
	}

	/** A page whose functions the player menu calls; marks are read and kept through window.Android. */
	private static String videoPage(String[] resource) {
		return "<!DOCTYPE html>\n<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + resource[NAME] + "</title></head>\n"
				+ "<body style=\"margin:0;background:#000\">\n"
				+ "<video id=\"video\" src=\"/vshare/video/" + resource[RESOURCE_ID] + ".mp4\" controls autoplay style=\"width:100%\"></video>\n"
				+ "<script>\n"
				+ "var video = document.getElementById('video'), a = 0, b = 0;\n"
				+ "function format(t) { var m = Math.floor(t / 60), s = t - m * 60;"
				+ " return (m < 10 ? '0' : '') + m + ':' + (s < 10 ? '0' : '') + s.toFixed(3); }\n"
				+ "function show() { Android.updatePos(format(a)); Android.updatePos2(format(b)); }\n"
				+ "video.addEventListener('loadedmetadata', function () { Android.showEnableMarker(); });\n"
				+ "function enableMarker() { a = parseFloat(Android.readPos()); b = parseFloat(Android.readPos2()); show(); Android.enableMenuItems(); }\n"
				+ "function mark() { a = video.currentTime; Android.savePos(String(a)); show(); }\n"
				+ "function mark2() { b = video.currentTime; Android.savePos2(String(b)); show(); }\n"
				+ "function clearMarks() { a = 0; b = 0; Android.savePos('0'); Android.savePos2('0'); show(); }\n"
				+ "function seek() { video.ontimeupdate = null; video.currentTime = a; video.play(); }\n"
				+ "function loop() { seek(); video.ontimeupdate = function () { if (b > a && video.currentTime >= b) video.currentTime = a; }; }\n"
				+ "</script>\n</body></html>\n";
	}

	private static byte[] thumbnail() throws IOException {
		BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 80; x++) {
			for (int y = 0; y < 60; y++) {
				image.setRGB(x, y, 0x3f7fbf);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
