/*
 * Lists photo albums with a thumbnail and photo count per row. The album group is built on a
 * worker thread, then a runnable posted to the main-thread Handler hides the spinner, creates the
 * adapter and attaches it and the empty view. Tapping a row opens AlbumActivity with that album as
 * an extra, and the left navigation button returns to MainActivity. One static AlbumPhotoFetcher
 * loads thumbnails for the adapter, and onResume, onPause and onDestroy resume, stop and flush,
 * and close its work and cache.
 */
package com.miravex.cubicdrive.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miravex.cubicdrive.BaseActivity;
import com.miravex.cubicdrive.MainActivity;
import com.miravex.cubicdrive.R;
import com.miravex.cubicdrive.beans.PhotoAlbum;
import com.miravex.cubicdrive.beans.PhotoAlbumGroup;
import com.miravex.cubicdrive.utils.MainUtil;
import com.miravex.cubicdrive.utils.NavigationBarController;
import com.miravex.cubicdrive.utils.image.AlbumPhotoFetcher;
import com.miravex.cubicdrive.utils.image.ImageCache;

import java.util.List;

/**
 * 相册列表界面
 */
public class AlbumGroupActivity extends BaseActivity {

	/**
	 * Directory name handed to ImageCacheParams for the thumbnail cache.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private static Handler handler;
	/**
	 * Static so the static adapter class can reach it; each onCreate replaces it, so rows load
	 * through the fetcher of the latest instance.
	 */
	private static AlbumPhotoFetcher mImageFetcher;

	/**
	 * Stays null until the posted runnable builds it, which is why onResume checks it before use.
	 */
	PhotoAlbumGroupAdapter adapter;
	PhotoAlbumGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_album_group);

		initImageFetcher();

		final NavigationBarController nbc = new NavigationBarController(this);
		nbc.setupView(getString(R.string.photo_album), null, null);

		final ListView lv = (ListView) findViewById(R.id.album_group_lv);

		// Created in onCreate on the main thread, so runnables posted to it run on the UI thread,
		// where the list and adapter may be touched.
		handler = new Handler();

		nbc.setIndeterminateProgressBarHidden(false);
		new Thread(new Runnable() {
			public void run() {
				// Built on the worker thread; the result is read only inside the posted runnable,
				// after this assignment.
				group = new PhotoAlbumGroup(AlbumGroupActivity.this);
				handler.post(new Runnable() {
					public void run() {
						nbc.setIndeterminateProgressBarHidden(true);
						adapter = new PhotoAlbumGroupAdapter(
								AlbumGroupActivity.this,
								group.getPhotoAlbums());
						lv.setAdapter(adapter);
						// Set only after loading, so the no-photo text does not show while albums
						// are still being gathered.
						lv.setEmptyView(findViewById(R.id.album_group_no_photo_tag_tv));
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// A failing cast or launch is logged rather than crashing the list.
					PhotoAlbum album = (PhotoAlbum) parent
							.getItemAtPosition(position);
					Intent intent = new Intent(AlbumGroupActivity.this,
							AlbumActivity.class);
					intent.putExtra(
							AlbumActivity.ALBUM_ACTIVITY_KEY_BUNDLE__ALBUM,
							album);
					startActivity(intent);
				} catch (Exception e) {
					MainUtil.log(e.toString());
				}
			}
		});

		nbc.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AlbumGroupActivity.this,
						MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and closes the
				// activities above it, instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets thumbnail loads run again after onPause told them to exit early.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(false);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// In-flight loads stop early and pending cache writes are flushed while the activity is
		// not visible.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	private void initImageFetcher() {
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
		// The memory cache may use a quarter (0.25) of the memory budget.
		params.setMemCacheSizePercent(0.25f);

		mImageFetcher = new AlbumPhotoFetcher(this, 80);
		// Placeholder shown while a thumbnail loads, and kept for albums with no photos.
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getSupportFragmentManager(), params);
	}

	public static class PhotoAlbumGroupAdapter extends
			ArrayAdapter<PhotoAlbum> {

		private class ViewHolder {
			public TextView nameTV;
			public ImageView thumbnailIV;
		}

		public PhotoAlbumGroupAdapter(Context context,
				List<PhotoAlbum> objects) {
			// Resource id 0 because getView inflates its own row layout.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PhotoAlbum photoAlbum = getItem(position);

			// A row view is inflated once and then recycled; its ViewHolder, kept in the tag,
			// saves repeated findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.album_group_lv_row, null);
				ViewHolder holder = new ViewHolder();
				holder.nameTV = (TextView) convertView
						.findViewById(R.id.photo_album_name_tv);
				holder.thumbnailIV = (ImageView) convertView
						.findViewById(R.id.photo_album_thumbnail_iv);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			// An album named Trip holding 12 photos shows as "Trip   (12)".
			holder.nameTV.setText(photoAlbum.getName() + "   ("
					+ photoAlbum.getPhotos().size() + ")");
			// The first photo is the thumbnail. For an empty album, get(0) throws, no load is
			// started, and the recycled row's view drops the last album's image and pending load.
			try {
				mImageFetcher.loadImage(photoAlbum.getPhotos().get(0),
						holder.thumbnailIV);
			} catch (Exception e) {
				holder.thumbnailIV.setTag(null);
				holder.thumbnailIV.setImageResource(R.drawable.empty_photo);
			}

			return convertView;
		}
	}
}
