package com.miravex.cubicdrive.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.miravex.cubicdrive.R;
import com.miravex.cubicdrive.beans.CubicDriveTask;
import com.miravex.cubicdrive.utils.MainUtil;
import com.miravex.cubicdrive.utils.NavigationBarController;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveCodeInputActivity extends Activity {
	
	NavigationBarController nbc;
	EditText et1, et2, et3, et4, et5;
	Button finishBtn;
	
	ArrayList<EditText> ets = new ArrayList<EditText>();
	
	// Moves focus to the next field after input, or to the previous one once a field is cleared.
	private void changeFocus(EditText currentEditText, boolean forward) {
		// The position comes from ets, so the fields must be added to that list before any
		// listener fires.
		int index = ets.indexOf(currentEditText);
		if (forward) {
			
			// Forward stops at the last field: index 4 stays 4, so typing in the fifth field keeps
			// focus there.
			index = (index < ets.size() - 1) ? (index + 1) : index;
			currentEditText.clearFocus();
			ets.get(index).requestFocus();
			
		} else {
			
			// Backward stops at the first field: index 0 stays 0.
			index = (index > 0) ? (index - 1) : index;
			ets.get(index).requestFocus();
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive_code_input);
		
		nbc = new NavigationBarController(this);
		nbc.setupView(getString(R.string.receive_image), null, null);

		
		// The dialog is built once and shown only when a network is available but it is not wifi;
		// its OK button starts the download with the code stored in receiveCode.
		dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.not_wifi_tag_title)
		.setMessage(R.string.not_wifi_tag_message_receive)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				toDownloadFiles(receiveCode);
			}
		  })
		.setNegativeButton(R.string.cancel, null)
		.create();
		
		et1 = (EditText) findViewById(R.id.code_input_1_et);
		et2 = (EditText) findViewById(R.id.code_input_2_et);
		et3 = (EditText) findViewById(R.id.code_input_3_et);
		et4 = (EditText) findViewById(R.id.code_input_4_et);
		et5 = (EditText) findViewById(R.id.code_input_5_et);
		
		ets.add(et1);
		ets.add(et2);
		ets.add(et3);
		ets.add(et4);
		ets.add(et5);
		
		class CodeWatcher implements TextWatcher {
			EditText et;
			public CodeWatcher(EditText et) {
				this.et = et;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// A non-empty field moves focus forward, and an emptied field moves it back to the
				// previous one.
				changeFocus(et, s.length() > 0);

			}

		}
		
		class CodeOnKeyListener implements View.OnKeyListener {
			EditText editText;
			public CodeOnKeyListener(EditText editText) {
				this.editText = editText;
			}
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) { 
	            
				switch (keyCode) {
					case KeyEvent.KEYCODE_DEL:
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_CLEAR:
						// On an already empty field, setting the text again fires the watcher with
						// an empty text, so delete, back or clear moves focus to the previous
						// field.
						if (editText.getText() == null 
								|| editText.getText().length() == 0) {
							editText.setText(null);
						}
						break;
				}
				
	            // Returning false lets the field and the activity still handle the key as usual.
	            return false;  
	        }

		}
		
		for (EditText et : ets) {
			et.addTextChangedListener(new CodeWatcher(et));
			et.setOnKeyListener(new CodeOnKeyListener(et)); 
		}
		
		finishBtn = (Button) findViewById(R.id.finishBtn);
		finishBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				StringBuffer sb = new StringBuffer();
				for (EditText et : ets) {
					if (et.getText() != null 
							|| et.getText().length() > 0) {
						sb.append(et.getText());
					}
				}

				// Only a joined code of exactly five characters goes on; any other length makes
				// the click do nothing.
				if (sb.length() == 5) {
					// Stored in the field because the wifi dialog's OK listener reads it later,
					// after this click has returned.
					receiveCode =  sb.toString();
					
					if (MainUtil.isNetworkEnable(ReceiveCodeInputActivity.this)) {
						if (MainUtil.isWifiConnected(ReceiveCodeInputActivity.this)) {
							toDownloadFiles(sb.toString());
						} else {
							dialog.show();
						}
						
					} else {
						Toast toast = Toast.makeText(ReceiveCodeInputActivity.this, R.string.not_net_tag, Toast.LENGTH_LONG);
		        		toast.setGravity(Gravity.CENTER, 0, 0);
		        		toast.show();
					}
				}
			}
		});
	}
	/**
	 * Both are set in onCreate or on the finish click, and are read later by the dialog callback.
	 */
	AlertDialog dialog;
	String receiveCode;
	
	private void toDownloadFiles(String receiveCode) {
		// The spinner stays visible until handleResult runs for this response.
		nbc.setIndeterminateProgressBarHidden(false);

		MainUtil.loadFinishedTask(receiveCode, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int resultCode, JSONObject response) {
				MainUtil.log(response.toString());
				// Only status 200 is parsed; any other status is reported as a failed code.
				if (resultCode == 200) {
					try {
						CubicDriveTask task = new CubicDriveTask();
						
						// The total size sits under the key "volumn", and each entry of "files"
						// gives one URL to download.
						long contentLength = response.getLong("volumn");
						JSONArray js = response.getJSONArray("files");
			            for (int i = 0; i < js.length(); i++) {
				          String url =  js.getJSONObject(i).getString("url");
				          MainUtil.log(url);
				          task.filesToDownload.add(url);
			            }
			            // A response with no file URLs counts as a wrong code.
			            if (task.filesToDownload.size() > 0) {
			            	// Resets the button and spinner before the progress screen opens.
			            	handleResult(true);
			            	task.totalContentLength = contentLength;
			            	task.state = CubicDriveTask.CubicDriveTaskState.STATE_DOWNLOADING;
			            	
			            	Intent intent = new Intent(ReceiveCodeInputActivity.this, 
			            			DownloadProgressActivity.class);
			            	intent.putExtra(DownloadProgressActivity.EXTRA_TASK, task);
							startActivity(intent);
			            } else {
			            	handleResult(false);
			            }
					} catch (JSONException e) {
						e.printStackTrace();
						handleResult(false);
					}
				} else {
					handleResult(false);
				}
			}
		});
	}
	
	/**
	 * Both outcomes reset the finish button text and hide the spinner; only failure also shows an
	 * error toast near the top of the screen.
	 */
	private void handleResult(boolean success) {
		if (!success) {
			Toast toast = Toast.makeText(this, R.string.receive_code_error, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 180);
            toast.show();
		}
		finishBtn.setText(R.string.ok);
		nbc.setIndeterminateProgressBarHidden(true);
	}
}
