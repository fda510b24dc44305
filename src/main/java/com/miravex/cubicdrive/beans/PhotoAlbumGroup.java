/*
 * Builds an in-memory index of device images grouped by bucket name, querying MediaStore once in
 * the constructor and handing out fresh lists of the album names and albums.
 */
package com.miravex.cubicdrive.beans;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PhotoAlbumGroup {
	private LinkedHashMap<String, PhotoAlbum> photoAlbumsMap;

	public PhotoAlbumGroup(Context context) {
		String[] columns = new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
		// Sorting newest first works with the insertion-ordered map to order albums by their
		// newest image: rows from B, then A, then B give albums [B, A].
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");

		photoAlbumsMap = new LinkedHashMap<String, PhotoAlbum>();
		// Without a media provider there is no cursor, and the group stays empty.
		if (cursor == null) {
			return;
		}

		while (cursor.moveToNext()) {
			String albumGroupName = cursor.getString(0);
			if (albumGroupName == null)
				continue;

			// The album is created before the path checks, so a bucket whose rows are all skipped
			// still appears, with no photos added.
			if (photoAlbumsMap.get(albumGroupName) == null) {
				PhotoAlbum photoAlbum = new PhotoAlbum(albumGroupName);
				photoAlbumsMap.put(albumGroupName, photoAlbum);
			}

			String photoUrlStr = cursor.getString(1);
			if (photoUrlStr == null)
				continue;
			File tempFile = new File(photoUrlStr);
			if (!tempFile.exists())
				continue;
			Photo photo = new Photo();
			photo.setPhotoUrlStr(photoUrlStr);
			photo.setId(cursor.getLong(2));
			photoAlbumsMap.get(albumGroupName).addPhoto(albumGroupName, photo);
		}
		cursor.close();
	}

	public ArrayList<String> getPhotoAlbumNames() {
		// Returns a new list, so callers can change it without touching the map.
		return new ArrayList<String>(photoAlbumsMap.keySet());
	}

	public ArrayList<PhotoAlbum> getPhotoAlbums() {
		return new ArrayList<PhotoAlbum>(photoAlbumsMap.values());
	}

	@Override
	public String toString() {
		return "{ " + photoAlbumsMap.values() + " }";
	}
}
