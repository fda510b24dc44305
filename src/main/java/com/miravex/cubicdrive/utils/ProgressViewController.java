/*
 * Drives the transfer progress screen used for both uploads and downloads. The constructor looks
 * up its views once, and updateView switches between the in-progress panel and the result panel
 * according to the task's state. The setters refresh the title, byte text, file index and bar
 * value while a transfer runs, so callers use updateView on state changes and the setters for
 * incremental progress.
 */
package com.miravex.cubicdrive.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravex.cubicdrive.R;
import com.miravex.cubicdrive.beans.CubicDriveTask;

public class ProgressViewController {

	View progress_wrapper_rl;
	TextView progress_title_tv;
	ProgressBar progressBar;
	TextView progress_processed_bytes_tv;
	TextView progress_entity_index_tv;
	/**
	 * Public so the activity can attach its own click handling; updateView only changes its label,
	 * between acknowledge and retry.
	 */
	public Button finishBtn;
	View result_rl;
	TextView upload_success_title_tv;
	TextView success_tag_tv;
	TextView center_tv;

	private ProgressViewController() {
	};

	public ProgressViewController(final Activity activity) {
		progress_wrapper_rl = activity
				.findViewById(R.id.progress_view_wrapper_rl);
		result_rl = activity
				.findViewById(R.id.progress_view_result_rl);
		progressBar = (ProgressBar) activity
				.findViewById(R.id.progress_view_progress_bar);
		progress_title_tv = (TextView) activity
				.findViewById(R.id.progress_title);
		progress_processed_bytes_tv = (TextView) activity
				.findViewById(R.id.progress_view_bytes_processed_tv);
		progress_entity_index_tv = (TextView) activity
				.findViewById(R.id.progress_view_entity_index_tv);
		finishBtn = (Button) activity
				.findViewById(R.id.progress_view_finish_btn);
		upload_success_title_tv = (TextView) activity
				.findViewById(R.id.progress_view_upload_success_title_tv);
		success_tag_tv = (TextView) activity
				.findViewById(R.id.progress_view_success_tag_tv);
		center_tv = (TextView) activity
				.findViewById(R.id.progress_view_center_text_tv);
	}

	public void updateView(CubicDriveTask task) {
		// A null task leaves every view as it was.
		if (task != null) {
			switch (task.state) {
			case STATE_DOWNLOADING:
				finishBtn.setText(R.string.iknow);
				progress_wrapper_rl.setVisibility(View.VISIBLE);
				progress_title_tv.setText(R.string.receiving);
				result_rl.setVisibility(View.INVISIBLE);
				break;
			// Unlike the download case, the finish button label is not changed here, so it keeps
			// whatever text it had before.
			case STATE_UPLOADING:
				progress_wrapper_rl.setVisibility(View.VISIBLE);
				// The title tells apart uploads that compress photos from those that send them as
				// they are.
				if (task.compress) {
					progress_title_tv.setText(R.string.is_sending_compress);
				} else {
					progress_title_tv.setText(R.string.is_sending);
				}
				result_rl.setVisibility(View.INVISIBLE);
				break;
			// Both fail states and download success reuse the result panel with a centred message,
			// hiding the receive-code title and tag that only an upload success shows.
			case STATE_UPLOAD_FAIL:
				finishBtn.setText(R.string.retry);
				center_tv.setText(R.string.upload_fail_tag);
				center_tv.setVisibility(View.VISIBLE);
				result_rl.setVisibility(View.VISIBLE);
				upload_success_title_tv.setVisibility(View.INVISIBLE);
				success_tag_tv.setVisibility(View.INVISIBLE);
				progress_wrapper_rl.setVisibility(View.INVISIBLE);
				break;
			case STATE_UPLOAD_SUCCESS:
				upload_success_title_tv.setVisibility(View.VISIBLE);
				success_tag_tv.setVisibility(View.VISIBLE);
				// The receive code goes into the tag view instead of the centred message, which is
				// hidden a few steps below.
				success_tag_tv.setText(task.receiveCode);
				finishBtn.setText(R.string.iknow);
				result_rl.setVisibility(View.VISIBLE);
				progress_wrapper_rl.setVisibility(View.INVISIBLE);
				center_tv.setVisibility(View.INVISIBLE);
				break;
			case STATE_DOWNLOAD_FAIL:
				finishBtn.setText(R.string.retry);
				center_tv.setVisibility(View.VISIBLE);
				center_tv.setText(R.string.download_fail_tag);
				result_rl.setVisibility(View.VISIBLE);
				upload_success_title_tv.setVisibility(View.INVISIBLE);
				success_tag_tv.setVisibility(View.INVISIBLE);
				progress_wrapper_rl.setVisibility(View.INVISIBLE);
				break;
			case STATE_DOWNLOAD_SUCCESS:
				finishBtn.setText(R.string.iknow);
				center_tv.setVisibility(View.VISIBLE);
				center_tv.setText(R.string.download_success_tag);
				result_rl.setVisibility(View.VISIBLE);
				upload_success_title_tv.setVisibility(View.INVISIBLE);
				success_tag_tv.setVisibility(View.INVISIBLE);
				progress_wrapper_rl.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}

		}
	}

	public void setTitleText(CharSequence text) {
		progress_title_tv.setText(text);
	}

	public void setProcessedTagText(CharSequence text) {
		progress_processed_bytes_tv.setText(text);
	}

	/**
	 * Renders as index/total; for example, index 3 of 10 shows 3/10. Values are shown as given,
	 * with no range checks.
	 */
	public void setUploadingIndex(int index, int totalCount) {
		progress_entity_index_tv.setText(index + "/" + totalCount);
	}

	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}
}
