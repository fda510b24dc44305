/*
 * IntentService that, for each handled intent, clears this app's notifications and posts a single
 * icon-only notification under id 0, which it removes again when the service is destroyed.
 */
package com.miravex.cubicdrive.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.miravex.cubicdrive.R;
import com.miravex.cubicdrive.utils.MainUtil;

public class CubicDriveService extends IntentService {
	Notification notification;
	NotificationManager mNotificationManager;
	int i;

	public CubicDriveService() {
		super(CubicDriveService.class.toString());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		MainUtil.log("onHandleIntent");
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();

		notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		mNotificationManager.notify(0, notification);
	}

	@Override
	public void onDestroy() {
		mNotificationManager.cancel(0);
		super.onDestroy();
	}

}
