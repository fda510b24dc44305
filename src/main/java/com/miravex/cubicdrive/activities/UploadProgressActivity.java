/*
 * Runs one upload task that arrives as a Serializable extra and shows its progress. upload()
 * checks the network and asks MainUtil.cloudServerChecking for a server. uploadFiles() then posts
 * every file to the first server listed. saveUploadInfo() sends the returned file URLs to the
 * service, whose "id" becomes the task's receiveCode. The task object is shared by every callback:
 * its state drives both the progress view and notification 2, and every failure goes through
 * handleFailure(). finish() cancels the running post and the notifications, and after a success it
 * returns to MainActivity instead of just closing.
 */
package com.miravex.cubicdrive.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.miravex.cubicdrive.BaseActivity;
import com.miravex.cubicdrive.MainActivity;
import com.miravex.cubicdrive.R;
import com.miravex.cubicdrive.beans.CubicDriveTask;
import com.miravex.cubicdrive.beans.CubicDriveTask.CubicDriveTaskState;
import com.miravex.cubicdrive.setting.SettingActivity;
import com.miravex.cubicdrive.utils.AsyncHttpURLConnection;
import com.miravex.cubicdrive.utils.MainUtil;
import com.miravex.cubicdrive.utils.NavigationBarController;
import com.miravex.cubicdrive.utils.NotificationFactory;
import com.miravex.cubicdrive.utils.ProgressViewController;
import com.miravex.cubicdrive.utils.image.BitmapFileEntity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送界面
 */
public class UploadProgressActivity extends BaseActivity {

	/**
	 * Extra key for the CubicDriveTask. AlbumTest reads the same key from the intent that
	 * AlbumActivity starts.
	 */
	public static final String EXTRA_TASK = "UploadProgressActivity_EXTRA_TASK";

	/**
	 * Null when the screen starts without the extra. In that case no upload runs and
	 * updateProgressView shows a failed placeholder.
	 */
	CubicDriveTask task;
	ProgressViewController progressViewController;
	NotificationFactory notificationFactory;
	NavigationBarController nbc;

	/**
	 * Set only once a server URL is known, and replaced on every retry. Until then it is null.
	 */
	AsyncHttpURLConnection connection;

	@Override
	public void finish() {
		// Stops the running post, if there is one, before the screen goes.
		if (connection != null) {
			connection.cancel();
		}
		if (notificationFactory != null) {
			notificationFactory.cancelAll();
		}
		// 当上传任务完成后，回到Main界面
		if (task != null
				&& task.state == CubicDriveTaskState.STATE_UPLOAD_SUCCESS) {
			// CLEAR_TOP brings an existing MainActivity to the front and closes the screens above
			// it, this one included. That is why super.finish() is not called on this branch.
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			super.finish();
		}
	}

