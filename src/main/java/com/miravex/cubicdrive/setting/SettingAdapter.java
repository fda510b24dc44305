/*
 * Adapter that inflates a fresh row for each position, treating positions 0 and 1 as checkbox
 * items whose views are filled from preferences.
 */
package com.miravex.cubicdrive.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class SettingAdapter extends ArrayAdapter<SettingItem> {

	public SettingAdapter(Context context, List<SettingItem> settingItems) {
		// The resource id 0 is never used, because getView inflates each item's own layout.
		super(context, 0, settingItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		SettingItem item = getItem(position);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		switch (position) {
		case 0:
		case 1:
			CheckboxSettingItem checkboxItem = (CheckboxSettingItem) item;
			rowView = inflater.inflate(checkboxItem.getResourceId(), null);
			checkboxItem.updateViews(rowView);
			break;

		default:
			break;
		}
		return rowView;

	}

}
