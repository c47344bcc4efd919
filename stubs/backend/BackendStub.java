/*
 * Stand-in for the REST back end that the library talks to, not the back end itself.
 * It keeps JSON items in memory, one collection per first path segment, and answers
 * over HTTP and over HTTPS, where it asks for a client certificate (stubs/backend.p12).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class BackendStub {
	public static final String KEY_STORE = "stubs/backend.p12";
	private static final char[] PASSWORD = "changeit".toCharArray();

	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, Map<String, ObjectNode>> collections = new HashMap<>();
	private long lastId;
	private final HttpServer http;
	private final HttpsServer https;

	private static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		private final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** Port 0 takes a free port. */
	public BackendStub(int httpPort, int httpsPort) throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
				sslParameters.setNeedClientAuth(true);
				params.setSSLParameters(sslParameters);
			}
		});
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::handle);
			server.start();
		}
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, PASSWORD);
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		return sslContext;
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		String method = exchange.getRequestMethod();
		Map<String, ObjectNode> items = collections.computeIfAbsent(path[0], name -> new LinkedHashMap<>());
		ObjectNode stored = path.length == 2 ? items.get(path[1]) : null;
		ObjectNode answer = mapper.createObjectNode();
		int status = 200;
		try {
			if (path.length == 1 && method.equals("GET")) {
				answer.put("items", filter(items, exchange));
			} else if (path.length == 1 && method.equals("POST")) {
				ObjectNode item = body(exchange);
				item.put("id", ++lastId);
				items.put(String.valueOf(lastId), item);
				answer.put("item", item);
				status = 201;
			} else if (path.length == 2 && path[1].equals("count") && method.equals("GET")) {
				answer.put("value", filter(items, exchange).size());
			} else if (stored != null && method.equals("GET")) {
				answer.put("item", stored);
			} else if (stored != null && method.equals("PUT")) {
				ObjectNode item = body(exchange);
				item.put("id", Long.parseLong(path[1]));
				items.put(path[1], item);
				answer.put("item", item);
			} else if (stored != null && method.equals("DELETE")) {
				items.remove(path[1]);
				status = 204;
			} else {
				throw new Failure(404, "Not found: " + method + " " + exchange.getRequestURI().getPath());
			}
		} catch (Failure failure) {
			status = failure.status;
			answer.put("status", status);
			answer.put("message", failure.getMessage());
		}
		byte[] bytes = status == 204 ? new byte[0] : mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The items whose field named by each query parameter has that value as text. */
	private ArrayNode filter(Map<String, ObjectNode> items, HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] keyValue = pair.split("=", 2);
			params.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", "UTF-8"));
		}
		ArrayNode found = mapper.createArrayNode();
		for (ObjectNode item : items.values()) {
			boolean matches = true;
			for (Map.Entry<String, String> param : params.entrySet()) {
				JsonNode field = item.get(param.getKey());
				matches &= field != null && field.asText().equals(param.getValue());
			}
			if (matches) {
				found.add(item);
			}
		}
		return found;
	}

	/** The request's JSON object, or an empty one when there is no body. */
	private ObjectNode body(HttpExchange exchange) throws Failure {
		JsonNode body;
		try {
			JsonParser parser = mapper.getJsonFactory().createJsonParser(exchange.getRequestBody());
			if (parser.nextToken() == null) {
				return mapper.createObjectNode();
			}
			body = mapper.readTree(parser);
		} catch (IOException e) {
			throw new Failure(400, "Body is not JSON: " + e.getMessage());
		}
		if (!body.isObject()) {
			throw new Failure(400, "Body is not a JSON object");
		}
		return (ObjectNode) body;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		BackendStub stub = new BackendStub(port, port + 1);
		System.out.println("Back end stand-in on http://localhost:" + stub.httpPort() + " and https://localhost:" + stub.httpsPort());
	}
}
