/*
 * Two Robolectric tests. The first checks that the settings screen shows a fixed version label and
 * that its first two list rows toggle the preferences read back through SettingActivity's static
 * getters. The second checks that MainUtil.startService asks for CubicDriveService, which posts
 * one notification while running and removes it when destroyed.
 */
package com.miravex.cubicdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.miravex.cubicdrive.services.CubicDriveService;
import com.miravex.cubicdrive.setting.SettingActivity;
import com.miravex.cubicdrive.utils.MainUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SettingAndServiceTest extends WithStandIn {

	@Test
	public void settingsShowTheVersionAndToggleBothOptions() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		// Compared with the exact label text the screen shows.
		assertEquals("魔方快传V1.0", ((TextView) activity.findViewById(R.id.setting_app_version_tv)).getText().toString());

		ListView list = (ListView) activity.findViewById(R.id.main_setting_listview);
		assertFalse(SettingActivity.isCompressForUploading(activity));
		// Row 0 flips the compress option, and the row's checkbox follows the stored value.
		list.performItemClick(null, 0, 0);
		assertTrue(SettingActivity.isCompressForUploading(activity));
		assertTrue(checkBox(list, 0).isChecked());
		assertFalse(SettingActivity.isDisableWhenReceived(activity));

		// Row 1 flips the other option on its own; clicking row 0 again then turns only compress
		// back off.
		list.performItemClick(null, 1, 1);
		assertTrue(SettingActivity.isDisableWhenReceived(activity));
		assertTrue(checkBox(list, 1).isChecked());
		list.performItemClick(null, 0, 0);
		assertFalse(SettingActivity.isCompressForUploading(activity));
		assertFalse(checkBox(list, 0).isChecked());
	}

	private static CheckBox checkBox(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, so the checkbox reflects the
		// current state rather than a recycled view.
		return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.checkbox_setting_item_checkbox);
	}

	@Test
	public void serviceStartedByMainUtilPostsItsNotificationUntilDestroyed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainUtil.startService(app);
		// Robolectric only records the start request, so the service is built below from that
		// intent.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(CubicDriveService.class.getName(), intent.getComponent().getClassName());

		ServiceController<CubicDriveService> service = Robolectric.buildService(CubicDriveService.class, intent)
				.create().startCommand(0, 1);
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification may be posted after startCommand returns, so its count is awaited.
		waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(manager).size() == 1;
			}
		});
		assertEquals(R.drawable.ic_launcher, shadowOf(manager).getNotification(0).icon);
		service.destroy();
		// Checked at once after destroy, so the notification must be gone by the end of onDestroy.
		assertEquals(0, shadowOf(manager).size());
	}
}
