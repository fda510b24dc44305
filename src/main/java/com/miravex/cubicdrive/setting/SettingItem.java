package com.miravex.cubicdrive.setting;

/**
 * One row of the settings list: its stored key, its title and the layout that shows it.
 */
public abstract class SettingItem {
	protected String key;
	protected String title;

	public abstract int getResourceId();
}
