/*
 * Settings row backed by one boolean in the NAME_SETTING_PREFS file under its key. getValue reads
 * the file and setValue writes it directly, and updateViews redraws the checkbox and title from
 * the stored value.
 */
package com.miravex.cubicdrive.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miravex.cubicdrive.R;

public class CheckboxSettingItem extends SettingItem {
	private Context context;

	public CheckboxSettingItem(Context context, String title, String key) {
		this.key = key;
		this.context = context;
		this.title = title;
		// key and context must be set before this call because both accessors use them; writing
		// back the value just read stores false for a missing key, so the entry exists afterwards.
		setValue(getValue());
	}

	@Override
	public int getResourceId() {
		return R.layout.setting_row_checkbox;
	}

	public CheckBox findCheckBox(View rootView) {
		return (CheckBox) rootView.findViewById(R.id.checkbox_setting_item_checkbox);
	}

	public TextView findTitleTextView(View rootView) {
		return (TextView) rootView.findViewById(R.id.checkbox_setting_item_title);
	}
	
	public void updateViews(View rootView){
		findCheckBox(rootView).setChecked(getValue());
		findTitleTextView(rootView).setText(title);
	}

	public void setValue(boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(SettingActivity.NAME_SETTING_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously, so a following getValue or redraw sees the new value.
		editor.commit();
	}

	public void toggleValue() {
		setValue(!getValue());
	}

	public boolean getValue() {
		SharedPreferences prefs = context.getSharedPreferences(SettingActivity.NAME_SETTING_PREFS, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}

	@Override
	public String toString() {
		return " [" + title + " : " + getValue();
	}

}
