/*
 * Wraps a shared top bar in an activity's layout: the constructor looks up its views once,
 * setupView fills the title and optional side buttons, and setIndeterminateProgressBarHidden later
 * swaps the right button with a busy spinner, but only if setupView showed that button.
 */
package com.miravex.cubicdrive.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miravex.cubicdrive.R;

public class NavigationBarController {

	View navigationBar;
	Button leftBtn, rightBtn;
	TextView titleTV;
	TextView leftLine, rightLine;

	/**
	 * Set by setupView only when a right text is given; otherwise the spinner toggle never touches
	 * the right button or its line.
	 */
	boolean rightShow;

	ProgressBar indeterminatePb;

	private NavigationBarController() {
	};

	public Button getRightBtn() {
		return rightBtn;
	}

	public Button getLeftBtn() {
		return leftBtn;
	}

	public TextView getTitleTV() {
		return titleTV;
	}

	public NavigationBarController(final Activity activity) {
		navigationBar = activity.findViewById(R.id.navigation_bar);
		leftBtn = (Button) activity.findViewById(R.id.navi_left_button);
		rightBtn = (Button) activity.findViewById(R.id.navi_right_button);
		titleTV = (TextView) activity.findViewById(R.id.navi_title_textview);
		leftLine = (TextView) activity.findViewById(R.id.navi_left_line);
		rightLine = (TextView) activity.findViewById(R.id.navi_right_line);
		indeterminatePb = (ProgressBar) activity.findViewById(R.id.navi_indeterminate_progressbar);
	}

	public void setHidden(boolean hidden) {
		// GONE also gives up the bar's space in the layout, so content below moves up instead of
		// leaving a blank strip.
		navigationBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	public void setIndeterminateProgressBarHidden(boolean hidden) {
		indeterminatePb.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		// Spinner and right button share one slot: showing the spinner hides the button and its
		// line, and hiding the spinner brings them back.
		if (rightShow) {
			rightBtn.setVisibility(hidden ? View.VISIBLE : View.INVISIBLE);
			rightLine.setVisibility(hidden ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void setupView(String title, String leftBtnText,
			String rightBtnText) {
		titleTV.setText(title);
		// A null text leaves that button and its line at whatever visibility the layout gave them.
		if (leftBtnText != null) {
			leftBtn.setText(leftBtnText);
			leftBtn.setVisibility(View.VISIBLE);
			leftLine.setVisibility(View.VISIBLE);
		}
		if (rightBtnText != null) {
			rightBtn.setText(rightBtnText);
			rightBtn.setVisibility(View.VISIBLE);
			rightLine.setVisibility(View.VISIBLE);
			rightShow = true;
		}
	}

}
