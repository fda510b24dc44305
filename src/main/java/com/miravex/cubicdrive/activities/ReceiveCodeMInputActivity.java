/*
 * Reads a five-digit receive code through an on-screen number pad and five display buttons, then
 * fetches the finished task and opens the download progress screen. The digits are kept in
 * inputCodes and the selected box in currentInputBtnIndex, apart from the views. This lets
 * initViews rebuild the whole layout on a configuration change and restore both. A number key
 * writes into the selected box and moves the selection forward. Delete clears the nearest filled
 * box at or before the selection. The finish button joins the box texts and follows the same
 * network, wifi and download path as the text-field version.
 */
package com.miravex.cubicdrive.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.miravex.cubicdrive.BaseActivity;
import com.miravex.cubicdrive.R;
import com.miravex.cubicdrive.beans.CubicDriveTask;
import com.miravex.cubicdrive.utils.MainUtil;
import com.miravex.cubicdrive.utils.NavigationBarController;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveCodeMInputActivity extends BaseActivity {
	
	NavigationBarController nbc;
	Button input_btn1, input_btn2, input_btn3, input_btn4, input_btn5,
		btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn_empty,
		btn_del;
	
	Button finishBtn;
	
	Button currentInputBtn;
	
	/**
	 * Always kept equal to the current box's position by setCurrentInputBtn, so a rebuilt layout
	 * can pick the box at the same place.
	 */
	int currentInputBtnIndex;
	
	ArrayList<Button> inputBtns = new ArrayList<Button>();
	
	/**
	 * One slot per display box in the same order as inputBtns; a slot stays null until a digit or
	 * delete writes to it.
	 */
	String[] inputCodes = new String[5];
	
	View.OnClickListener onNumClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Button btn = (Button) v;
			// The key's own label is the digit that is written into the box.
			String code = (String) btn.getText();
			currentInputBtn.setText(code);
			saveInputCode(code);
			
			// Selection moves one box on: with box 2 (index 1) selected, index becomes 2; from the
			// last box the index 5 is clamped to 4, so further digits overwrite the last box.
			currentInputBtnIndex = inputBtns.indexOf(currentInputBtn) + 1;
			
			if (currentInputBtnIndex > inputBtns.size() - 1) {
				currentInputBtnIndex = inputBtns.size() - 1;
			}
			
			setCurrentInputBtn(inputBtns.get(currentInputBtnIndex));
		}
	};
	
	void saveInputCode(String code) {
		// The slot is chosen by the current box's position, so this must run before the selection
		// moves.
		inputCodes[inputBtns.indexOf(currentInputBtn)] = code;
	}
	
	private void initViews() {
		
		setContentView(R.layout.activity_receive_code_m_input);
		
		nbc = new NavigationBarController(this);
		nbc.setupView(getString(R.string.receive_image), null, null);
		
		input_btn1 = (Button) findViewById(R.id.minput_btn1);
		input_btn2 = (Button) findViewById(R.id.minput_btn2);
		input_btn3 = (Button) findViewById(R.id.minput_btn3);
		input_btn4 = (Button) findViewById(R.id.minput_btn4);
		input_btn5 = (Button) findViewById(R.id.minput_btn5);
		
		// initViews runs again on every configuration change, so the old views are dropped before
		// the new ones are added.
		inputBtns.clear();
		inputBtns.add(input_btn1);
		inputBtns.add(input_btn2);
		inputBtns.add(input_btn3);
		inputBtns.add(input_btn4);
		inputBtns.add(input_btn5);
		
		for (final Button btn : inputBtns) {
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setCurrentInputBtn(btn);
				}
			});
		}
		
		btn1 = (Button) findViewById(R.id.keyboard_btn1);
		btn2 = (Button) findViewById(R.id.keyboard_btn2);
		btn3 = (Button) findViewById(R.id.keyboard_btn3);
		btn4 = (Button) findViewById(R.id.keyboard_btn4);
		btn5 = (Button) findViewById(R.id.keyboard_btn5);
		btn6 = (Button) findViewById(R.id.keyboard_btn6);
		btn7 = (Button) findViewById(R.id.keyboard_btn7);
		btn8 = (Button) findViewById(R.id.keyboard_btn8);
		btn9 = (Button) findViewById(R.id.keyboard_btn9);
		btn0 = (Button) findViewById(R.id.keyboard_btn0);
		btn_empty = (Button) findViewById(R.id.keyboard_btn_empty);
		btn_del = (Button) findViewById(R.id.keyboard_btn_del);
		
		btn_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With boxes "1", "2", "" and index 2 selected, the search finds index 1, clears
				// it and selects it. saveInputCode then blanks inputCodes[1], because it runs
				// after the selection has moved.
				currentInputBtnIndex = inputBtns.indexOf(currentInputBtn);
				Button btn = getCurrentDeletableInputBtn(currentInputBtnIndex);
				btn.setText("");
				setCurrentInputBtn(btn);
				currentInputBtnIndex = inputBtns.indexOf(currentInputBtn);
				
				saveInputCode("");
			}
		});
		
		btn1.setOnClickListener(onNumClickListener);
		btn2.setOnClickListener(onNumClickListener);
		btn3.setOnClickListener(onNumClickListener);
		btn4.setOnClickListener(onNumClickListener);
		btn5.setOnClickListener(onNumClickListener);
		btn6.setOnClickListener(onNumClickListener);
		btn7.setOnClickListener(onNumClickListener);
		btn8.setOnClickListener(onNumClickListener);
		btn9.setOnClickListener(onNumClickListener);
		btn0.setOnClickListener(onNumClickListener);
		
		// On the first build box 1 is selected; on a rebuild the old view is stale, so the stored
		// index picks the new view at the same position.
		if (currentInputBtn == null) {
			currentInputBtn = input_btn1;
		} else {
			currentInputBtn = inputBtns.get(currentInputBtnIndex);
		}
		setCurrentInputBtn(currentInputBtn);
		
		// Restore the digits entered before the views were rebuilt.
		for (int i = 0; i < inputCodes.length; i ++) {
			inputBtns.get(i).setText(inputCodes[i]);
		}
		
		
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
		
		finishBtn = (Button) findViewById(R.id.finishBtn);
		finishBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				StringBuffer sb = new StringBuffer();
				for (Button btn : inputBtns) {
					if (btn.getText() != null 
							|| btn.getText().length() > 0) {
						sb.append(btn.getText());
					}
				}

				// Only exactly five characters go on; a shorter code makes the click do nothing.
				if (sb.length() == 5) {
					// Saved for the wifi dialog's OK listener, which runs after this click.
					receiveCode =  sb.toString();
					
					if (MainUtil.isNetworkEnable(ReceiveCodeMInputActivity.this)) {
						if (MainUtil.isWifiConnected(ReceiveCodeMInputActivity.this)) {
							toDownloadFiles(sb.toString());
						} else {
							dialog.show();
						}
						
					} else {
						Toast toast = Toast.makeText(ReceiveCodeMInputActivity.this, R.string.not_net_tag, Toast.LENGTH_SHORT);
		        		toast.setGravity(Gravity.CENTER, 0, 0);
		        		toast.show();
					}
				}
			}
		});
	}
	
	// Walks back from the given index to the nearest button that holds a digit.
	private Button getCurrentDeletableInputBtn(int currentIndex) {
		
		// The recursion moves one index down on each call; past index 0 it stops on the first box,
		// so delete on an all-empty row selects box 1.
		if (currentIndex >= 0) {
			Button btn = inputBtns.get(currentIndex);
			
			if (btn.getText() != null 
					&& btn.getText().length() > 0) {
				
				return btn;
				
			} else {
				return getCurrentDeletableInputBtn(currentIndex - 1);
			}
		} else {
			return inputBtns.get(0);
		}
	}
	
	private void setCurrentInputBtn(Button current) {
		currentInputBtn = current;
		// Kept with the box, so a rebuild selects the same one.
		currentInputBtnIndex = inputBtns.indexOf(current);
		for (Button btn : inputBtns){
			// Marks only the current box as selected and clears the flag on all the others.
			btn.setSelected(btn == currentInputBtn);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // The views are rebuilt in place, and the digits and selection survive because they live
	    // in fields, not in the views.
	    initViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	AlertDialog dialog;
	String receiveCode;
	
	private void toDownloadFiles(String receiveCode) {
		// The spinner stays visible until handleResult runs for this response.
		nbc.setIndeterminateProgressBarHidden(false);

		MainUtil.loadFinishedTask(receiveCode, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int resultCode, JSONObject response) {
				MainUtil.log(response.toString());
				// Only status 200 is parsed. The size comes from "volumn", the URLs from "files",
				// and a list with no URLs counts as a wrong code.
				if (resultCode == 200) {
					try {
						
						CubicDriveTask task = new CubicDriveTask();
						
						long contentLength = response.getLong("volumn");
						JSONArray js = response.getJSONArray("files");
			            for (int i = 0; i < js.length(); i++) {
				          String url =  js.getJSONObject(i).getString("url");
				          MainUtil.log(url);
				          task.filesToDownload.add(url);
			            }
			            if (task.filesToDownload.size() > 0) {
			            	// Resets the button and spinner before the progress screen opens.
			            	handleResult(true);
			            	task.totalContentLength = contentLength;
			            	task.state = CubicDriveTask.CubicDriveTaskState.STATE_DOWNLOADING;
			            	
			            	Intent intent = new Intent(ReceiveCodeMInputActivity.this, 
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
	 * Both outcomes reset the finish button and hide the spinner; only failure shows a short error
	 * toast in the centre of the screen.
	 */
	private void handleResult(boolean success) {
		if (!success) {
			Toast toast = Toast.makeText(this, R.string.receive_code_error, Toast.LENGTH_SHORT);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
		}
		finishBtn.setText(R.string.ok);
		nbc.setIndeterminateProgressBarHidden(true);
	}
}
