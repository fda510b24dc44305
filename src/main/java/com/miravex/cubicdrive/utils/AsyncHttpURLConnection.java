/*
 * Runs the inherited sendRequest on an AsyncTask background thread and reports the outcome on the
 * UI thread through a RequestHandler, whose subtype decides the delivery: a parsed JSON object,
 * raw bytes, or just the status code. While a request handler is set, a WTimer repeatedly calls
 * updateProgress, which refreshes the percentages and pushes them to the optional upload and
 * download progress handlers. When the task ends, a final progress update is sent, the timer
 * stops, the handler is notified, and finish resets the inherited state.
 */
package com.miravex.cubicdrive.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.miravex.cubicdrive.utils.timer.WTimer;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpURLConnection extends AdvancedHttpURLConnection {
	private RequestHandler handler;
	private ProgressHandler uploadProgressHandler;
	private ProgressHandler downloadProgressHandler;
	private WTimer timer;
	private AsyncTask<String, Void, RequestResult> task;

	public AsyncHttpURLConnection() {
	}

	public AsyncHttpURLConnection(RequestHandler handler) {
		setHandler(handler);
	}

	/**
	 * Upload callbacks receive the entity index and entity count; download callbacks get 0 and 0
	 * there because the response has no entities.
	 */
	private void updateProgress() {
		super.handleProgress();
		if (getUploadProgressHandler() != null) {
			getUploadProgressHandler().onProgressing(
					getCurrentUpLoadingEntityIndex(), httpEntities == null ? 0 : httpEntities.size(),
					uploadProgress, getUploadedByteSize(),
					getContentLengthToUpload());
		}
		if (getDownloadProgressHandler() != null) {
			getDownloadProgressHandler().onProgressing(0, 0,
					downloadProgress, getDownloadedByteSize(),
					getContentLengthToDownload());
		}
	}

	public void get(String urlString) {
		asyncRequest("GET", urlString);
	}

	public void post(String urlString) {
		asyncRequest("POST", urlString);
	}

	/**
	 * The timer exists only when a request handler is set, so progress handlers without one
	 * receive only the final update from onPostExecute.
	 */
	private void asyncRequest(final String requestMethod, final String urlString) {
		if (getHandler() != null) {
			timer = new WTimer() {
				protected void onTimeGoesBy(long totalTimeLength) {
					updateProgress();
				};
			};
			timer.schedule(500L, null, 0L);
		}
		task = new AsyncTask<String, Void, RequestResult>() {

			@Override
			protected RequestResult doInBackground(String... params) {
				return sendRequest(requestMethod,urlString);
			}

			// Progress is pushed before the timer stops and before finish zeroes the counters, so
			// the last callback still carries the real byte totals.
			protected void onPostExecute(RequestResult result) {
				super.onPostExecute(result);
				updateProgress();
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (getHandler() != null) {
					if (result.exception != null) {
						MainUtil.log("Failed:" + result.exception);
						getHandler().onFail(result.exception);
					} else {
						handleSuccessResult(result);
					}
				}
				// finish runs even when no handler is set, leaving the object ready for another
				// request.
				finish();
			};
		}.execute("");

	}

	/**
	 * Picks the callback from the handler's runtime type, checked in the order JSON, bitmap, byte
	 * array, plain. Success here only means no exception was stored, whatever the status code, so
	 * a 404 with a JSON body still reaches onSuccess.
	 */
	private void handleSuccessResult(RequestResult result) {
		if (JsonObjRequestHandler.class.isInstance(getHandler())) {
			try {
				JSONObject obj = new JSONObject(new String(result.byteArray));
				((JsonObjRequestHandler) getHandler()).onSuccess(
						result.resultCode, obj);
			} catch (JSONException e) {
				getHandler().onFail(e);
			}
		} else if (BitmapRequestHandler.class.isInstance(getHandler())) {
			((BitmapRequestHandler) getHandler()).onSuccess(result.resultCode,result.byteArray,
					null);
		} else if (ByteArrayRequestHandler.class.isInstance(getHandler())) {
			// A missing body is reported as a FileNotFoundException through onFail, not as a
			// success with null.
			if(result.byteArray != null){
				((ByteArrayRequestHandler) getHandler()).onSuccess(
						result.resultCode, result.byteArray);				
			}else{
				getHandler().onFail(new FileNotFoundException());
			}
		} else {
			getHandler().onSuccess(result.resultCode);
		}
	}

	public RequestHandler getHandler() {
		return handler;
	}

	public void setHandler(RequestHandler handler) {
		this.handler = handler;
	}

	public interface ProgressHandler {
		public void onProgressing(int currentUploadingEntityIndex, int maxUploadEntityCount,
				int progress,long currentUploadByteCount, long totalUploadBytesCount);
	}

	public interface RequestHandler {
		public void onSuccess(int resultCode);

		public void onFail(Exception e);
	}

	/**
	 * The one-argument onSuccess is empty because handleSuccessResult calls the richer overload
	 * for this type; the Bitmap it passes is always null.
	 */
	public static abstract class BitmapRequestHandler implements RequestHandler {
		@Override
		public void onSuccess(int resultCode) {
		}

		public abstract void onSuccess(int resultCode,byte[] resultByteArray, Bitmap bitmap);

	}

	public static abstract class JsonObjRequestHandler implements RequestHandler {
		@Override
		public void onSuccess(int resultCode) {
		}

		public abstract void onSuccess(int resultCode,JSONObject resultJsonObj);
	}

	/**
	 * Unlike the other two, this keeps onSuccess(int) abstract, so subclasses must implement both
	 * overloads.
	 */
	public static abstract class ByteArrayRequestHandler implements RequestHandler {
		public abstract void onSuccess(int resultCode, byte[] resultByteArray);
	}

	public ProgressHandler getUploadProgressHandler() {
		return uploadProgressHandler;
	}

	public void setUploadProgressHandler(
			ProgressHandler uploadProgressHandler) {
		this.uploadProgressHandler = uploadProgressHandler;
	}

	public ProgressHandler getDownloadProgressHandler() {
		return downloadProgressHandler;
	}

	public void setDownloadProgressHandler(
			ProgressHandler downloadProgressHandler) {
		this.downloadProgressHandler = downloadProgressHandler;
	}
	
	/**
	 * Cancels the task with interruption, then resets the inherited state and stops the timer; a
	 * cancelled AsyncTask skips onPostExecute, so no handler callback follows.
	 */
	public void cancel(){
		if(task!=null){
			task.cancel(true);
		}
		super.cancel();
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
	}
}
