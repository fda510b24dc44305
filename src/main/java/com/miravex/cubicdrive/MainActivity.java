/*
 * Home screen. Three buttons each start one screen, the options menu opens settings, and every
 * onCreate also calls MainUtil.registerDevice(this).
 */
package com.miravex.cubicdrive;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.miravex.cubicdrive.activities.AlbumGroupActivity;
import com.miravex.cubicdrive.activities.CubicDriveTasksActivity;
import com.miravex.cubicdrive.activities.ReceiveCodeMInputActivity;
import com.miravex.cubicdrive.setting.SettingActivity;
import com.miravex.cubicdrive.utils.MainUtil;

/**
 * 主界面：发送、接收、已上传
 */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		setupButton(R.id.homepage_btn1, AlbumGroupActivity.class);
		setupButton(R.id.homepage_btn2, ReceiveCodeMInputActivity.class);
		setupButton(R.id.homepage_btn3, CubicDriveTasksActivity.class);

		// This runs on each creation of the screen. MainActivityTest expects a second start not to
		// send another registration, so that check must live inside registerDevice.
		MainUtil.registerDevice(this);
	}

	/**
	 * clazz is final so the anonymous listener can capture it. Each click starts a new instance of
	 * that class from this activity.
	 */
	private void setupButton(int id, final Class<?> clazz) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, clazz));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true marks the settings item as handled. Any other item is passed to super,
		// which returns its default answer.
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
