/*
 * Static helpers for device identity, connectivity checks, counting photos per media-store album,
 * and calls to the sync server's resource endpoints. Most endpoint calls create a fresh
 * AsyncHttpClient and wrap the caller's handler with kept, while saveUploadInfo posts a multipart
 * form through AsyncHttpURLConnection. Every endpoint URL is built from HOST_NAME, which a system
 * property can override. Device registration is recorded in the settings shared preferences, so
 * the request is repeated until one success is stored.
 */
package com.miravex.cubicdrive.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.telephony.TelephonyManager;

import com.miravex.cubicdrive.services.CubicDriveService;
import com.miravex.cubicdrive.setting.SettingActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MainUtil {
	private static final String tag = "mDebug";

	public static void log(String s) {
	}
	
	public static void startService(Context context){
		Intent intent=new Intent(context, CubicDriveService.class);
		context.startService(intent);
	}

	/**
	 * Falls back to the Wi-Fi MAC address when telephony returns no ID; the phone-state permission
	 * is needed for the first lookup.
	 */
	public static String getDeviceId(Context context) {
		String id = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		if (id == null) {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			id = wi.getMacAddress();
		}
		return id;
	}

	/**
	 * True only when an active network exists and is fully connected; a network that is still
	 * connecting counts as false.
	 */
	public static boolean isNetworkEnable(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static boolean isMobileConnected(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}

	/*
	 * 查询所有的设备相册组，采用LinkedHashMap是为了保持结果的顺序
	 */
	public static LinkedHashMap<String, Integer> getPhotoAlbumGroups(
			Context context) {
		// Only the bucket name at column index 0 is read; rows come back ordered by date added, so
		// albums end up in the order of their earliest photo.
		String[] projection = { Media.BUCKET_DISPLAY_NAME, Media.DATA };
		Cursor cursor = context.getContentResolver().query(
				Media.EXTERNAL_CONTENT_URI, projection, null, null,
				Media.DATE_ADDED);

		// Returns null rather than an empty map when the query fails or yields no columns, so
		// callers must handle both null and empty.
		if (cursor == null || cursor.getColumnCount() == 0) {
			return null;
		}

		LinkedHashMap<String, Integer> groups = new LinkedHashMap<String, Integer>();
		while (cursor.moveToNext()) {
			String albumGroupName = cursor.getString(0);
			// Images with no bucket name are left out of every count.
			if (albumGroupName == null) {
				continue;
			}

			// Re-putting an existing key keeps its position in a LinkedHashMap, so rows A, B, A
			// give {A=2, B=1}.
			Integer albumCount = groups.get(albumGroupName);
			if (albumCount == null) {
				groups.put(albumGroupName, 1);
			} else {
				groups.put(albumGroupName, albumCount + 1);
			}

		}
		cursor.close();
		return groups;
	}

	private static final String SPREFS_KEY__IS_DEVICE_REGISTERED = "SPREFS_KEY__IS_DEVICE_REGISTERED";
	/**
	 * The system property "cubicdrive.host" overrides the default; the value must end with a slash
	 * because the paths below are appended directly.
	 */
	private static final String HOST_NAME = System.getProperty("cubicdrive.host", "http://api.cloudsync.example/");
	private static final String URL_REGISTERED_DEVICE = HOST_NAME
			+ "resource/AddDevice.action";
	private static final String URL_TASKS = HOST_NAME
			+ "resource/GetResourceList.action";
	private static final String URL_DOWN_FILES = HOST_NAME
			+ "resource/DownloadFile.action";
	private static final String URL_DELETE_FILES = HOST_NAME
			+ "resource/DeleteResource.action";

	private static boolean isDeviceRegistered(Context context) {
		return context.getSharedPreferences(
				SettingActivity.NAME_SETTING_PREFS, Context.MODE_PRIVATE)
				.getBoolean(SPREFS_KEY__IS_DEVICE_REGISTERED, false);
	}

	/**
	 * The flag is set only in onSuccess, so a failed request is retried on the next call, and
	 * calls made before the first success each send their own request.
	 */
	public static void registerDevice(final Context context) {
		if(!isDeviceRegistered(context)){
			AsyncHttpClient client=new AsyncHttpClient();
			RequestParams params=new RequestParams();
			params.put("deviceid", MainUtil.getDeviceId(context));
			params.put("devicetype", "2");
			client.get(URL_REGISTERED_DEVICE,params, kept(new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String response) {
					MainUtil.log(response);
					context.getSharedPreferences(
							SettingActivity.NAME_SETTING_PREFS, Context.MODE_PRIVATE
							).edit().putBoolean(SPREFS_KEY__IS_DEVICE_REGISTERED, true).commit();

				}
			}));
		}
	}

	/**
	 * The tasks endpoint is queried by device ID alone.
	 */
	public static void loadTasks(Context context,
			JsonHttpResponseHandler handler) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("deviceid", MainUtil.getDeviceId(context));
		client.get(URL_TASKS, params, kept(handler));
	}

	/**
	 * receiveCode is sent as the id parameter.
	 */
	public static void loadFinishedTask(String receiveCode,
			JsonHttpResponseHandler handler) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("id", receiveCode);
		client.get(URL_DOWN_FILES, params, kept(handler));
	}

	public static void deleteTask(Context context, String receiveCode,
			AsyncHttpResponseHandler handler) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("id", receiveCode);
		params.put("deviceid", MainUtil.getDeviceId(context));
		client.get(URL_DELETE_FILES, params, kept(handler));
	}
	
	/**
	 * 简单测试AsyncHttpClient下载图片并获取到二进制数组
	 */
	public static void downloadImage(String urlStr) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		client.get(urlStr, params, new BinaryHttpResponseHandler() {

			@Override
			public void onSuccess(byte[] binaryData) {
				MainUtil.log(binaryData.length+"-------------------------------");
			}
		});

	}

	private static final String URL_CLOUD_SERVERS = HOST_NAME
			+ "resourcev2/GetServiceList.action";

	public static void cloudServerChecking(Context context,
			JsonHttpResponseHandler handler) {
		AsyncHttpClient client = new AsyncHttpClient();
		// No query parameters are sent to this endpoint.
		client.get(URL_CLOUD_SERVERS, null, kept(handler));
	}

	/**
	 * Once a request has ended, android-async-http 1.4.4 reaches its response handler only through
	 * a weak reference, so an anonymous handler may be collected before the main thread delivers
	 * its result, and no callback ever runs. This keeps the handler reachable until its finish
	 * message has been delivered.
	 */
	private static ResponseHandlerInterface kept(final AsyncHttpResponseHandler handler) {
		// The proxy implements only ResponseHandlerInterface and forwards every call to handler by
		// reflection; both the invocation handler and the Runnable posted below hold handler
		// strongly.
		return (ResponseHandlerInterface) Proxy.newProxyInstance(
				MainUtil.class.getClassLoader(),
				new Class<?>[] { ResponseHandlerInterface.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args)
							throws Throwable {
						try {
							return method.invoke(handler, args);
						} catch (InvocationTargetException e) {
							// Unwrapping rethrows the handler's own exception instead of the
							// reflection wrapper, so the caller sees what a direct call would have
							// thrown.
							throw e.getCause();
						} finally {
							// finally also runs when the handler throws. The Runnable posted after
							// sendFinishMessage keeps handler reachable until the main looper runs
							// it, which happens after any message that call already queued there.
							if (method.getName().equals("sendFinishMessage")) {
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										log("delivered: " + handler);
									}
								});
							}
						}
					}
				});
	}

	private static final String URL_SAVE_UPLOAD_INFO = HOST_NAME
			+ "resourcev2/SaveResourceURL.action";

	/**
	 * Posts a multipart form: onetime is "1" when SettingActivity.isDisableWhenReceived is true
	 * and "0" otherwise, followed by the device ID, then one repeated volumn field per volume and
	 * one url field per URL, in list order. Empty lists add no fields, and the two lists are not
	 * paired with each other. Setting a handler also enables the periodic progress timer.
	 */
	public static void saveUploadInfo(Context context,
			ArrayList<String> cloudUrls, ArrayList<String> arrVolumn,
			AsyncHttpURLConnection.RequestHandler handler) {
		AsyncHttpURLConnection client = new AsyncHttpURLConnection();
		client.addParameter("onetime",
				(SettingActivity.isDisableWhenReceived(context) ? "1" : "0"));
		client.addParameter("deviceid", MainUtil.getDeviceId(context));
		for (String volumn : arrVolumn) {
			client.addParameter("volumn", volumn);
		}
		for (String url : cloudUrls) {
			client.addParameter("url", url);
		}
		client.setHandler(handler);
		client.post(URL_SAVE_UPLOAD_INFO);
	}
}
