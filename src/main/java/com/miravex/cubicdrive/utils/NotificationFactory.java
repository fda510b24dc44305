/*
 * Builds and posts a status-bar notification describing an upload or download task.
 * createNotification picks the title, text, file count and tap target from the task's state, marks
 * in-progress states as not clearable, and posts under the caller's id, so posting again with the
 * same id updates that one notification. createIntent supplies the tap action, and cancelAll
 * removes every notification this app has posted.
 */
package com.miravex.cubicdrive.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.miravex.cubicdrive.R;
import com.miravex.cubicdrive.activities.DownloadProgressActivity;
import com.miravex.cubicdrive.activities.UploadProgressActivity;
import com.miravex.cubicdrive.beans.CubicDriveTask;

public class NotificationFactory {

	NotificationManager mNotificationManager;
	Context context;

	public NotificationFactory(Context ctx) {
		mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		this.context = ctx;
	}

	public NotificationManager createNotification(int id, CubicDriveTask task) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		String contentTitle = "发送照片";
		String contentText = null;
		String contentInfo = null;
		// The title defaults to the upload wording and is overridden for download states; fail
		// states and unlisted states leave the count info null.
		switch (task.state) {
		case STATE_UPLOADING:
			contentText = "您的照片正在发送";
			mBuilder.setContentIntent(createIntent(context,
					UploadProgressActivity.class));
			contentInfo = task.filesToUpload.size() + "";
			break;
		case STATE_DOWNLOADING:
			mBuilder.setContentIntent(createIntent(context,
					DownloadProgressActivity.class));
			contentTitle = "接收照片";
			contentText = "您的照片正在接收";
			// The count shown is the whole batch, remaining plus finished; for example, 3 files
			// still to fetch and 2 done gives 5.
			contentInfo = (task.filesToDownload.size() + task.filesDownloaded
					.size()) + "";
			break;
		case STATE_UPLOAD_SUCCESS:
			mBuilder.setContentIntent(createIntent(context,
					UploadProgressActivity.class));
			contentText = "您的照片发送成功 接收码："+task.receiveCode;
			contentInfo = task.filesToUpload.size() + "";
			break;
		case STATE_UPLOAD_FAIL:
			mBuilder.setContentIntent(createIntent(context,
					UploadProgressActivity.class));
			contentText = "您的照片发送失败";
			break;
		case STATE_DOWNLOAD_SUCCESS:
			mBuilder.setContentIntent(createIntent(context,
					DownloadProgressActivity.class));
			contentTitle = "接收照片";
			contentText = "您的照片接收成功";
			contentInfo = (task.filesToDownload.size() + task.filesDownloaded
					.size()) + "";
			break;
		case STATE_DOWNLOAD_FAIL:
			mBuilder.setContentIntent(createIntent(context,
					DownloadProgressActivity.class));
			contentTitle = "接收照片";
			contentText = "您的照片接收失败";
			break;
		default:
			break;
		}
		mBuilder.setSmallIcon(R.drawable.noti_icon).setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentInfo(contentInfo);
		// With auto-cancel off, the notification stays after the user taps it.
		mBuilder.setAutoCancel(false);
		Notification n = mBuilder.build();
		switch (task.state) {
		case STATE_DOWNLOADING:
		case STATE_UPLOADING:
			// Set on the built Notification so that the user's clear-all does not remove a
			// transfer that is still running.
			n.flags |= Notification.FLAG_NO_CLEAR;
			break;
		case STATE_DOWNLOAD_FAIL:
		case STATE_DOWNLOAD_SUCCESS:
		case STATE_UPLOAD_FAIL:
		case STATE_UPLOAD_SUCCESS:
		default:
			break;

		}
		n.tickerText = contentText;
		mNotificationManager.notify(id, n);
		return mNotificationManager;
	}

	private PendingIntent createIntent(final Context ctx, Class<?> clazz) {
		Intent resultIntent = new Intent(ctx, clazz);
		// Request code 0 with FLAG_UPDATE_CURRENT means each intent to the same activity class
		// reuses one PendingIntent, refreshed in place.
		return PendingIntent.getActivity(ctx, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void cancelAll() {
		mNotificationManager.cancelAll();
	}
}
