// Stand-in for the ad network's server (api.adnetwork.example), which can't be had here: it serves
// /ad/get/ from a folder of inventory files, one a language, and accepts /ad/install/, over HTTPS with
// the key in -Djavax.net.ssl.keyStore. PORT is its proxy: it passes each CONNECT on to the HTTPS server.
// Run: java -Djavax.net.ssl.keyStore=KEYSTORE -Djavax.net.ssl.keyStorePassword=PASSWORD stubs/AdServer.java PORT INVENTORY_DIR;
// the library reaches it through -Dhttps.proxyHost/Port, trusting the key by -Djavax.net.ssl.trustStore.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class AdServer {
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
	}

	public static HttpServer start(int port, final String inventoryDir) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));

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
		proxy(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), server.getAddress().getPort());
		System.out.println("AdServer: listening on localhost:" + port);
		return server;
	}

	static void proxy(final ServerSocket proxy, final int httpsPort) {
		daemon(() -> {
			while(true){
				try{
					Socket client = proxy.accept();
					InputStream in = client.getInputStream();
					String head = "";

					for(int c; !head.endsWith("\r\n\r\n") && (c = in.read()) != -1;)
						head += (char)c;
					Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort);
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
					pipe(client, server);
					pipe(server, client);
				}catch(java.io.IOException ex){
					ex.printStackTrace();
				}
			}
		});
	}

	static void pipe(final Socket from, final Socket to) {
		daemon(() -> {
			try{
				from.getInputStream().transferTo(to.getOutputStream());
			}catch(java.io.IOException ex){
			}finally{
				try{
					from.close();
					to.close();
				}catch(java.io.IOException ex){
				}
			}
		});
	}

	static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	static Map<String, String> query(HttpExchange exchange) throws java.io.IOException {
		String uri = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();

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
