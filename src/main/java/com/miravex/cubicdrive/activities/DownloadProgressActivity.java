/*
 * Downloads the files of a task passed in the intent one at a time, saves each to the shared image
 * directory, and shows progress on screen and in a notification. download fetches the head of
 * filesToDownload; on a successful save the URL moves to filesDownloaded and download calls itself
 * for the next one, until the queue is empty and the task is marked successful. A failure marks
 * the task failed, and the finish button then restarts download from the remaining queue.
 * processedLength, lastFailLength and added are shared by these calls and the progress callback to
 * total the bytes counted.
 */
package com.miravex.cubicdrive.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.miravex.cubicdrive.BaseActivity;
import com.miravex.cubicdrive.MainActivity;
import com.miravex.cubicdrive.R;
import com.miravex.cubicdrive.beans.CubicDriveTask;
import com.miravex.cubicdrive.beans.CubicDriveTask.CubicDriveTaskState;
import com.miravex.cubicdrive.utils.AsyncHttpURLConnection;
import com.miravex.cubicdrive.utils.MainUtil;
import com.miravex.cubicdrive.utils.NavigationBarController;
import com.miravex.cubicdrive.utils.NotificationFactory;
import com.miravex.cubicdrive.utils.ProgressViewController;
import com.miravex.cubicdrive.utils.file.FileUtil;

import java.io.Serializable;

/**
 * 下载界面
 */
public class DownloadProgressActivity extends BaseActivity {

	/**
	 * Intent extra key holding the serialized task.
	 */
	public static final String EXTRA_TASK = "DownloadProgressActivity_EXTRA_TASK";

	// 管理下载多个连接的下载进度
	long processedLength;
	// 记录上一个通道下载的数据量
	long lastFailLength;

	CubicDriveTask task;
	ProgressViewController progressViewController;
	NotificationFactory notificationFactory;
	NavigationBarController nbc;

	/**
	 * Connection for the file now downloading; replaced for each file, so finish cancels the
	 * latest.
	 */
	AsyncHttpURLConnection connection;

	boolean added = false;

