/*
 * Supplies photo thumbnails to the image-loading machinery inherited from ImageResizer. Each
 * request's data is treated as a Photo, and its thumbnail is built with the stored Context.
 * writeUrlFileToStream builds the same thumbnail and encodes it to the caller's stream as JPEG at
 * quality 100.
 */
package com.miravex.cubicdrive.utils.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.miravex.cubicdrive.beans.Photo;

import java.io.OutputStream;

public class AlbumPhotoFetcher extends ImageResizer {
	// ==========================================================
	// Fields
	// ==========================================================
	private Context context;
	// ==========================================================
	// Constructors
	// ==========================================================
	public AlbumPhotoFetcher(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
		// Kept so every Photo.getThumbnail call gets the Context it needs.
		this.context = context;
	}

	public AlbumPhotoFetcher(Context context, int imageSize) {
		super(context, imageSize);
		this.context = context;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// A ClassCastException is thrown if the data is not a Photo.
		return ((Photo)data).getThumbnail(context);
	}

	public boolean writeUrlFileToStream(Photo photo, OutputStream outputStream) {
		Bitmap bitmap = photo.getThumbnail(this.context);
		// Returns whatever Bitmap.compress reports; the stream is left open for the caller.
		return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
	}
}
