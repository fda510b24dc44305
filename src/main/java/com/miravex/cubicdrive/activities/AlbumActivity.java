/*
 * Lets the user pick up to ten photos from an album passed in the launching intent and sends their
 * file paths to the upload screen. onCreate keeps only photos whose files still exist, sets up a
 * thumbnail cache and fetcher, and wires the grid, cancel and send buttons. Each grid tap recounts
 * checked photos, flips the tapped one and updates the remaining-count label and the send button.
 * The lifecycle methods pause, flush and close the shared fetcher, and PhotoAlbumAdapter draws
 * each cell from the photo's checked flag.
 */
package com.miravex.cubicdrive.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miravex.cubicdrive.BaseActivity;
import com.miravex.cubicdrive.R;
import com.miravex.cubicdrive.beans.CubicDriveTask;
import com.miravex.cubicdrive.beans.Photo;
import com.miravex.cubicdrive.beans.PhotoAlbum;
import com.miravex.cubicdrive.utils.MainUtil;
import com.miravex.cubicdrive.utils.NavigationBarController;
import com.miravex.cubicdrive.utils.image.AlbumPhotoFetcher;
import com.miravex.cubicdrive.utils.image.ImageCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends BaseActivity {
	public static final String ALBUM_ACTIVITY_KEY_BUNDLE__ALBUM = "ALBUM_ACTIVITY_KEY_BUNDLE__ALBUM";
	private static final String IMAGE_CACHE_DIR = "thumbs";
	PhotoAlbumAdapter adapter;
	/**
	 * Upper limit on checked photos; the label shows this minus the current count.
	 */
	private int maxSelectNum = 10;
	TextView selectTagTV;
	View finishBtn;
	AlertDialog dialog;
	/**
	 * Static so the static PhotoAlbumAdapter can reach it; each onCreate replaces it.
	 */
	private static AlbumPhotoFetcher mImageFetcher;
	ArrayList<Photo> photos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		PhotoAlbum album = getIntent().getParcelableExtra(
				ALBUM_ACTIVITY_KEY_BUNDLE__ALBUM);

		// 去掉被删除photo的引用
		photos = new ArrayList<Photo>();
		// Drops photos whose files are gone, so the grid and the upload list only hold paths that
		// existed when the screen was created.
		for (Photo photo : album.getPhotos()) {
			File file = new File(photo.getPhotoUrlStr());
			if (file.exists()) {
				photos.add(photo);
			}
		}

		// init image cache and fetcher
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

		mImageFetcher = new AlbumPhotoFetcher(this, 80);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		
		
		NavigationBarController nbc = new NavigationBarController(this);
		nbc.setupView(album.getName(), null, null);
		GridView gv = (GridView) findViewById(R.id.album_gridview);
		adapter = new PhotoAlbumAdapter(this, photos);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The count is taken before the toggle, so the label is adjusted by one: with 3
				// checked, unchecking shows 10 - 3 + 1 = 8 left and checking shows 10 - 3 - 1 = 6
				// left. selectedNum is then moved to match so the button state uses the new count.
				int selectedNum = getSelectedNum();
				Photo photo = (Photo) parent.getItemAtPosition(position);
				if (photo.isChecked()) {
					photo.setIsChecked(!photo.isChecked());
					adapter.notifyDataSetChanged();
					updateSelectTagTextWithSelectNum(maxSelectNum
							- selectedNum + 1);
					selectedNum--;
				} else {
					// At 10 checked, a further check is refused with a centered toast and nothing
					// changes.
					if (selectedNum < maxSelectNum) {
						photo.setIsChecked(!photo.isChecked());
						adapter.notifyDataSetChanged();
						updateSelectTagTextWithSelectNum(maxSelectNum
								- selectedNum - 1);
						selectedNum++;
					} else {
						Toast toast = Toast.makeText(AlbumActivity.this,
								R.string.max_count_photo_selecting,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
				// Send stays enabled only while at least one photo is checked.
				finishBtn.setEnabled(selectedNum > 0);
			}
		});

		findViewById(R.id.album_cancel_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		finishBtn = findViewById(R.id.album_send_btn);
		// Disabled until the first photo is checked, since there would be nothing to upload.
		finishBtn.setEnabled(false);
		finishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No network shows a toast; a network without Wi-Fi asks for confirmation through
				// the dialog built below, whose OK button also calls toUploadFiles.
				if (MainUtil.isNetworkEnable(AlbumActivity.this)) {
					if (MainUtil.isWifiConnected(AlbumActivity.this)) {
						toUploadFiles();
					} else {
						dialog.show();
					}
				} else {
					Toast.makeText(AlbumActivity.this, R.string.not_net_tag,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Built after the send listener is set, which works because that listener only runs on a
		// later tap.
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.not_wifi_tag_title)
				.setMessage(R.string.not_wifi_tag_message_send)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								toUploadFiles();
							}
						}).setNegativeButton(R.string.cancel, null).create();
		selectTagTV = (TextView) findViewById(R.id.album_select_tag_tv);
		// Starts at the full limit since nothing is checked yet.
		updateSelectTagTextWithSelectNum(maxSelectNum);
	}

	/**
	 * Collects checked paths in grid order into a new task marked as uploading and passes it to
	 * UploadProgressActivity. CLEAR_TOP with SINGLE_TOP reuses an existing instance of that screen
	 * on the back stack instead of stacking another.
	 */
	private void toUploadFiles() {
		Intent intent = new Intent(this, UploadProgressActivity.class);
		CubicDriveTask task = new CubicDriveTask();
		ArrayList<String> filenames = new ArrayList<String>();
		for (Photo photo : photos) {
			if (photo.isChecked()) {
				filenames.add(photo.getPhotoUrlStr());
			}
		}
		task.filesToUpload = filenames;
		task.state = CubicDriveTask.CubicDriveTaskState.STATE_UPLOADING;
		intent.putExtra(UploadProgressActivity.EXTRA_TASK,
				task);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	private void updateSelectTagTextWithSelectNum(int num) {
		selectTagTV.setText("可选" + num + "张照片");
	}

	/**
	 * Linear scan of the checked flags, run on each tap instead of keeping a stored counter.
	 */
	private int getSelectedNum() {
		int selectedNum = 0;
		for (Photo photo : photos) {
			if (photo.isChecked()) {
				selectedNum++;
			}
		}

		return selectedNum;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets the fetcher load again after onPause told it to stop early; the adapter refresh
		// then redraws the cells.
		if (mImageFetcher != null) {
			mImageFetcher.setExitTasksEarly(false);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mImageFetcher != null) {
			// Stops pending loads early and flushes the cache before the screen leaves the
			// foreground.
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mImageFetcher != null) {
			// Closes the thumbnail cache set up in onCreate.
			mImageFetcher.closeCache();
		}
	}

	private static class PhotoAlbumAdapter extends ArrayAdapter<Photo> {
		private class ViewHolder {
			public ImageView thumbnailIV;
			public ImageView selectedTagIV;
			public ImageView coverIV;
		}

		public PhotoAlbumAdapter(Context context, List<Photo> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Photo photo = getItem(position);
			// Inflates a cell only when no recycled view is supplied and keeps its image views in
			// a ViewHolder tag, so later calls skip findViewById.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.album_gridview_item,
						null);
				ViewHolder holder = new ViewHolder();
				holder.thumbnailIV = (ImageView) convertView
						.findViewById(R.id.album_gridview_thumbnail_iv);
				holder.selectedTagIV = (ImageView) convertView
						.findViewById(R.id.album_gridview_check_tag_iv);
				holder.coverIV = (ImageView) convertView
						.findViewById(R.id.album_gridview_cover_iv);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			mImageFetcher.loadImage(photo, holder.thumbnailIV);
			// The check mark and cover overlay are both set from the same flag on every call, so a
			// recycled cell never keeps a previous photo's state.
			holder.selectedTagIV
					.setVisibility(photo.isChecked() ? View.VISIBLE
							: View.INVISIBLE);
			holder.coverIV.setVisibility(photo.isChecked() ? View.VISIBLE
					: View.INVISIBLE);
			return convertView;
		}
	}
}
