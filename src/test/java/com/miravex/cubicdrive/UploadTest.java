/*
 * Robolectric tests of UploadProgressActivity. Started with a CubicDriveTask of local file paths,
 * it uploads them to the service, registers a resource and shows a five-digit code. Each test
 * reads back through DownloadFile.action what the service stored, checking the plain bytes, the
 * compressed re-encoding, the one-time setting and a retry after the service was stopped. Settings
 * are written straight into the app's preferences before the activity starts. The last test calls
 * AsyncHttpURLConnection on its own, with no files.
 */
package com.miravex.cubicdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.miravex.cubicdrive.activities.UploadProgressActivity;
import com.miravex.cubicdrive.beans.CubicDriveTask;
import com.miravex.cubicdrive.utils.AsyncHttpURLConnection;
import com.miravex.cubicdrive.utils.image.ImageResizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import cloud.CloudServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends WithStandIn {

	@Test
	public void sendingTwoPhotosEndsWithACodeThatListsThem() throws Exception {
		// Two small JPEGs of different colours, so their stored bytes differ.
		File a = photo("a.jpg", 0x204080);
		File b = photo("b.jpg", 0x802040);
		final Activity activity = startUpload(a, b);
		String code = waitForCode(activity);

		// The files are listed in upload order.
		JSONArray files = downloadFiles(code);
		assertEquals(2, files.length());
		// Without the compress setting, the stored bytes equal the file on disk.
		assertArrayEquals(Files.readAllBytes(a.toPath()), get(files.getJSONObject(0).getString("url")));
		assertArrayEquals(Files.readAllBytes(b.toPath()), get(files.getJSONObject(1).getString("url")));
		assertEquals("2/2", ReceiveTest.text(activity, R.id.progress_view_entity_index_tv));
		ReceiveTest.assertLeavingReturnsToMain(activity);
	}

	@Test
	public void compressSendsTheSampledJpegReEncoding() throws Exception {
		setting("KEY_SETTING_PREFS_COMPRESS_FOR_UPLOADING");
		// At 1400x2200 the image is large enough that decoding for a 640x1024 bound samples it
		// down.
		File a = makeJpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM"), "big.jpg", 1400, 2200,
				0x204080);
		String code = waitForCode(startUpload(a));

		Bitmap sampled = ImageResizer.decodeSampledBitmapFromFile(a.getPath(), 640, 1024);
		assertEquals("halved once: halving again would fall below 640x1024", 700, sampled.getWidth());
		assertEquals(1100, sampled.getHeight());
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		sampled.compress(Bitmap.CompressFormat.JPEG, 100, expected);
		byte[] stored = get(downloadFiles(code).getJSONObject(0).getString("url"));
		// The stored bytes must match this re-encoding exactly, so the upload must use the same
		// 640x1024 bound and JPEG quality 100.
		assertArrayEquals(expected.toByteArray(), stored);
		// The bytes also differ from the original file, which shows the re-encoded copy was sent
		// rather than the file.
		assertFalse(Arrays.equals(Files.readAllBytes(a.toPath()), stored));
	}

	@Test
	public void oneTimeCodeIsListedAsSuchAndGoneAfterOneDownload() throws Exception {
		setting("KEY_SETTING_PREFS_DISABLE_WHEN_RECEIVED");
		String code = waitForCode(startUpload(photo("a.jpg", 0x204080)));

		String list = new String(get(url("resource/GetResourceList.action?deviceid=" + DEVICE_ID)));
		// The listing entry for this code still carries an expire field, and its isonetime is 1.
		assertTrue(list, list.contains("{\"id\":\"" + code + "\",\"expire\":"));
		assertEquals(1, new JSONObject(list).getJSONArray("id").getJSONObject(0).getInt("isonetime"));
		// The first download lists the one file; the second finds none, because the code was used
		// up.
		assertEquals(1, downloadFiles(code).length());
		assertEquals(0, downloadFiles(code).length());
	}

	@Test
	public void unreachableServiceFailsAndRetrySucceeds() throws Exception {
		int port = SERVICE.port();
		SERVICE.stop();
		Activity activity;
		try {
			// The upload starts while nothing listens on the port, so it fails.
			activity = startUpload(photo("a.jpg", 0x204080));
			ReceiveTest.waitForCenterText(activity, R.string.upload_fail_tag);
			assertEquals(activity.getString(R.string.retry), ReceiveTest.text(activity, R.id.progress_view_finish_btn));
		} finally {
			// Started again on the same port, which the app's host still points at.
			SERVICE = new CloudServiceStandIn(port);
		}
		// Retries once the service is back; activity was assigned inside the try, so it can still
		// be used here.
		activity.findViewById(R.id.progress_view_finish_btn).performClick();
		assertEquals(1, downloadFiles(waitForCode(activity)).length());
	}

	@Test
	public void plainHandlerHearsOfSuccessOfARequestWithoutFilesThatShowsUploadProgress() throws Exception {
		// A one-element array lets the anonymous handler write the result; 0 means no callback yet
		// and -1 means failure.
		final int[] heard = { 0 };
		AsyncHttpURLConnection connection = new AsyncHttpURLConnection(new AsyncHttpURLConnection.RequestHandler() {
			public void onSuccess(int resultCode) {
				heard[0] = resultCode;
			}

			public void onFail(Exception e) {
				heard[0] = -1;
			}
		});
		connection.addParameter("deviceid", DEVICE_ID);
		connection.setUploadProgressHandler(new AsyncHttpURLConnection.ProgressHandler() {
			public void onProgressing(int index, int count, int progress, long done, long total) {
			}
		});
		// Posts only the deviceid field and no files, even though an upload progress handler is
		// set; onSuccess must still be called, with 200.
		connection.post(url("resourcev2/GetServiceList.action"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return heard[0] != 0;
			}
		});
		assertEquals(200, heard[0]);
	}

	private static File photo(String name, int rgb) throws Exception {
		// Writes a 40x30 JPEG into the app's files/DCIM folder.
		return makeJpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM"), name, 40, 30, rgb);
	}

	private static void setting(String key) {
		// commit writes synchronously, so the activity started next reads the setting.
		RuntimeEnvironment.getApplication().getSharedPreferences("NAME_SETTING_PREFS", Context.MODE_PRIVATE).edit()
				.putBoolean(key, true).commit();
	}

	private static Activity startUpload(File... photos) {
		CubicDriveTask task = new CubicDriveTask();
		for (File photo : photos) {
			task.filesToUpload.add(photo.getPath());
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadProgressActivity.class)
				.putExtra(UploadProgressActivity.EXTRA_TASK, task);
		return Robolectric.buildActivity(UploadProgressActivity.class, intent).setup().get();
	}

	private static String waitForCode(final Activity activity) throws Exception {
		final TextView code = (TextView) activity.findViewById(R.id.progress_view_success_tag_tv);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the code view is both shown and filled.
				return code.isShown() && code.getText().length() > 0;
			}
		});
		// The code must be exactly five digits, and the title must read the upload success text.
		assertTrue(code.getText().toString().matches("[0-9]{5}"));
		assertEquals(activity.getString(R.string.upload_success_tag),
				ReceiveTest.text(activity, R.id.progress_view_upload_success_title_tv));
		return code.getText().toString();
	}

	private static JSONArray downloadFiles(String code) throws Exception {
		// For a used one-time code, the "files" array comes back empty, as the one-time test
		// shows.
		return new JSONObject(new String(get(url("resource/DownloadFile.action?id=" + code)))).getJSONArray("files");
	}
}
