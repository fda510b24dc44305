/*
 * Builds one HTTP request with an optional multipart/form-data body, sends it on the calling
 * thread, and reads the whole response into memory. Callers queue text fields with addParameter
 * and file parts with addEntity, then call sendRequest, which writes text parts before entity
 * parts and frames each part with a fresh random boundary. While it runs, it updates plain byte
 * counters that handleProgress turns into percentages, so a subclass can poll them from another
 * thread. The single RequestResult is reused across calls, and finish resets counters, queues and
 * the connection so the object can be reused.
 */
package com.miravex.cubicdrive.utils;

import android.graphics.Bitmap;
import android.net.UrlQuerySanitizer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdvancedHttpURLConnection {
	private HttpURLConnection connection;
	/**
	 * Created on the first addParameter call, so null means nothing was queued; duplicate names
	 * are kept, and each becomes its own part.
	 */
	private ArrayList<UrlQuerySanitizer.ParameterValuePair> parameters;
	/**
	 * Each element is a one-entry map from form field name to entity, which keeps insertion order
	 * and allows repeated field names; sendRequest reads the only key and value of each map.
	 */
	public ArrayList<Map<String, HttpEntity>> httpEntities;
	private String charset = "UTF-8";
	/**
	 * When true and entities are queued, the body is streamed in chunks of bufferLength bytes
	 * instead of being sent with a fixed length.
	 */
	private boolean isStreamingChunked = true;
	/**
	 * Used as the streaming chunk length and as the size of the copy buffers for both upload and
	 * download.
	 */
	private int bufferLength = 104857;

	private DataOutputStream outputStream;

	protected InputStream responseInputStream;

	private RequestResult result = new RequestResult();

	/**
	 * Zero-based index of the entity being written; it equals the entity count once every entity
	 * has been written.
	 */
	private int currentUpLoadingEntityIndex;
	/** the byte size need to be uploaded */
	private long contentLengthToUpload;
	/** the byte size has been uploaded */
	private long uploadedContentLength;
	/** the byte size need to be downloaded */
	private long contentLengthToDownload;
	/** the byte size has been downloaded */
	private long downloadedContentLength;
	/** upload progress */
	protected int uploadProgress;
	/** download progress */
	protected int downloadProgress;
	private byte[] downloadData;

	protected boolean isConnected;
	
	/**
	 * state becomes STATE_UPLOADING just before the text parameters are written and
	 * STATE_DOWNLOADING before the response is read; with no parameters it keeps its earlier value
	 * while entities upload.
	 */
	protected static int STATE_UPLOADING=1;
	protected static int STATE_DOWNLOADING=2;
	protected int state;

	protected AdvancedHttpURLConnection() {
	}

	/**
	 * Queues one text field and returns this for chaining; a null value is accepted here but is
	 * skipped when the body is written.
	 */
	public AdvancedHttpURLConnection addParameter(String parameter,String value) {
		if(parameters==null){
			parameters=new ArrayList<UrlQuerySanitizer.ParameterValuePair>();
		}
		UrlQuerySanitizer.ParameterValuePair pair=(new UrlQuerySanitizer()).new ParameterValuePair(parameter, value);
		parameters.add(pair);
		return this;
	}

	/**
	 * Queues one file part under key and returns this; the entity's declared length goes into the
	 * upload total, and its toString() becomes the part's filename.
	 */
	public AdvancedHttpURLConnection addEntity(String key ,HttpEntity entity) {
		if (httpEntities == null) {
			httpEntities = new ArrayList<Map<String, HttpEntity>>();
		}
		Map<String, HttpEntity> entityMap = new HashMap<String, HttpEntity>();
		entityMap.put(key, entity);
		httpEntities.add(entityMap);
		return this;
	}

	/**
	 * Percentages are computed as float ratios and clamped to 0..100, e.g. 300 of 1200 bytes gives
	 * 25. With a zero total, 0/0 is NaN and casts to 0, while n/0 is Infinity and clamps to 100; a
	 * download total of -1 gives a negative ratio that clamps to 0.
	 */
	public void handleProgress() {
		uploadProgress = (int) (((float)uploadedContentLength / getContentLengthToUpload()) * 100);
		if (uploadProgress > 100) {
			uploadProgress = 100;
		}
		if (uploadProgress < 0) {
			uploadProgress = 0;
		}
		downloadProgress = (int) (((float)downloadedContentLength / getContentLengthToDownload()) * 100);
		if (downloadProgress > 100) {
			downloadProgress = 100;
		}
		if (downloadProgress < 0) {
			downloadProgress = 0;
		}
	}

	/**
	 * Any exception is caught and stored in the result instead of being thrown, and the same
	 * RequestResult instance is returned every time, so a later call overwrites the fields of an
	 * earlier one.
	 */
	public RequestResult sendRequest(String requestMethod,String urlString) {
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--", LINE_END = "\r\n";
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			MainUtil.log("-------------connection is opened");
			connection.setConnectTimeout(60 * 1000);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			MainUtil.log("-------------setRequestMethod : "+requestMethod);
			connection.setRequestMethod(requestMethod);
			connection.setRequestProperty("connection", "keep-alive");
			connection.setRequestProperty("Charsert", charset);
			// a multipart body is only written when there is something to send
			if ((parameters != null && parameters.size() > 0)
					|| (httpEntities != null && httpEntities.size() > 0)) {
				// Output has to be enabled before connect(), or getOutputStream() cannot be used.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + BOUNDARY);
				if (httpEntities != null && httpEntities.size() > 0) {
					if (isStreamingChunked) {
						connection.setChunkedStreamingMode(bufferLength);
					}
					// The total is the sum of the entities' declared lengths only, without text
					// parts or boundary lines, so it can be compared with uploadedContentLength,
					// which also counts only entity content bytes.
					int contentLengthToUpload = 0;
					for (Map<String, HttpEntity> entryMap : httpEntities) {
						contentLengthToUpload += ((HttpEntity) entryMap
								.values().toArray()[0]).getContentLength();
					}
					this.contentLengthToUpload = contentLengthToUpload;
					handleProgress();
				}

				MainUtil.log("-------------RequestProperties:"
						+ connection.getRequestProperties());

				connection.connect();
				isConnected = true;
				MainUtil.log("-------------has connected");

				outputStream = new DataOutputStream(connection.getOutputStream());
				StringBuilder sb = new StringBuilder();
				// Text parts are all built into one string and written in a single call; pairs
				// with a null value produce no part.
				if (parameters!=null) {
					MainUtil.log("-------------|<" + parameters.size()
							+ ">parameters|-----------");
					for (UrlQuerySanitizer.ParameterValuePair pair : parameters) {
						String value=pair.mValue;
						if (value!=null) {
							sb.append(PREFIX);
							sb.append(BOUNDARY);
							sb.append(LINE_END);
							sb.append("Content-Disposition: form-data; name=\""
									+ pair.mParameter + "\"" + LINE_END);
							sb.append("Content-Type: text/plain; charset="
									+ charset + LINE_END);
							sb.append(LINE_END);
							sb.append(value);
							sb.append(LINE_END);
						}
					}
					MainUtil.log(sb.toString());
					byte[] data = sb.toString().getBytes(charset);
					state=STATE_UPLOADING;
					outputStream.write(data);
					outputStream.flush();
					MainUtil.log("-------------|parameters finish|-----------");
				}
				
				currentUpLoadingEntityIndex = 0;
				if (httpEntities != null) {
					MainUtil.log("-------------<" + httpEntities.size()
							+ ">httpEntities-----------");
					for (Map<String, HttpEntity> entryMap : httpEntities) {
						HttpEntity entity = (HttpEntity) entryMap.values()
								.toArray()[0];
						// The entity's toString() is what appears as the filename in the part
						// header.
						String fileName=entity.toString();
						sb = new StringBuilder();
						sb.append(PREFIX);
						sb.append(BOUNDARY);
						sb.append(LINE_END);
						sb.append("Content-Disposition: form-data; name=\""
								+ entryMap.keySet().toArray()[0] + "\"; filename=\""
								+ fileName + "\"" + LINE_END);
						sb.append(entity.getContentType() + LINE_END);
						sb.append(LINE_END);

						MainUtil.log("-------------Entity<"
								+ currentUpLoadingEntityIndex + "/"
								+ httpEntities.size() + ">\n" + sb);

						byte[] data = sb.toString().getBytes(charset);
						outputStream.write(data);
						outputStream.flush();

						// An entity with no content stream gets only its header, with no trailing
						// line break, yet the index still advances.
						final InputStream is = entity.getContent();
						if (is != null) {
							int len;
							byte[] buffer = new byte[bufferLength];
							try {
								while ((len = is.read(buffer)) != -1) {
									outputStream.write(buffer, 0, len);
									// Counted per chunk as it is written, so a thread polling
									// handleProgress sees upload progress rise during the loop.
									uploadedContentLength += len;
								}
							} finally {
								is.close();
							}
							outputStream.flush();
							data = LINE_END.getBytes();
							outputStream.write(data);
							outputStream.flush();
						}
						currentUpLoadingEntityIndex += 1;
					}
					MainUtil.log("-------------|httpEntities finish|-----------");
				}

				// The closing delimiter is the boundary with a trailing "--", which ends the
				// multipart body.
				byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
				outputStream.write(end_data);
				outputStream.flush();

				outputStream.close();
				outputStream = null;

				handleProgress();
				MainUtil.log("上传结束 ：index=" + currentUpLoadingEntityIndex+" progress="+uploadProgress+"%   "+getUploadedByteSize()+"/"+contentLengthToUpload);
			}

			// 得到响应码
			int rCode = connection.getResponseCode();
			// 2xx responses are read from the normal stream and every other code from the error
			// stream, which can be null when the server sent no body.
			if (rCode >= 200 && rCode < 300) {
				responseInputStream = connection.getInputStream();
			} else {
				responseInputStream = connection.getErrorStream();
			}
			state=STATE_DOWNLOADING;
			// getContentLength() returns -1 when no length header was sent; the available()
			// fallback only counts bytes readable without blocking, so the total can be lower than
			// the real size, and progress then clamps at 100.
			contentLengthToDownload = connection.getContentLength();
			ByteArrayOutputStream byteArrayOut=new ByteArrayOutputStream();
			if (responseInputStream != null) {
				if (contentLengthToDownload == -1) {
					contentLengthToDownload = responseInputStream.available();
				}
				int len;
				byte[] bufferArray = new byte[bufferLength];
				// The full body is buffered in memory, and downloadedContentLength grows after
				// each read so polling can report it.
				while ((len = responseInputStream.read(bufferArray)) != -1) {
					byteArrayOut.write(bufferArray, 0, len);
					downloadedContentLength += len;
				}
				downloadData=byteArrayOut.toByteArray();
				result.byteArray=downloadData;
				byteArrayOut.close();
				handleProgress();
			}
			MainUtil.log("下载结束 ：progress="+downloadProgress+"%   "+downloadedContentLength+"/"+contentLengthToDownload);

			result.resultCode=rCode;
			MainUtil.log("-------------ResultCode<" + rCode + ">--------------\n"
					+ new String(downloadData));
			MainUtil.log("-----------------------------------------------------");
		} catch (Exception e) {
			result.exception=e;
			MainUtil.log("-------------Exception-----------: " + e);
			e.printStackTrace();
		} finally {
			// outputStream is still non-null here only when writing stopped before the normal
			// close, so progress is refreshed to reflect the partial upload.
			if (outputStream != null) {
				handleProgress();
				try {
					outputStream.close();
				} catch (IOException e) {
				}
				outputStream = null;
			}

			if (responseInputStream != null) {
				try {
					responseInputStream.close();
				} catch (IOException e) {
				}
				responseInputStream = null;
			}
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			isConnected = false;
		}
		return result;
	}
	

	public long getUploadedByteSize() {
		return uploadedContentLength;
	}

	public long getDownloadedByteSize() {
		return downloadedContentLength;
	}

	public int getCurrentUpLoadingEntityIndex() {
		return currentUpLoadingEntityIndex;
	}

	public long getContentLengthToUpload() {
		return contentLengthToUpload;
	}

	public long getContentLengthToDownload() {
		return contentLengthToDownload;
	}

	/**
	 * sendRequest writes only exception, resultCode and byteArray; the fields are package-private,
	 * for readers in this package.
	 */
	public static class RequestResult {
		Exception exception;
		int resultCode;
		JSONObject jsonObj;
		JSONArray jsonArray;
		byte[] byteArray;
		String text;
		Bitmap bitmap;
	}

	/**
	 * Behaves like finish here; a subclass overrides it to stop its own background work as well.
	 */
	public void cancel() {
		finish();
	}

	/**
	 * Resets counters, queues and the stored exception and disconnects; resultCode and byteArray
	 * in result keep their last values.
	 */
	protected void finish() {
		currentUpLoadingEntityIndex = 0;
		contentLengthToUpload = 0;
		uploadedContentLength = 0;
		contentLengthToDownload = 0;
		downloadedContentLength = 0;
		uploadProgress=0;
		downloadProgress=0;
		if (parameters != null) {
			parameters.clear();
		}
		if (httpEntities != null) {
			httpEntities.clear();
		}
		result.exception = null;
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		isConnected = false;
	}

	public boolean isStreamingChunked() {
		return isStreamingChunked;
	}

	public void setStreamingChunked(boolean isStreamingChunked) {
		this.isStreamingChunked = isStreamingChunked;
	}
}
