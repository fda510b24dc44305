package com.miravex.cubicdrive.utils.timer;

import android.os.AsyncTask;

/**
 * After delay ms, publishes progress every timeInterval ms until timeLimit (null: none) is
 * reached or the task is cancelled. totalTimeLength is the time gone by since the delay ended.
 */
public class WAsyncTimerTask extends AsyncTask<Void, Long, Void> {
	private Long timeInterval;
	private volatile Long timeLimit;
	private Long delay;
	protected volatile long totalTimeLength;

	public WAsyncTimerTask(Long timeInterval, Long timeLimit, Long delay) {
		this.timeInterval = timeInterval;
		this.timeLimit = timeLimit;
		this.delay = delay;
	}

	public void setTimeLimit(Long timeLimit) {
		this.timeLimit = timeLimit;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Thread.sleep(delay);
			long start = System.currentTimeMillis();
			while (!isCancelled() && (timeLimit == null || totalTimeLength < timeLimit)) {
				Thread.sleep(timeInterval);
				totalTimeLength = System.currentTimeMillis() - start;
				publishProgress(totalTimeLength);
			}
		} catch (InterruptedException e) {
		}
		return null;
	}
}
