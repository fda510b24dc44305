/*
 * Robolectric tests of album browsing, photo picking and ImageCache. The nested ContentProvider is
 * registered under MediaStore.AUTHORITY and answers image queries from IMAGES, a static list that
 * is cleared before each test. addImage writes a real JPEG and adds its row to that list. The
 * tests cover grouping, order, counts and thumbnails, then disk flushing, the empty album list,
 * the ten-photo limit, and how sending reacts to the network type.
 */
package com.miravex.cubicdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravex.cubicdrive.activities.AlbumActivity;
import com.miravex.cubicdrive.activities.AlbumGroupActivity;
import com.miravex.cubicdrive.activities.UploadProgressActivity;
import com.miravex.cubicdrive.beans.CubicDriveTask;
import com.miravex.cubicdrive.beans.Photo;
import com.miravex.cubicdrive.beans.PhotoAlbum;
import com.miravex.cubicdrive.utils.MainUtil;
import com.miravex.cubicdrive.utils.image.ImageCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest extends WithStandIn {
	/** bucket, path, id, date added */
	private static final List<Object[]> IMAGES = new ArrayList<Object[]>();
	/**
	 * Every thumbnail that ShadowMediaStore hands out is this one instance, so the tests can
	 * compare by identity.
	 */
	private static final Bitmap THUMBNAIL = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
	private File dir;

	/** The device's media store: the host's part. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			List<String> columns = Arrays.asList(MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED);
			MatrixCursor cursor = new MatrixCursor(projection);
			// Works on a copy so that reversing never reorders IMAGES.
			List<Object[]> rows = new ArrayList<Object[]>(IMAGES);
			if (sortOrder != null && sortOrder.endsWith("DESC")) {
				java.util.Collections.reverse(rows);
			}
			for (Object[] row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row[columns.indexOf(projection[i])];
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void registerMediaStore() {
		// IMAGES is static, so rows would otherwise carry over between tests.
		IMAGES.clear();
		dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
		// Creating it with this authority makes the app's media queries reach it.
		Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
		ShadowMediaStore.setStubBitmapForThumbnails(THUMBNAIL);
	}

	private void addImage(String bucket, String name, long id) throws Exception {
		File file = makeJpeg(dir, name, 200, 150, 0x336699 * (int) id);
		// Date added is id * 1000, so a higher id is always newer.
		IMAGES.add(new Object[] { bucket, file.getPath(), id, id * 1000 });
	}

	@Test
	public void albumsListNewestBucketFirstWithCountsAndThumbnails() throws Exception {
		// Screenshots is added first, yet Camera is expected first, because reversed rows read ids
		// 3, 2, 1 and Camera holds the newest image.
		addImage("Screenshots", "s1.jpg", 1L);
		addImage("Camera", "c1.jpg", 2L);
		addImage("Camera", "c2.jpg", 3L);
		AlbumGroupActivity activity = Robolectric.setupActivity(AlbumGroupActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.album_group_lv);
		// The albums load in the background, so the test waits for the adapter to appear.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The label is the name, three spaces, then the photo count in parentheses.
		assertEquals("Camera   (2)", ((TextView) row.findViewById(R.id.photo_album_name_tv)).getText().toString());
		assertEquals("Screenshots   (1)", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.photo_album_name_tv)).getText().toString());

		final ImageView thumbnail = (ImageView) row.findViewById(R.id.photo_album_thumbnail_iv);
		// Identity with THUMBNAIL shows the image came from the media store thumbnail and not from
		// decoding the file.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() == THUMBNAIL;
			}
		});

		list.performItemClick(row, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
		PhotoAlbum album = intent.getParcelableExtra(AlbumActivity.ALBUM_ACTIVITY_KEY_BUNDLE__ALBUM);
		assertEquals("Camera", album.getName());
		// Inside the album, too, the newest photo (c2, id 3) comes first.
		assertEquals(new File(dir, "c2.jpg").getPath(), album.getPhotos().get(0).getPhotoUrlStr());
		assertEquals(2, album.getPhotos().size());
	}

	@Test
	public void thumbnailsReachTheDiskOnlyWhenFlushedAndOutliveTheMemoryCache() {
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(RuntimeEnvironment.getApplication(), "thumbs");
		// A quarter of max memory leaves ample room for one 96x96 bitmap.
		params.setMemCacheSizePercent(0.25f);
		ImageCache cache = new ImageCache(params);
		cache.addBitmapToCache("/photos/1.jpg", THUMBNAIL);
		assertEquals(THUMBNAIL, cache.getBitmapFromMemCache("/photos/1.jpg"));
		// Same params means the same directory but a separate memory LRU, so before close() it can
		// only see the disk, which is still empty.
		ImageCache next = new ImageCache(params);
		assertNull(next.getBitmapFromDiskCache("/photos/1.jpg"));

		cache.close();
		// Its own memory does not hold the key yet; the disk read on the next line brings it in.
		assertNull(next.getBitmapFromMemCache("/photos/1.jpg"));
		assertNotNull(next.getBitmapFromDiskCache("/photos/1.jpg"));
		assertNotNull("a disk hit is kept in memory", next.getBitmapFromMemCache("/photos/1.jpg"));
		assertNull(next.getBitmapFromDiskCache("/photos/2.jpg"));
	}

	@Test
	public void noImagesShowsTheNoPhotoLabel() throws Exception {
		// First case: the provider is registered but IMAGES is empty, so the cursor has no rows.
		waitForNoPhotoLabel();
		// no media store at all: the query gives no cursor
		ShadowContentResolver.reset();
		waitForNoPhotoLabel();
	}

	private static void waitForNoPhotoLabel() throws Exception {
		// A fresh activity each time, so a label left visible from the first case cannot satisfy
		// the second.
		AlbumGroupActivity activity = Robolectric.setupActivity(AlbumGroupActivity.class);
		final View label = activity.findViewById(R.id.album_group_no_photo_tag_tv);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return label.getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void pickingChecksUpToTenAndSendsTheCheckedPaths() throws Exception {
		// Eleven photos, one more than the limit.
		PhotoAlbum album = new PhotoAlbum("Camera");
		for (long id = 1; id <= 11; id++) {
			album.addPhoto("Camera", new Photo(id, makeJpeg(dir, id + ".jpg", 20, 20, 0x808080).getPath()));
		}
		AlbumActivity activity = startAlbum(album);
		GridView grid = (GridView) activity.findViewById(R.id.album_gridview);
		View send = activity.findViewById(R.id.album_send_btn);
		// The label counts the photos still allowed, starting at 10. Send stays disabled while
		// nothing is checked.
		assertEquals("可选10张照片", label(activity));
		assertFalse(send.isEnabled());

		// A click toggles the photo: the second click on position 0 unchecks it and restores 10.
		grid.performItemClick(null, 0, 0);
		assertEquals("可选9张照片", label(activity));
		assertTrue(send.isEnabled());
		grid.performItemClick(null, 0, 0);
		assertEquals("可选10张照片", label(activity));
		assertFalse(send.isEnabled());

		for (int i = 0; i < 10; i++) {
			grid.performItemClick(null, i, 0);
		}
		assertEquals("可选0张照片", label(activity));
		// The eleventh pick is refused with a toast, and both the label and the photo stay
		// unchanged.
		grid.performItemClick(null, 10, 0);
		assertEquals(activity.getString(R.string.max_count_photo_selecting), ShadowToast.getTextOfLatestToast());
		assertEquals("可选0张照片", label(activity));
		assertFalse(((Photo) grid.getItemAtPosition(10)).isChecked());

		// On Wi-Fi, send goes straight to the upload screen with no dialog.
		setWifiConnected();
		send.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(UploadProgressActivity.class.getName(), intent.getComponent().getClassName());
		CubicDriveTask task = (CubicDriveTask) intent.getSerializableExtra(UploadProgressActivity.EXTRA_TASK);
		assertEquals(10, task.filesToUpload.size());
		// The paths keep grid order, starting at 1.jpg.
		assertEquals(new File(dir, "1.jpg").getPath(), task.filesToUpload.get(0));
	}

	@Test
	public void sendAsksOffWifiAndToastsWithoutNetwork() throws Exception {
		PhotoAlbum album = new PhotoAlbum("Camera");
		album.addPhoto("Camera", new Photo(1L, makeJpeg(dir, "1.jpg", 20, 20, 0x808080).getPath()));
		AlbumActivity activity = startAlbum(album);
		((GridView) activity.findViewById(R.id.album_gridview)).performItemClick(null, 0, 0);

		// Off Wi-Fi, send first shows a confirmation dialog and starts nothing.
		activity.findViewById(R.id.album_send_btn).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's button handling is posted to the main looper, so it has to run before the
		// started activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UploadProgressActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// After the reset, getLatestDialog can only return a dialog opened below this line.
		ShadowDialog.reset();
		// a device without Wi-Fi or mobile radio
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With both types cleared and isMobileConnected false, send still shows the dialog. Only
		// after disconnect() does it toast not_net_tag.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(MainUtil.isMobileConnected(activity));
		activity.findViewById(R.id.album_send_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		disconnect();
		activity.findViewById(R.id.album_send_btn).performClick();
		assertEquals(activity.getString(R.string.not_net_tag), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Parcels the album into the extra and drives AlbumActivity through its full start-up.
	 */
	private static AlbumActivity startAlbum(PhotoAlbum album) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
				.putExtra(AlbumActivity.ALBUM_ACTIVITY_KEY_BUNDLE__ALBUM, album);
		return Robolectric.buildActivity(AlbumActivity.class, intent).setup().get();
	}

	/**
	 * Reads the label that shows how many photos may still be picked.
	 */
	private static String label(AlbumActivity activity) {
		return ((TextView) activity.findViewById(R.id.album_select_tag_tv)).getText().toString();
	}
}
