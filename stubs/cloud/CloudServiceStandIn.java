/*
 * Serves upload and sharing endpoints from an in-memory HTTP server. handle splits each request
 * into a slash-collapsed path and decoded query parameters, logs it, then runs route under a lock
 * on the instance, so the maps of devices, resources and uploaded files are touched by one request
 * at a time even though a cached thread pool accepts requests. Multipart uploads are stored under
 * random names and served back under /files/. SaveResourceURL groups the posted URLs into a
 * resource keyed by a random five-digit code, redrawn until it is unused. A one-time resource is
 * removed on its first download, deletion needs the matching device id, and any RuntimeException
 * while handling becomes a 400 response whose JSON carries the exception message.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the photo-sharing cloud service (MainUtil.HOST_NAME), which can't be had here.
 * JDK only, bound to 127.0.0.1, everything kept in memory. Start it with
 * {@code java stubs/cloud/CloudServiceStandIn.java [port]} and point the app at it with the
 * system property {@code cubicdrive.host=http://127.0.0.1:<port>/}.
 */
public class CloudServiceStandIn implements HttpHandler {

	/** Every request's path and query, in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer server;
	private final Map<String, String> devices = new LinkedHashMap<>();
	private final Map<String, Resource> resources = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new LinkedHashMap<>();
	private final Random random = new Random();

	private static class Resource {
		String code;
		String deviceId;
		boolean oneTime;
		LocalDate expire = LocalDate.now().plusDays(7);
		List<String> urls = new ArrayList<>();
		long volumn;
	}

	public CloudServiceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		CloudServiceStandIn standIn = new CloudServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("cloud service stand-in on http://127.0.0.1:" + standIn.port() + "/");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			// a doubled slash in the path, which URI would read as a host, counts as one
			String[] target = exchange.getRequestURI().toString().split("\\?", 2);
			String path = target[0].replaceAll("/+", "/");
			String query = target.length > 1 ? target[1] : null;
			requests.add(path + (query == null ? "" : "?" + query));
			Map<String, List<String>> params = parseQuery(query);
			String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
			synchronized (this) {
				route(exchange, path, params, host);
			}
		} catch (RuntimeException e) {
			send(exchange, 400, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
		} finally {
			exchange.close();
		}
	}

	private void route(HttpExchange exchange, String path, Map<String, List<String>> params, String host)
			throws IOException {
		switch (path) {
		case "/resource/AddDevice.action":
			devices.put(first(params, "deviceid"), first(params, "devicetype"));
			send(exchange, 200, "{}");
			break;
		case "/resource/GetResourceList.action":
			List<String> rows = new ArrayList<>();
			for (Resource r : resources.values()) {
				if (r.deviceId.equals(first(params, "deviceid"))) {
					rows.add(0, "{\"id\":" + quote(r.code) + ",\"expire\":" + quote(r.expire.toString())
							+ ",\"isonetime\":" + (r.oneTime ? 1 : 0) + "}");
				}
			}
			send(exchange, 200, "{\"id\":[" + String.join(",", rows) + "]}");
			break;
		case "/resource/DownloadFile.action":
			Resource found = resources.get(first(params, "id"));
			List<String> urls = new ArrayList<>();
			if (found != null) {
				for (String url : found.urls) {
					urls.add("{\"url\":" + quote(url) + "}");
				}
				if (found.oneTime) {
					resources.remove(found.code);
				}
			}
			send(exchange, 200, "{\"volumn\":" + (found == null ? 0 : found.volumn) + ",\"files\":["
					+ String.join(",", urls) + "]}");
			break;
		case "/resource/DeleteResource.action":
			Resource toDelete = resources.get(first(params, "id"));
			if (toDelete != null && toDelete.deviceId.equals(first(params, "deviceid"))) {
				resources.remove(toDelete.code);
				send(exchange, 200, "{}");
			} else {
				send(exchange, 404, "{}");
			}
			break;
		case "/resourcev2/GetServiceList.action":
			send(exchange, 200, "{\"servers\":[{\"url\":" + quote(host + "/upload") + "}]}");
			break;
		case "/upload":
			List<String> stored = new ArrayList<>();
			for (Part part : parseMultipart(exchange)) {
				String name = UUID.randomUUID() + ".jpg";
				files.put(name, part.content);
				stored.add("{\"url\":" + quote(host + "/files/" + name) + ",\"volumn\":" + part.content.length + "}");
			}
			send(exchange, 200, "{\"files\":[" + String.join(",", stored) + "]}");
			break;
		case "/resourcev2/SaveResourceURL.action":
			Resource resource = new Resource();
			for (Part part : parseMultipart(exchange)) {
				String value = new String(part.content, StandardCharsets.UTF_8);
				switch (part.name) {
				case "onetime":
					resource.oneTime = "1".equals(value);
					break;
				case "deviceid":
					resource.deviceId = value;
					break;
				case "volumn":
					resource.volumn += Long.parseLong(value);
					break;
				case "url":
					resource.urls.add(value);
					break;
				}
			}
			do {
				resource.code = String.format("%05d", random.nextInt(100000));
			} while (resources.containsKey(resource.code));
			resources.put(resource.code, resource);
			send(exchange, 200, "{\"id\":" + quote(resource.code) + "}");
			break;
		default:
			byte[] file = path.startsWith("/files/") ? files.get(path.substring("/files/".length())) : null;
			if (file != null) {
				send(exchange, 200, file);
			} else {
				send(exchange, 404, "{}");
			}
		}
	}

	private static class Part {
		String name;
		byte[] content;
	}

	/** Splits a multipart/form-data body into its parts' names and contents. */
	private static List<Part> parseMultipart(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		List<Part> parts = new ArrayList<>();
		if (contentType == null || !contentType.contains("boundary=")) {
			return parts;
		}
		byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim())
				.getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = readAll(exchange.getRequestBody());
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int from = start + delimiter.length;
			if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') {
				break;
			}
			int next = indexOf(body, delimiter, from);
			if (next < 0) {
				break;
			}
			from += 2; // the CRLF after the delimiter
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
			String headers = new String(body, from, headerEnd - from, StandardCharsets.UTF_8);
			Part part = new Part();
			int nameAt = headers.indexOf("name=\"") + 6;
			part.name = headers.substring(nameAt, headers.indexOf('"', nameAt));
			int contentStart = headerEnd + 4;
			int contentEnd = next - 2; // the CRLF before the next delimiter
			part.content = new byte[Math.max(0, contentEnd - contentStart)];
			System.arraycopy(body, contentStart, part.content, 0, part.content.length);
			parts.add(part);
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static Map<String, List<String>> parseQuery(String query) {
		Map<String, List<String>> params = new LinkedHashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
			}
		}
		return params;
	}

	private static String first(Map<String, List<String>> params, String key) {
		List<String> values = params.get(key);
		return values == null ? "" : values.get(0);
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int code, String json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(exchange, code, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
		exchange.sendResponseHeaders(code, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
