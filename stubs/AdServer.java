// Stand-in for the ad network's server (api.adnetwork.example), which can't be had here: it serves
// /ad/get/ from a folder of inventory files, one a language, and accepts /ad/install/.
// Run: java stubs/AdServer.java PORT INVENTORY_DIR; the library reaches it through -Dhttp.proxyHost/Port.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
	}

	public static HttpServer start(int port, final String inventoryDir) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);

		server.createContext("/ad/get/", exchange -> {
			Map<String, String> query = query(exchange);
			File inventory = new File(inventoryDir, query.get("l") + ".json");

			if(query.get("aid").isEmpty() || !inventory.isFile())
				answer(exchange, "{\"error\": \"no ad for this app and language\"}");
			else
				answer(exchange, "{\"data\": " + new String(Files.readAllBytes(inventory.toPath()), "UTF-8") + "}");
		});
		server.createContext("/ad/install/", exchange -> {
			Map<String, String> query = query(exchange);

			answer(exchange, query.get("aid").isEmpty() || query.get("did").isEmpty() ? "{\"error\": \"aid and did are needed\"}" : "{\"data\": {}}");
		});
		server.start();
		System.out.println("AdServer: listening on localhost:" + port);
		return server;
	}

	static Map<String, String> query(HttpExchange exchange) throws java.io.IOException {
		String uri = exchange.getRequestURI().toString();

		requests.add(uri);
		System.out.println("AdServer: GET " + uri);

		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();

		for(String pair : raw == null ? new String[0] : raw.split("&")){
			String[] keyValue = pair.split("=", 2);
			query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		for(String key : new String[] {"aid", "did", "l"})
			query.putIfAbsent(key, "");
		return query;
	}

	static void answer(HttpExchange exchange, String json) throws java.io.IOException {
		byte[] body = json.getBytes("UTF-8");

		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);

		try(OutputStream out = exchange.getResponseBody()){
			out.write(body);
		}
	}
}
