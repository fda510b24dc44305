/*
 * Shared helpers that talk to the service over plain HttpURLConnection. makeResource chains two of
 * them: post sends bytes to "upload", then post registers the returned URLs with
 * SaveResourceURL.action, and the code comes back. waitFor pumps the main looper, so the app's
 * background requests can deliver their results while a test polls. Tests that stop SERVICE assign
 * a new instance on the same port, which keeps both url() and the host property valid.
 */
package com.miravex.cubicdrive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cloud.CloudServiceStandIn;

/**
 * Base of the tests: starts the stand-in cloud service once, on a free loopback port, and points
 * the app at it before any app class reads the host.
 */
public abstract class WithStandIn {
	/**
	 * Mutable, because tests that stop the service assign a new one here.
	 */
	public static CloudServiceStandIn SERVICE;
	/** What MainUtil.getDeviceId gives in Robolectric */
	public static final String DEVICE_ID = "02:00:00:00:00:00";

	static {
		try {
			// Port 0 lets the system pick a free port; an IOException here aborts class
			// initialisation.
			SERVICE = new CloudServiceStandIn(0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Set in the static block, so it is in place before any subclass test runs app code.
		System.setProperty("cubicdrive.host", "http://127.0.0.1:" + SERVICE.port() + "/");
	}

	public static String url(String path) {
		// Reads the port from the current SERVICE, so a replacement on the same port keeps the
		// URLs valid.
		return "http://127.0.0.1:" + SERVICE.port() + "/" + path;
	}

	/** A server on the loopback port (0: a free one) that gives every request the same answer. */
	public static HttpServer answer(int port, final int status, final String body) throws IOException {
		// Port 0 picks a free port, while passing SERVICE's port lets this server take over that
		// address once the service is stopped.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(status, body.length());
				exchange.getResponseBody().write(body.getBytes("UTF-8"));
				// Closing the exchange ends the response, so the client's read returns.
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	/** Runs the main looper until the condition holds, while background requests go on. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for up to 15 seconds; each round idles the main looper, so tasks posted from
		// background threads run, then sleeps 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		// One last check after the deadline lets a condition that just became true pass; otherwise
		// the wait fails with "timed out".
		assertTrue("timed out", condition.call());
	}

	/** Writes a real JPEG of one colour. */
	public static File makeJpeg(File dir, String name, int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// x * y % 64 binds as (x * y) % 64, so each pixel adds 0 to 63 to the colour: at
				// x=3, y=30 it adds 90 % 64 = 26.
				image.setRGB(x, y, rgb + x * y % 64);
			}
		}
		// Creates the folder if it is absent before ImageIO writes the file.
		dir.mkdirs();
		File file = new File(dir, name);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	public static void setWifiConnected() {
		// Marks a Wi-Fi network as connected and available.
		shadowOf(connectivityManager()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	public static void disconnect() {
		// Leaves the app with no active network.
		shadowOf(connectivityManager()).setActiveNetworkInfo(null);
	}

	private static ConnectivityManager connectivityManager() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** Makes a resource of this device's on the stand-in, as an upload would, and gives its code. */
	public static String makeResource(boolean oneTime, byte[]... photos) throws Exception {
		// Alternating name and value slots for post, so two photos give four entries.
		Object[] parts = new Object[photos.length * 2];
		for (int i = 0; i < photos.length; i++) {
			parts[i * 2] = "file";
			parts[i * 2 + 1] = photos[i];
		}
		JSONArray files = new JSONObject(new String(post(url("upload"), parts))).getJSONArray("files");
		// The register fields are onetime "1" or "0", then deviceid, then one volumn and url pair
		// per uploaded file; two photos give 12 entries.
		List<Object> fields = new ArrayList<Object>(Arrays.<Object>asList("onetime", oneTime ? "1" : "0",
				"deviceid", DEVICE_ID));
		for (int i = 0; i < files.length(); i++) {
			fields.addAll(Arrays.<Object>asList("volumn", files.getJSONObject(i).getString("volumn"), "url",
					files.getJSONObject(i).getString("url")));
		}
		// The "id" in the register response is the code that is returned.
		return new JSONObject(new String(post(url("resourcev2/SaveResourceURL.action"), fields.toArray())))
				.getString("id");
	}

	/** Posts a multipart body of name, value pairs (String or byte[] values). */
	public static byte[] post(String url, Object... parts) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		// Uses the fixed boundary "xyzzy". parts must hold an even number of entries, each name
		// followed by its value.
		connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=xyzzy");
		OutputStream out = connection.getOutputStream();
		for (int i = 0; i < parts.length; i += 2) {
			// Each part is a boundary line, a Content-Disposition header with the name, a blank
			// line, the value and a CRLF. byte[] values are written as they are; any other value
			// must be a String.
			out.write(("--xyzzy\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"\r\n\r\n").getBytes("UTF-8"));
			out.write(parts[i + 1] instanceof byte[] ? (byte[]) parts[i + 1] : ((String) parts[i + 1]).getBytes("UTF-8"));
			out.write("\r\n".getBytes());
		}
		// Writes the closing boundary; the request is sent when read asks for the response code.
		out.write("--xyzzy--\r\n".getBytes());
		return read(connection);
	}

	public static byte[] get(String url) throws IOException {
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	private static byte[] read(HttpURLConnection connection) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A status of 400 or above reads the error stream, so error bodies are returned instead of
		// thrown.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		byte[] buffer = new byte[8192];
		int len;
		// Copies 8 KB chunks until the end of the stream.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
