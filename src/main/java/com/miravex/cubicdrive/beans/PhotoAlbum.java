/*
 * Parcelable pair of an album name and its list of photos, passed to AlbumActivity as an intent
 * extra. The name is written first and then the typed list, and the Parcel constructor reads them
 * back in that same order.
 */
package com.miravex.cubicdrive.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One device album (a MediaStore bucket) and its photos.
 */
public class PhotoAlbum implements Parcelable {
	/**
	 * Needed by Parcelable to rebuild albums and arrays of albums.
	 */
	public static final Parcelable.Creator<PhotoAlbum> CREATOR = new Parcelable.Creator<PhotoAlbum>() {
		public PhotoAlbum createFromParcel(Parcel in) {
			return new PhotoAlbum(in);
		}

		public PhotoAlbum[] newArray(int size) {
			return new PhotoAlbum[size];
		}
	};

	private String name;
	private ArrayList<Photo> photos = new ArrayList<Photo>();

	public PhotoAlbum(String name) {
		this.name = name;
	}

	public PhotoAlbum(Parcel in) {
		name = in.readString();
		// Fills the list that the field initializer already created.
		in.readTypedList(photos, Photo.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeTypedList(photos);
	}

	public void addPhoto(String albumName, Photo photo) {
		photos.add(photo);
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the live list, so changes made by callers change the album.
	 */
	public ArrayList<Photo> getPhotos() {
		return photos;
	}

	@Override
	public String toString() {
		return name + " " + photos;
	}
}
