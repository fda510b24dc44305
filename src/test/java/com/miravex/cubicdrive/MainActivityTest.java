/*
 * Robolectric tests of the home screen. Each button and the settings menu item must start the
 * right activity. Device registration, counted as AddDevice requests recorded in
 * WithStandIn.SERVICE, must happen on the first start and not again on a second one.
 */
package com.miravex.cubicdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.miravex.cubicdrive.activities.AlbumGroupActivity;
import com.miravex.cubicdrive.activities.CubicDriveTasksActivity;
import com.miravex.cubicdrive.activities.ReceiveCodeMInputActivity;
import com.miravex.cubicdrive.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithStandIn {

	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		// getNextStartedActivity removes the intent it returns, so each assertOpens checks only
		// the intent from its own click.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertOpens(activity, R.id.homepage_btn1, AlbumGroupActivity.class);
		assertOpens(activity, R.id.homepage_btn2, ReceiveCodeMInputActivity.class);
		assertOpens(activity, R.id.homepage_btn3, CubicDriveTasksActivity.class);

		// clickMenuItem returns what onOptionsItemSelected returned, which is true for settings.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private void assertOpens(Activity activity, int buttonId, Class<?> screen) {
		activity.findViewById(buttonId).performClick();
		assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startRegistersTheDeviceOnce() throws Exception {
		final ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		// The preference flag marks a finished registration. The sleep afterwards gives the
		// recorded requests time to settle before they are counted.
		WithStandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return first.get().getSharedPreferences("NAME_SETTING_PREFS", Context.MODE_PRIVATE)
						.getBoolean("SPREFS_KEY__IS_DEVICE_REGISTERED", false);
			}
		});
		Thread.sleep(300);
		int registrations = addDeviceRequests();
		assertTrue(registrations > 0);

		// The flag is already set, so this start must add no AddDevice request; the sleep gives
		// any request time to arrive.
		Robolectric.buildActivity(MainActivity.class).setup();
		Thread.sleep(300);
		assertEquals("no second registration", registrations, addDeviceRequests());
	}

	private static int addDeviceRequests() {
		int count = 0;
		// Iterates while holding the list's own monitor, so writers that lock the same list cannot
		// change it mid-count.
		synchronized (WithStandIn.SERVICE.requests) {
			for (String request : WithStandIn.SERVICE.requests) {
				// Counts only AddDevice requests that carry this device id parameter.
				if (request.startsWith("/resource/AddDevice.action")
						&& request.contains("deviceid=02%3A00%3A00%3A00%3A00%3A00")) {
					count++;
				}
			}
		}
		return count;
	}
}
