/*
 * Settings screen listing two checkbox items whose values live in the NAME_SETTING_PREFS file.
 * Tapping a row toggles its stored value and redraws the list, and the static helpers let other
 * code read the same two keys, with false as the default.
 */
package com.miravex.cubicdrive.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravex.cubicdrive.BaseActivity;
import com.miravex.cubicdrive.R;
import com.miravex.cubicdrive.utils.NavigationBarController;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Shared with CheckboxSettingItem, which reads and writes the same file, so the names must
	 * stay in step.
	 */
	public static final String NAME_SETTING_PREFS = "NAME_SETTING_PREFS";
	private static final String KEY_SETTING_PREFS_COMPRESS_FOR_UPLOADING = "KEY_SETTING_PREFS_COMPRESS_FOR_UPLOADING";
	private static final String KEY_SETTING_PREFS_DISABLE_WHEN_RECEIVED = "KEY_SETTING_PREFS_DISABLE_WHEN_RECEIVED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		NavigationBarController nbc = new NavigationBarController(this);
		nbc.setupView(getString(R.string.setting), null, null);
		nbc.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Shows the app name followed by V and the package version name; if the package lookup
		// fails, the view keeps its layout text.
		TextView versionTV = (TextView) findViewById(R.id.setting_app_version_tv);
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			String appVersionName = info.versionName; // 版本名
			versionTV.setText(getString(R.string.app_name) + "V" + appVersionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ListView lv = (ListView) findViewById(R.id.main_setting_listview);
		// The order of these items fixes their list positions 0 and 1, which both the click
		// handler and SettingAdapter cast to CheckboxSettingItem.
		final ArrayList<SettingItem> settingItems = new ArrayList<SettingItem>();
		settingItems.add(new CheckboxSettingItem(this, getString(R.string.setting_compress_when_uploading), KEY_SETTING_PREFS_COMPRESS_FOR_UPLOADING));
		settingItems.add(new CheckboxSettingItem(this, getString(R.string.setting_disable_when_being_received), KEY_SETTING_PREFS_DISABLE_WHEN_RECEIVED));
		final SettingAdapter adapter = new SettingAdapter(this, settingItems);
		lv.setAdapter(adapter);
		lv.setDivider(null);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
				case 1:
					((CheckboxSettingItem) parent.getItemAtPosition(position)).toggleValue();
					break;

				default:
					break;
				}
				// The toggle has already written to preferences, so this makes the adapter rebuild
				// its rows, and they read the new value back.
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Uses the same key and the same default of false as the checkbox row, so a setting never
	 * touched reads as off.
	 */
	public static boolean isCompressForUploading(Context context) {
		return context.getSharedPreferences(NAME_SETTING_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SETTING_PREFS_COMPRESS_FOR_UPLOADING, false);
	}

	/**
	 * Reads the second row's key in the same way.
	 */
	public static boolean isDisableWhenReceived(Context context) {
		return context.getSharedPreferences(NAME_SETTING_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SETTING_PREFS_DISABLE_WHEN_RECEIVED, false);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
