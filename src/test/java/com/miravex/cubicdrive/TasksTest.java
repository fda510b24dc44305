/*
 * Robolectric tests of CubicDriveTasksActivity. It loads this device's uploads from
 * GetResourceList.action and lists them newest first with code and expiry. The navigation bar's
 * right button reloads the list, and a long press followed by a confirm dialog deletes a row. The
 * service is shared with the other test classes, so the @Before step first deletes every upload of
 * DEVICE_ID. Two tests stop the service and start it again on the same port in finally, because
 * the host the app uses was fixed to that port when WithStandIn loaded.
 */
package com.miravex.cubicdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miravex.cubicdrive.activities.CubicDriveTasksActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import cloud.CloudServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class TasksTest extends WithStandIn {

	/** Other tests' uploads are this device's too: start from none. */
	@Before
	public void deleteThisDevicesUploads() throws Exception {
		// The response's "id" key holds an array of objects, each carrying its own "id" code.
		JSONArray uploads = new JSONObject(new String(get(url("resource/GetResourceList.action?deviceid=" + DEVICE_ID))))
				.getJSONArray("id");
		for (int i = 0; i < uploads.length(); i++) {
			get(url("resource/DeleteResource.action?deviceid=" + DEVICE_ID + "&id=" + uploads.getJSONObject(i).getString("id")));
		}
	}

	@Test
	public void listsThisDevicesUploadsRefreshesAndDeletes() throws Exception {
		String kept = makeResource(false, "a".getBytes());
		String oneTime = makeResource(true, "b".getBytes());
		CubicDriveTasksActivity activity = Robolectric.setupActivity(CubicDriveTasksActivity.class);
		ListView list = waitForRows(activity, 2);
		// Rows are newest first, so the one-time upload, made second, sits at position 0 and shows
		// the setting's text in place of a date.
		assertEquals(oneTime, row(list, 0, R.id.cubic_drive_tasks_lv_row_receive_code_tv));
		assertEquals(activity.getString(R.string.setting_disable_when_being_received),
				row(list, 0, R.id.cubic_drive_tasks_lv_row_invalid_time_tv));
		assertEquals(kept, row(list, 1, R.id.cubic_drive_tasks_lv_row_receive_code_tv));
		// A kept upload expires seven days out, printed as LocalDate's ISO yyyy-MM-dd followed by
		// the suffix.
		assertEquals(LocalDate.now().plusDays(7) + " 过期", row(list, 1, R.id.cubic_drive_tasks_lv_row_invalid_time_tv));

		String newest = makeResource(false, "c".getBytes());
		// The right button reloads the list, and the new upload appears at the top.
		activity.findViewById(R.id.navi_right_button).performClick();
		waitForRows(activity, 3);
		assertEquals(newest, row(list, 0, R.id.cubic_drive_tasks_lv_row_receive_code_tv));

		// Position 2 is now the oldest upload, kept; the success toast, the shorter list and the
		// server's own listing all confirm its removal.
		deleteRow(list, 2);
		waitForToast(activity.getString(R.string.delete_task_success));
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(new String(get(url("resource/GetResourceList.action?deviceid=" + DEVICE_ID))).contains(kept));

		get(url("resource/DeleteResource.action?id=" + newest + "&deviceid=" + DEVICE_ID));
		deleteRow(list, 0);
		waitForToast(activity.getString(R.string.delete_task_fail));
		assertEquals(newest, row(list, 0, R.id.cubic_drive_tasks_lv_row_receive_code_tv));
	}

	@Test
	public void failedLoadShowsTheNoDataLabel() throws Exception {
		// With the service stopped, the activity's load fails.
		int port = SERVICE.port();
		SERVICE.stop();
		try {
			CubicDriveTasksActivity activity = Robolectric.setupActivity(CubicDriveTasksActivity.class);
			final View label = activity.findViewById(R.id.cubic_drive_tasks_nodata_tag_tv);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return label.getVisibility() == View.VISIBLE;
				}
			});
			assertEquals(activity.getString(R.string.no_history), ((TextView) label).getText().toString());
		} finally {
			// Started again on the same port, because the app's host was set to that port once, at
			// class load.
			SERVICE = new CloudServiceStandIn(port);
		}
	}

	@Test
	public void refreshWithAMalformedTaskKeepsTheListInStepWithItsRows() throws Exception {
		makeResource(false, "a".getBytes());
		makeResource(false, "b".getBytes());
		final CubicDriveTasksActivity activity = Robolectric.setupActivity(CubicDriveTasksActivity.class);
		ListView list = waitForRows(activity, 2);
		int port = SERVICE.port();
		SERVICE.stop();
		// A fixed answer on the service's port: one well-formed task and an empty object that has
		// no id or expire.
		HttpServer malformed = answer(port, 200, "{\"id\":[{\"id\":\"12345\",\"expire\":\"2027-01-01\",\"isonetime\":0},{}]}");
		try {
			activity.findViewById(R.id.navi_right_button).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The progress bar hiding marks the end of the reload.
					return activity.findViewById(R.id.navi_indeterminate_progressbar).getVisibility() != View.VISIBLE;
				}
			});
			// ListView.getCount reads the view's own item count, which changes only when the
			// adapter notifies its data-set observer; the adapter's count alone would not show
			// that.
			assertEquals("the list view was told of the change", 1, list.getCount());
			assertEquals("12345", row(list, 0, R.id.cubic_drive_tasks_lv_row_receive_code_tv));
		} finally {
			malformed.stop(0);
			SERVICE = new CloudServiceStandIn(port);
		}
	}

	private static void deleteRow(ListView list, int position) {
		// Clears earlier toasts, so waitForToast sees only the one this delete shows.
		ShadowToast.reset();
		// Calls the long-click listener directly with the row's position, as a long press would.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The long press must open a confirm dialog; its positive button performs the delete.
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static ListView waitForRows(CubicDriveTasksActivity activity, final int count) throws Exception {
		final ListView list = (ListView) activity.findViewById(R.id.cubic_drive_tasks_lv);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the exact count, so a list that is still longer or shorter keeps the
				// wait going.
				return list.getAdapter().getCount() == count;
			}
		});
		return list;
	}

	private static String row(ListView list, int position, int id) {
		// Builds a fresh row view for the position and reads one text field from it.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
