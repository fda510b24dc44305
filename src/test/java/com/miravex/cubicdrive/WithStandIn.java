package com.miravex.cubicdrive;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import cloud.CloudServiceStandIn;

/**
 * Base of the tests: starts the stand-in cloud service once, on a free loopback port, and points
 * the app at it before any app class reads the host.
 */
public abstract class WithStandIn {
	public static final CloudServiceStandIn SERVICE;

	static {
		try {
			SERVICE = new CloudServiceStandIn(0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("cubicdrive.host", "http://127.0.0.1:" + SERVICE.port() + "/");
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + SERVICE.port() + "/" + path;
	}

	/** Runs the main looper until the condition holds, while background requests go on. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}

	public static byte[] get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}
}
