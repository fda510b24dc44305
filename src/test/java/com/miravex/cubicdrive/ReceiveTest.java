/*
 * Robolectric tests of the receive side. The keypad screen and the five-field soft-keyboard screen
 * each turn a five-digit code into a DownloadProgressActivity, started with a CubicDriveTask.
 * DownloadProgressActivity then fetches each URL of that task and saves it in the Pictures
 * directory. Codes come from makeResource, which registers bytes on the shared local service, so a
 * test that needs a known code builds its own resource first. The download tests instead fill the
 * task by hand to drive the failure, retry and no-network paths. The static helpers text,
 * waitForCenterText and assertLeavingReturnsToMain are also used by UploadTest.
 */
package com.miravex.cubicdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.miravex.cubicdrive.activities.DownloadProgressActivity;
import com.miravex.cubicdrive.activities.ReceiveCodeInputActivity;
import com.miravex.cubicdrive.activities.ReceiveCodeMInputActivity;
import com.miravex.cubicdrive.beans.CubicDriveTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest extends WithStandIn {
	/**
	 * Indexed by digit value, so typeOnKeypad can map the char '7' to KEYS[7], which is
	 * keyboard_btn7.
	 */
	private static final int[] KEYS = { R.id.keyboard_btn0, R.id.keyboard_btn1, R.id.keyboard_btn2,
			R.id.keyboard_btn3, R.id.keyboard_btn4, R.id.keyboard_btn5, R.id.keyboard_btn6, R.id.keyboard_btn7,
			R.id.keyboard_btn8, R.id.keyboard_btn9 };
	/**
	 * The two bodies differ in length, 17 and 26 bytes, so a total of 43 can only come from
	 * counting both.
	 */
	private static final byte[] PHOTO_A = "first photo bytes".getBytes();
	private static final byte[] PHOTO_B = "second photo, a bit longer".getBytes();

	@Test
	public void keypadCodeOpensTheDownloadWithTheCodesFiles() throws Exception {
		String code = makeResource(false, PHOTO_A, PHOTO_B);
		ReceiveCodeMInputActivity activity = Robolectric.setupActivity(ReceiveCodeMInputActivity.class);
		typeOnKeypad(activity, code);
		// After the whole code is typed, the first box shows the code's first digit.
		assertEquals(code.substring(0, 1), text(activity, R.id.minput_btn1));

		// Delete clears only the last box while the fourth keeps its digit; typing the fifth digit
		// again refills the last box.
		activity.findViewById(R.id.keyboard_btn_del).performClick();
		assertEquals("", text(activity, R.id.minput_btn5));
		assertEquals(code.substring(3, 4), text(activity, R.id.minput_btn4));
		typeOnKeypad(activity, code.substring(4));
		assertEquals(code.substring(4), text(activity, R.id.minput_btn5));

		// This test sets no Wi-Fi, so confirming opens a dialog, which the helper accepts.
		Intent intent = confirmAndWaitForStart(activity);
		assertEquals(DownloadProgressActivity.class.getName(), intent.getComponent().getClassName());
		CubicDriveTask task = (CubicDriveTask) intent.getSerializableExtra(DownloadProgressActivity.EXTRA_TASK);
		assertEquals(2, task.filesToDownload.size());
		// The task's total is the sum of the two stored sizes: 17 + 26 = 43.
		assertEquals(PHOTO_A.length + PHOTO_B.length, task.totalContentLength);
	}

	@Test
	public void keypadCodeTheServiceDoesNotKnowShowsTheErrorToast() throws Exception {
		ReceiveCodeMInputActivity activity = Robolectric.setupActivity(ReceiveCodeMInputActivity.class);
		// Four digits are one short, so finish must not open the confirm dialog.
		typeOnKeypad(activity, "1234");
		activity.findViewById(R.id.finishBtn).performClick();
		assertNull("a short code goes nowhere", ShadowDialog.getLatestDialog());

		// The fifth digit makes the code 12345, which this test never registered. The lookup runs
		// in the background, so the toast is awaited rather than checked at once.
		typeOnKeypad(activity, "5");
		activity.findViewById(R.id.finishBtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(activity.getString(R.string.receive_code_error), ShadowToast.getTextOfLatestToast());
		// No download screen starts after the failed lookup.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void softKeyboardMovesFocusAndOpensTheDownload() throws Exception {
		String code = makeResource(false, PHOTO_A);
		// With Wi-Fi connected, the finish click is awaited to start the download directly, with
		// no dialog to accept as in confirmAndWaitForStart.
		setWifiConnected();
		ReceiveCodeInputActivity activity = Robolectric.setupActivity(ReceiveCodeInputActivity.class);
		EditText[] fields = { (EditText) activity.findViewById(R.id.code_input_1_et),
				(EditText) activity.findViewById(R.id.code_input_2_et),
				(EditText) activity.findViewById(R.id.code_input_3_et),
				(EditText) activity.findViewById(R.id.code_input_4_et),
				(EditText) activity.findViewById(R.id.code_input_5_et) };
		// Entering a digit moves focus to the next field, and clearing a field moves focus back to
		// the one before.
		fields[0].setText("1");
		assertTrue(fields[1].isFocused());
		fields[1].setText("2");
		assertTrue(fields[2].isFocused());
		fields[1].setText("");
		assertTrue(fields[0].isFocused());

		// One digit goes in each field; after the fifth, focus stays on the last field.
		for (int i = 0; i < 5; i++) {
			fields[i].setText(code.substring(i, i + 1));
		}
		assertTrue(fields[4].isFocused());
		activity.findViewById(R.id.finishBtn).performClick();
		final Activity receiver = activity;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent in place, so getNextStartedActivity can still read it
				// below.
				return shadowOf(receiver).peekNextStartedActivity() != null;
			}
		});
		CubicDriveTask task = (CubicDriveTask) shadowOf(activity).getNextStartedActivity()
				.getSerializableExtra(DownloadProgressActivity.EXTRA_TASK);
		assertEquals(1, task.filesToDownload.size());
	}

	@Test
	public void downloadSavesEachFileInThePicturesDirectory() throws Exception {
		String code = makeResource(false, PHOTO_A, PHOTO_B);
		// Fetches the resource's file list and size by code, then builds the task from them by
		// hand.
		JSONObject response = new JSONObject(new String(get(url("resource/DownloadFile.action?id=" + code))));
		CubicDriveTask task = downloadTask();
		JSONArray files = response.getJSONArray("files");
		for (int i = 0; i < files.length(); i++) {
			task.filesToDownload.add(files.getJSONObject(i).getString("url"));
		}
		// "volumn" is the key the service's JSON uses for the resource's total size.
		task.totalContentLength = response.getLong("volumn");
		final DownloadProgressActivity activity = startDownload(task);
		waitForCenterText(activity, R.string.download_success_tag);

		Set<String> saved = new HashSet<String>();
		// Compared as a set, so neither file names nor save order matter, only that both bodies
		// are present.
		for (File file : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles()) {
			saved.add(new String(Files.readAllBytes(file.toPath())));
		}
		assertEquals(new HashSet<String>(Arrays.asList(new String(PHOTO_A), new String(PHOTO_B))), saved);
		// The entity index reads done/count, here 2/2 once the last file is saved.
		assertEquals("2/2", text(activity, R.id.progress_view_entity_index_tv));
		assertLeavingReturnsToMain(activity);
	}

	/** After success the finish button returns to the main screen, above which all is cleared. */
	static void assertLeavingReturnsToMain(Activity activity) {
		activity.findViewById(R.id.progress_view_finish_btn).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// Masking with the flag lets the intent carry other flags too.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void failedFetchShowsTheFailTextAndTheFinishButtonRetries() throws Exception {
		// Binding to port 0 and closing at once gives a loopback port with no listener, so the
		// fetch fails with a refused connection.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		CubicDriveTask task = downloadTask();
		task.filesToDownload.add("http://127.0.0.1:" + closed.getLocalPort() + "/files/x.jpg");
		DownloadProgressActivity activity = startDownload(task);
		waitForCenterText(activity, R.string.download_fail_tag);
		// On failure the finish button becomes a retry button.
		assertEquals(activity.getString(R.string.retry), text(activity, R.id.progress_view_finish_btn));

		// Clicking it restarts the download: the title goes back to receiving, and the closed port
		// makes it fail again.
		activity.findViewById(R.id.progress_view_finish_btn).performClick();
		assertEquals(activity.getString(R.string.receiving), text(activity, R.id.progress_title));
		waitForCenterText(activity, R.string.download_fail_tag);
	}

	@Test
	public void failedSaveKeepsTheFileForTheRetry() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Removing the directory lets the link below take its path, so saving into Pictures fails
		// even though the fetch succeeds.
		pictures.delete();
		// storage that refuses new files
		Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc"));
		CubicDriveTask task = downloadTask();
		// The file is uploaded without registering a resource, so the task gets a bare URL with no
		// code.
		task.filesToDownload.add(new JSONObject(new String(post(url("upload"), "file", PHOTO_A)))
				.getJSONArray("files").getJSONObject(0).getString("url"));
		DownloadProgressActivity activity = startDownload(task);
		waitForCenterText(activity, R.string.download_fail_tag);

		// Deleting the link, not its target, frees the path, so the retry can save into a real
		// Pictures directory.
		pictures.delete();
		activity.findViewById(R.id.progress_view_finish_btn).performClick();
		waitForCenterText(activity, R.string.download_success_tag);
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		// One file holding the uploaded bytes shows that the retry saved the data.
		assertEquals(1, saved.length);
		assertEquals(new String(PHOTO_A), new String(Files.readAllBytes(saved[0].toPath())));
	}

	@Test
	public void fileAnsweredWithAnotherSuccessStatusIsSaved() throws Exception {
		// A loopback server on a free port answers 201 with a fixed body; the download must treat
		// that as success and save the body.
		HttpServer server = answer(0, 201, "created photo");
		try {
			CubicDriveTask task = downloadTask();
			task.filesToDownload.add("http://127.0.0.1:" + server.getAddress().getPort() + "/x.jpg");
			waitForCenterText(startDownload(task), R.string.download_success_tag);
		} finally {
			// Stopped in finally, so a timed-out wait does not leave the server bound.
			server.stop(0);
		}
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		// The saved file holds exactly the 201 body.
		assertEquals("created photo", new String(Files.readAllBytes(saved[0].toPath())));
	}

	@Test
	public void downloadWithoutNetworkShowsTheToast() throws Exception {
		// Clears the active network, so the activity finds no connection when it starts.
		disconnect();
		CubicDriveTask task = downloadTask();
		task.filesToDownload.add(url("files/x.jpg"));
		DownloadProgressActivity activity = startDownload(task);
		// Checked right after setup with no wait, so the toast and the fail text must both be in
		// place once setup returns.
		assertEquals(activity.getString(R.string.not_net_tag), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.download_fail_tag), text(activity, R.id.progress_view_center_text_tv));
	}

	/**
	 * Gives a task in the downloading state with no files and no total; callers add the URLs and,
	 * where it matters, the total.
	 */
	private static CubicDriveTask downloadTask() {
		CubicDriveTask task = new CubicDriveTask();
		task.state = CubicDriveTask.CubicDriveTaskState.STATE_DOWNLOADING;
		return task;
	}

	private static DownloadProgressActivity startDownload(CubicDriveTask task) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadProgressActivity.class)
				.putExtra(DownloadProgressActivity.EXTRA_TASK, task);
		// setup() drives the activity through create, start and resume, so the download begins
		// before this returns.
		return Robolectric.buildActivity(DownloadProgressActivity.class, intent).setup().get();
	}

	static void typeOnKeypad(Activity activity, String digits) {
		for (char digit : digits.toCharArray()) {
			// Only '0' to '9' map into KEYS; any other char indexes outside the array.
			activity.findViewById(KEYS[digit - '0']).performClick();
		}
	}

	/** Confirms the code, accepts the not-on-Wi-Fi dialog and gives the intent that started. */
	static Intent confirmAndWaitForStart(final Activity activity) throws Exception {
		activity.findViewById(R.id.finishBtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The lookup after accepting the dialog is asynchronous, so the started intent is awaited.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		// getNextStartedActivity consumes the intent that the wait only peeked at.
		return shadowOf(activity).getNextStartedActivity();
	}

	static void waitForCenterText(final Activity activity, final int stringId) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				TextView center = (TextView) activity.findViewById(R.id.progress_view_center_text_tv);
				// isShown needs the view and all its parents visible, so matching text in a hidden
				// view does not count.
				return center.isShown() && activity.getString(stringId).equals(center.getText().toString());
			}
		});
	}

	static String text(Activity activity, int id) {
		// Works for buttons too, since Button is a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
