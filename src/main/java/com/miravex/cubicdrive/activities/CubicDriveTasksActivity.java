/*
 * Lists upload tasks fetched through MainUtil.loadTasks, each row showing a receive code and an
 * expiry text. loadTasks parses the JSON reply into the tasks list that backs the adapter and
 * shows the navigation spinner until the reply or a failure arrives; the right button reloads. A
 * long press remembers the row and opens a confirm dialog whose OK button asks MainUtil.deleteTask
 * to delete that task by receive code, and an HTTP 200 drops it from the list. Each delete outcome
 * ends in a toast and a hidden spinner.
 */
package com.miravex.cubicdrive.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.miravex.cubicdrive.BaseActivity;
import com.miravex.cubicdrive.R;
import com.miravex.cubicdrive.beans.CubicDriveTask;
import com.miravex.cubicdrive.utils.MainUtil;
import com.miravex.cubicdrive.utils.NavigationBarController;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cubic云服务取得的自己的上传任务列表
 */
public class CubicDriveTasksActivity extends BaseActivity {

	AlertDialog dialog;
	/**
	 * Row chosen by the last long press; read when OK is tapped and again when the delete reply
	 * arrives, to remove that row.
	 */
	CubicDriveTask toBeDeleteTask;
	/**
	 * Same list the adapter was built on, so changes here show after notifyDataSetChanged.
	 */
	ArrayList<CubicDriveTask> tasks;
	CubicDriveTasksAdapter adapter;
	ListView listView;
	NavigationBarController nbc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cubicdrive_tasks);

		nbc = new NavigationBarController(this);
		nbc.setupView(getString(R.string.images_uploaded), null,
				getString(R.string.refresh));
		nbc.getRightBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whatever its prior value, stackFromBottom ends false after these lines; then the
				// list is fetched again and replaced.
				if (!listView.isStackFromBottom()) {
					listView.setStackFromBottom(true);
				}
				listView.setStackFromBottom(false);
				loadTasks(true);
			}
		});
		listView = (ListView) findViewById(R.id.cubic_drive_tasks_lv);

		tasks = new ArrayList<CubicDriveTask>();
		adapter = new CubicDriveTasksAdapter(this, tasks);
		listView.setAdapter(adapter);
		listView.setDivider(null);
		loadTasks(true);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				toBeDeleteTask = (CubicDriveTask) parent
						.getItemAtPosition(position);

				// dialog is created further down in onCreate, but a long press can only arrive
				// after onCreate returns, so it is set by then.
				dialog.show();

				return false;
			}
		});

		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.not_wifi_tag_title)
				.setMessage(R.string.delete_task_tag_message)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Sends only the receive code; the task object stays in
								// toBeDeleteTask for the reply.
								deleteTask(toBeDeleteTask.receiveCode);
							}
						}).create();

	}

	private void deleteTask(String receiveCode) {
		nbc.setIndeterminateProgressBarHidden(false);
		MainUtil.deleteTask(CubicDriveTasksActivity.this, receiveCode,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						// Only status 200 counts as deleted; any other status keeps the row and
						// shows the failure toast.
						if (statusCode == 200) {
							tasks.remove(toBeDeleteTask);
							adapter.notifyDataSetChanged();
							handleDeleteResult(true);
						} else {
							handleDeleteResult(false);
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						handleDeleteResult(false);
					}
				});
	}

	/**
	 * Shared end of a delete: a centered long toast for success or failure, then the spinner is
	 * hidden.
	 */
	private void handleDeleteResult(boolean success) {
		Toast toast;
		if (success) {
			toast = Toast.makeText(CubicDriveTasksActivity.this,
					R.string.delete_task_success, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			toast = Toast.makeText(CubicDriveTasksActivity.this,
					R.string.delete_task_fail, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		nbc.setIndeterminateProgressBarHidden(true);

	}

	/**
	 * With refresh true the list is emptied before new entries are added; with false they would be
	 * appended. Both callers pass true.
	 */
	private void loadTasks(final boolean refresh) {

		nbc.setIndeterminateProgressBarHidden(false);

		MainUtil.loadTasks(this, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				MainUtil.log(response.toString());
				try {
					// Clearing happens only inside onSuccess, so a failed request leaves the old
					// rows on screen.
					if (refresh) {
						tasks.clear();
					}
					// The reply holds its tasks in an array under "id", and each element carries
					// its own "id", "expire" and "isonetime" fields.
					JSONArray js = response.getJSONArray("id");
					for (int i = 0; i < js.length(); i++) {
						CubicDriveTask task = new CubicDriveTask();
						JSONObject j = js.getJSONObject(i);
						// For example an expire of "7" becomes "7" followed by the expire_time
						// string, unless the task is one-time.
						task.expiryDateString = j.getString("expire")
								+ getString(R.string.expire_time);
						task.receiveCode = j.getString("id");
						// Any positive isonetime marks a one-time task, whose expiry text is then
						// replaced by the setting_disable_when_being_received string.
						task.invalidWhenReceived = j.getInt("isonetime") > 0;
						if (task.invalidWhenReceived) {
							task.expiryDateString = getString(R.string.setting_disable_when_being_received);
						}
						tasks.add(task);
					}

					adapter.notifyDataSetChanged();

					nbc.setIndeterminateProgressBarHidden(true);

				} catch (JSONException e) {
					e.printStackTrace();
					// the list may already be cleared or partly filled
					adapter.notifyDataSetChanged();
					handleFailure();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				handleFailure();
			}
		});

	}

	private void handleFailure() {
		// The no-data text is attached as the empty view only here, so it shows when a load fails
		// and the list is empty.
		listView.setEmptyView(findViewById(R.id.cubic_drive_tasks_nodata_tag_tv));
		nbc.setIndeterminateProgressBarHidden(true);
	}

	/**
	 * 上传任务列表的adapter
	 */
	private class CubicDriveTasksAdapter extends ArrayAdapter<CubicDriveTask> {

		private class ViewHolder {

			// 提取码
			public TextView receiveCodeTV;
			// 过期时间
			public TextView invalidTimeTV;

		}

		public CubicDriveTasksAdapter(Context context,
				List<CubicDriveTask> objects) {
			// Resource id 0 because getView inflates its own row layout.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CubicDriveTask task = getItem(position);

			// Rows are inflated once and recycled; the ViewHolder in the tag keeps both TextViews.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.cubic_drive_tasks_lv_row, null);
				ViewHolder holder = new ViewHolder();
				holder.receiveCodeTV = (TextView) convertView
						.findViewById(R.id.cubic_drive_tasks_lv_row_receive_code_tv);
				holder.invalidTimeTV = (TextView) convertView
						.findViewById(R.id.cubic_drive_tasks_lv_row_invalid_time_tv);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.receiveCodeTV.setText(task.receiveCode);
			MainUtil.log(task.expiryDateString);
			holder.invalidTimeTV.setText(task.expiryDateString);

			return convertView;
		}
	}

}
