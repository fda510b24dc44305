package com.miravex.cubicdrive.utils.timer;

import android.os.AsyncTask;

public abstract class WTimer{
	private WAsyncTimerTask task;

	public WTimer schedule(Long timeInterval, Long timeLimit, Long delay){
		task = new WAsyncTimerTask(timeInterval, timeLimit, delay){
			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
			 */
			@Override
			protected void onProgressUpdate(Long... values) {
				// Passes the task's totalTimeLength field, not the published progress values.
				WTimer.this.onTimeGoesBy(totalTimeLength);
			}

		};
		// The task never ends by itself: on the serial executor it would hold back every later AsyncTask.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return this;
	}

	public boolean cancel(){
		// Throws NullPointerException if schedule was never called.
		boolean result = task.cancel(true);
		if(result){
			task = null;
		}else{
			// When cancel fails, the task stays referenced and its limit drops to 0.
			task.setTimeLimit(0L);
		}
		return result;
	}

	/**
	 * 시간이 경과할때마다 call back 함수
	 * @param totalTimeLength : 잘못된 명명이긴 한데.. totalTimeLength 값. 
	 */
	protected abstract void onTimeGoesBy(long totalTimeLength);
}
