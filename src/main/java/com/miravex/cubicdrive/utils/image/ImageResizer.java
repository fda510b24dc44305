package com.miravex.cubicdrive.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

/**
 * Loads thumbnails into ImageViews in the background: from the memory cache, else the disk
 * cache, else processBitmap, which by default decodes the file named by the data, scaled down.
 */
public class ImageResizer {
	protected int mImageWidth;
	protected int mImageHeight;
	private Context mContext;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private volatile boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	public ImageResizer(Context context, int imageWidth, int imageHeight) {
		mContext = context;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public ImageResizer(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void addImageCache(FragmentManager fragmentManager,
			ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/**
	 * Shows the cached bitmap when there is one, else the loading image while the bitmap is made
	 * in the background; it is set unless the view has since been given other data.
	 */
	public void loadImage(final Object data, final ImageView imageView) {
		if (data == null) {
			return;
		}
		final String key = String.valueOf(data);
		imageView.setTag(data);
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(mLoadingBitmap);
		final ImageCache cache = mImageCache;
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				synchronized (mPauseWorkLock) {
					while (mPauseWork && !mExitTasksEarly) {
						try {
							mPauseWorkLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				if (mExitTasksEarly) {
					return null;
				}
				Bitmap bitmap = cache != null ? cache.getBitmapFromDiskCache(key) : null;
				if (bitmap == null) {
					bitmap = processBitmap(data);
					if (bitmap != null && cache != null) {
						cache.addBitmapToCache(key, bitmap);
					}
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null && !mExitTasksEarly && imageView.getTag() == data) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected Bitmap processBitmap(Object data) {
		return decodeSampledBitmapFromFile(String.valueOf(data), mImageWidth, mImageHeight);
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	public void flushCache() {
		if (mImageCache != null) {
			mImageCache.flush();
		}
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.close();
			mImageCache = null;
		}
	}

	/**
	 * Decodes the file scaled down by a power of two, to no less than the requested size.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename,
			int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}
}