	/**
	 * Rebuilds the layout, the navigation bar and the progress controller from scratch.
	 * onConfigurationChanged calls it again, so the finish button's listener has to be set here
	 * and not in onCreate.
	 */
	private void initViews() {
		setContentView(R.layout.activity_progress);
		nbc = new NavigationBarController(this);
		nbc.setupView(getString(R.string.send_image), null, null);

		progressViewController = new ProgressViewController(this);

		progressViewController.finishBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In any state but success, the finish button sends the task again.
				if (task != null
						&& task.state != CubicDriveTaskState.STATE_UPLOAD_SUCCESS) {
					// The state is set to UPLOADING and shown before any network work starts, so
					// the screen leaves the failed look at once.
					task.state = CubicDriveTaskState.STATE_UPLOADING;
					updateProgressView(task);
					upload(task);
				} else {
					finish();
				}
			}
		});
	}

	/**
	 * A null task is shown as a fresh failed task, and no notification is posted for it. For a
	 * real task, a notification follows only once upload() has created the factory.
	 */
	private void updateProgressView(CubicDriveTask task) {
		if (task != null) {
			progressViewController.updateView(task);
		} else {
			CubicDriveTask cdt = new CubicDriveTask();
			cdt.state = CubicDriveTaskState.STATE_UPLOAD_FAIL;
			progressViewController.updateView(cdt);
		}

		if (notificationFactory != null && task != null) {
			notificationFactory.createNotification(2, task);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();

		// Without this extra, task stays null and the screen just shows failure.
		Serializable extraTask = getIntent().getSerializableExtra(EXTRA_TASK);

		if (extraTask != null) {
			task = (CubicDriveTask) extraTask;
			// Compression is read from the settings at each start and then passed to every
			// BitmapFileEntity.
			task.compress = SettingActivity.isCompressForUploading(this);
			upload(task);
		}

		// Runs after upload(). When offline, upload() has already set the state to fail, so the
		// view opens in the failed state.
		updateProgressView(task);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Going offline while an upload is unfinished marks it failed. The connection itself is
		// not cancelled here.
		if (!MainUtil.isNetworkEnable(UploadProgressActivity.this)
				&& task != null
				&& task.state != CubicDriveTaskState.STATE_UPLOAD_SUCCESS) {
			task.state = CubicDriveTaskState.STATE_UPLOAD_FAIL;
			updateProgressView(task);
		}
	}

	/**
	 * The shared failure path: it hides the spinner, sets STATE_UPLOAD_FAIL and repaints. The
	 * finish button then offers a retry.
	 */
	private void handleFailure(CubicDriveTask task) {
		nbc.setIndeterminateProgressBarHidden(true);
		task.state = CubicDriveTaskState.STATE_UPLOAD_FAIL;
		updateProgressView(task);
	}

	/**
	 * Asks the service for an upload server, then sends the files to it.
	 */
	private void upload(final CubicDriveTask task) {

		// When offline, the user gets a toast and a failure without contacting the service. No
		// notification is posted, because this returns before the factory code.
		if (!MainUtil.isNetworkEnable(UploadProgressActivity.this)) {
			Toast.makeText(this, R.string.not_net_tag, Toast.LENGTH_SHORT).show();
			handleFailure(task);
			return;
		}

		nbc.setIndeterminateProgressBarHidden(false);
		// Both answers arrive later through the handler. Only the first entry is used:
		// {"servers":[{"url":U},...]} uploads to U. A missing or empty array throws JSONException,
		// which ends in failure.
		MainUtil.cloudServerChecking(this, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					String serverUrl = response.getJSONArray("servers")
							.getJSONObject(0).getString("url");
					uploadFiles(task, serverUrl);
				} catch (JSONException e) {
					handleFailure(task);
				}
			}

			// every failure of this handler ends here, whatever the error body was
			@Override
			public void onFailure(Throwable error) {
				handleFailure(task);
			}
		});

		// 创建通知栏提醒
		if (notificationFactory == null) {
			// Created once and reused across retries.
			notificationFactory = new NotificationFactory(UploadProgressActivity.this);
		}
		// Posted as soon as the server request is sent, before any answer arrives.
		notificationFactory.createNotification(2, task);
	}

	private void uploadFiles(final CubicDriveTask task, String serverUrl) {
		// A fresh connection for each attempt; the field keeps the newest one so that finish()
		// cancels the right post.
		connection = new AsyncHttpURLConnection();
		for (String path : task.filesToUpload) {
			// Every path becomes an entity under the same form name "file", in filesToUpload
			// order.
			connection.addEntity("file", new BitmapFileEntity(path, task.compress));
		}

		connection.setHandler(new AsyncHttpURLConnection.JsonObjRequestHandler() {

			@Override
			public void onSuccess(int resultCode, JSONObject resultJsonObj) {
				// A status outside 200 to 299 counts as failure, even when a JSON body came back.
				if (resultCode < 200 || resultCode >= 300) {
					onFail(null);
					return;
				}
				try {
					ArrayList<String> urls = new ArrayList<String>();
					ArrayList<String> volumns = new ArrayList<String>();
					// Each element supplies one "url" and one "volumn", so the two lists stay
					// parallel by index. A missing key anywhere fails the whole upload.
					JSONArray files = resultJsonObj.getJSONArray("files");
					for (int i = 0; i < files.length(); i++) {
						urls.add(files.getJSONObject(i).getString("url"));
						volumns.add(files.getJSONObject(i).getString("volumn"));
					}
					saveUploadInfo(task, urls, volumns);
				} catch (JSONException e) {
					onFail(e);
				}
			}

			@Override
			public void onFail(Exception e) {
				handleFailure(task);
			}
		});

		connection.setUploadProgressHandler(new AsyncHttpURLConnection.ProgressHandler() {

			@Override
			public void onProgressing(int currentEntityIndex, int totalCount,
					int progress, long currentProcessedLength,
					long totalContentLength) {
				// Bytes are shown as MB with two decimals: 1572864 of 3145728 reads
				// "1.50MB/3.00MB".
				progressViewController.setProcessedTagText(String.format(
						"%.2fMB/%.2fMB", currentProcessedLength / 1024f / 1024f,
						totalContentLength / 1024f / 1024f));
				progressViewController.setProgress(progress);
				// 1-based position, the last file while the answer is awaited.
				progressViewController.setUploadingIndex(
						Math.min(currentEntityIndex + 1, totalCount), totalCount);
			}
		});

		// Starts the request. Results come back only through the two handlers set above.
		connection.post(serverUrl);
	}

	/**
	 * Hands the uploaded files to the service, which answers with the receive code.
	 */
	private void saveUploadInfo(final CubicDriveTask task, ArrayList<String> urls,
			ArrayList<String> volumns) {
		// The answer's "id" becomes the receive code. If that key is missing, onFail is called
		// with the JSONException.
		MainUtil.saveUploadInfo(this, urls, volumns,
				new AsyncHttpURLConnection.JsonObjRequestHandler() {

					@Override
					public void onSuccess(int resultCode, JSONObject resultJsonObj) {
						try {
							task.receiveCode = resultJsonObj.getString("id");
							task.state = CubicDriveTaskState.STATE_UPLOAD_SUCCESS;
							// The spinner stays visible through both network stages and is hidden
							// only here or in handleFailure().
							nbc.setIndeterminateProgressBarHidden(true);
							updateProgressView(task);
						} catch (JSONException e) {
							onFail(e);
						}
					}

					@Override
					public void onFail(Exception e) {
						handleFailure(task);
					}
				});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilding loads the layout for the new configuration. The view is then repainted from
		// the same task, so the task's state carries over.
		initViews();
		updateProgressView(task);
	}

}