	/**
	 * Stops the running download and clears notifications before leaving. After a success,
	 * MainActivity is started with CLEAR_TOP instead of calling super.finish, which closes this
	 * activity when MainActivity is already in the task below it.
	 */
	@Override
	public void finish() {
		if (connection != null) {
			connection.cancel();
		}
		if (notificationFactory != null) {
			notificationFactory.cancelAll();
		}
		// 当下载任务完成后，回到Main界面
		if (task != null
				&& task.state == CubicDriveTaskState.STATE_DOWNLOAD_SUCCESS) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			super.finish();
		}
	}

	private void initViews() {
		setContentView(R.layout.activity_progress);
		nbc = new NavigationBarController(this);
		nbc.setupView(getString(R.string.receive_image), null, null);

		progressViewController = new ProgressViewController(this);

		progressViewController.finishBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (task != null) {
					if (task.state == CubicDriveTaskState.STATE_DOWNLOAD_SUCCESS) {
						finish();
					} else {
						// Retry resumes at the head of filesToDownload; files already in
						// filesDownloaded are not fetched again, and their lengths stay in
						// processedLength.
						task.state = CubicDriveTaskState.STATE_DOWNLOADING;
						updateProgressView(task);
						download(task);
					}
				} else {
					finish();
				}
			}
		});
	}

	private void updateProgressView(CubicDriveTask task) {
		if (task != null) {
			progressViewController.updateView(task);
		} else {
			// With no task, a placeholder in the fail state is drawn instead.
			CubicDriveTask cdt = new CubicDriveTask();
			cdt.state = CubicDriveTaskState.STATE_DOWNLOAD_FAIL;
			progressViewController.updateView(cdt);
		}

		if (notificationFactory != null) {
			notificationFactory.createNotification(1, task);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();

		Serializable extraTask = getIntent().getSerializableExtra(EXTRA_TASK);

		if (extraTask != null) {
			// The download starts before the first updateProgressView below, which then draws
			// whatever state download set.
			task = (CubicDriveTask) extraTask;
			download(task);
		}

		// Without the extra, task stays null and the fail placeholder is shown.
		updateProgressView(task);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Losing the network while away marks an unfinished task failed on return, so the button
		// offers a retry.
		if (!MainUtil.isNetworkEnable(DownloadProgressActivity.this)
				&& task != null
				&& task.state != CubicDriveTaskState.STATE_DOWNLOAD_SUCCESS) {
			task.state = CubicDriveTaskState.STATE_DOWNLOAD_FAIL;
			updateProgressView(task);
		}
	}

	private void download(final CubicDriveTask task) {

		if (!MainUtil.isNetworkEnable(DownloadProgressActivity.this)) {
			Toast toast = Toast
					.makeText(this, R.string.not_net_tag, Toast.LENGTH_SHORT);
			toast.show();
			task.state = CubicDriveTaskState.STATE_DOWNLOAD_FAIL;
			updateProgressView(task);
			return;
		}

		// Ends the recursion after any failure, leaving the view in the fail state.
		if (task == null || task.state == CubicDriveTaskState.STATE_DOWNLOAD_FAIL) {
			updateProgressView(task);
			nbc.setIndeterminateProgressBarHidden(true);
			return;
		}

		// An empty queue means every file is saved, including a task that arrived with none.
		if (task.filesToDownload.size() == 0) {

			task.state = CubicDriveTaskState.STATE_DOWNLOAD_SUCCESS;
			nbc.setIndeterminateProgressBarHidden(true);
			updateProgressView(task);
			return;
		}

		// Only the head URL is fetched, so one connection runs at a time.
		String urlString = task.filesToDownload.get(0);

		connection = new AsyncHttpURLConnection();

		// Reset for each file, so every file's length is counted once, and a failure takes back
		// only a length that was counted for this file.
		added = false;
		lastFailLength = 0;
		connection.setHandler(new AsyncHttpURLConnection.BitmapRequestHandler() {

			@Override
			public void onSuccess(int resultCode, byte[] byteArray, Bitmap bitmap) {

				MainUtil.log("************************onSuccess-------------------------------");
				boolean result = FileUtil
						.saveDataToExternalStorageShareImageDirectory(
								DownloadProgressActivity.this, byteArray, null);

				MainUtil.log("************************saveDate---------" + result);

				if (result) {
					// Moving the URL out of the queue is what advances the recursion to the next
					// file.
					task.filesDownloaded.add(task.filesToDownload.get(0));
					task.filesToDownload.remove(0);
				} else {
					// A failed save keeps the file queued for the retry, takes back its length and
					// marks failure. The recursive call below then stops at the failure check.
					processedLength -= lastFailLength;
					// 文件保存失败
					task.state = CubicDriveTaskState.STATE_DOWNLOAD_FAIL;
				}

				download(task);
			}

			@Override
			public void onFail(Exception e) {

				nbc.setIndeterminateProgressBarHidden(true);

				task.state = CubicDriveTaskState.STATE_DOWNLOAD_FAIL;

				// Takes back the length counted for this file, so a retry does not count it twice.
				processedLength -= lastFailLength;
				download(task);
			}

		});

		connection
				.setDownloadProgressHandler(new AsyncHttpURLConnection.ProgressHandler() {
					@Override
					public void onProgressing(int currentEntityIndex,
							int totalCount, int progress,
							long currentProcessedLength,
							long totalContentLength) {

						// 如果totalContentLength>0说明已经发起了请求，记录当前通道的内容长度
						if (!added && totalContentLength > 0) {
							added = true;
							lastFailLength = totalContentLength;
							// Example: files of 2 MB and 3 MB add 2 MB when the first reports its
							// length and 3 MB when the second does, so processedLength jumps per
							// file rather than growing per chunk.
							processedLength += totalContentLength;
						}

						// Bytes to megabytes: 3,145,728 bytes divided by 1024 twice gives 3.00,
						// shown as "3.00MB/5.00MB" against a 5 MB task.
						float mProcessedLength = processedLength / 1024f / 1024f;
						float mTotalLength = task.totalContentLength / 1024f / 1024f;
						progressViewController
								.setProcessedTagText(String
										.format("%.2fMB/%.2fMB",
												mProcessedLength, mTotalLength));

						// Percentage of the task's total; 2 MB of 5 MB gives 40.
						progressViewController
								.setProgress((int) (mProcessedLength
										/ mTotalLength * 100));

						// One saved file and two queued show as file 2 of 3.
						progressViewController.setUploadingIndex(
								task.filesDownloaded.size() + 1,
								task.filesToDownload.size()
										+ task.filesDownloaded.size());
					}
				});

		connection.get(urlString);

		// 创建通知栏提醒
		if (notificationFactory == null) {
			// Created on the first started download and reused afterwards.
			notificationFactory = new NotificationFactory(DownloadProgressActivity.this);
		}
		notificationFactory.createNotification(1, task);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The layout is rebuilt and redrawn from task; the connection and counters live in fields,
		// and the callbacks read progressViewController afresh each time, so they draw into the
		// new views.
		initViews();

		updateProgressView(task);
	}

}
