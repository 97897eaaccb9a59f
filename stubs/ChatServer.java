/**
 * Replaces the chat server at Config.urlToAccess and Config.urlForDB, which can't be had here. It
 * keeps each user's last post in memory and serves the user list and the records by path, whatever
 * host the request names, so the applet reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=8080, or localhost:8080 at the proxy prompt).
 * A user who has not posted for five minutes is dropped. Run it with:
 * java -cp target/classes stubs/ChatServer.java 8080
 */
import cc.velraren.dublinchat.Config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChatServer {
	private static final long timeToDrop = 5 * 60 * 1000L; // five minutes
	private static final Map<String, String> records = new LinkedHashMap<String, String>();
	private static final Map<String, Long> lastPosts = new LinkedHashMap<String, Long>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String path4Access = new URL(Config.urlToAccess).getPath();
		String path4DB = new URL(Config.urlForDB).getPath();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			synchronized (records) {
				lastPosts.entrySet().removeIf(e -> System.currentTimeMillis() - e.getValue() > timeToDrop);
				records.keySet().retainAll(lastPosts.keySet());
				if (path.equals(path4Access) && exchange.getRequestMethod().equals("POST")) {
					post(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
					answer(exchange, 200, "");
				} else if (path.equals(path4DB + Config.fileForUserID)) {
					StringBuilder userIDs = new StringBuilder();
					for (String userID : records.keySet()) userIDs.append(userID).append("\n");
					answer(exchange, 200, userIDs.toString());
				} else if (path.startsWith(path4DB) && records.containsKey(path.substring(path4DB.length()))) {
					answer(exchange, 200, records.get(path.substring(path4DB.length())));
				} else {
					answer(exchange, 404, "");
				}
			}
		});
		server.start();
		System.out.println("Chat server on localhost:" + port);
	}

	/**
	 * Keeps the record of "UserID=id&Image=image,x,y&Text=text" as "image,x,y" and the text as
	 * posted, on two lines.
	 */
	private static void post(String body) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] keyValue = pair.split("=", 2);
			values.put(keyValue[0], keyValue.length == 2 ? keyValue[1] : "");
		}
		String userID = values.get("UserID");
		if (userID == null || userID.trim().equals("")) return;
		records.put(userID, values.getOrDefault("Image", "") + "\n" + values.getOrDefault("Text", "") + "\n");
		lastPosts.put(userID, System.currentTimeMillis());
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream outputStream = exchange.getResponseBody();
		outputStream.write(bytes);
		outputStream.close();
	}
}
