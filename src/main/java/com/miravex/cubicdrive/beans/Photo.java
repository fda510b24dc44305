/*
 * Parcelable media entry that pairs a MediaStore image id with its file path and a checked flag
 * for selection; CREATOR rebuilds it from a Parcel in the same order that writeToParcel writes it.
 */
package com.miravex.cubicdrive.beans;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.miravex.cubicdrive.utils.MainUtil;

public class Photo implements Parcelable {
	public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
		public Photo createFromParcel(Parcel in) {
			return new Photo(in);
		}

		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};

	private Boolean isChecked = false;
	private Long id;
	private String photoUrlStr;

	public Photo() {
	}

	/**
	 * Reads the fields back in the exact order writeToParcel wrote them; readValue allows null for
	 * the boxed flag and the boxed id.
	 */
	public Photo(Parcel in) {
		isChecked = (Boolean) in.readValue(getClass().getClassLoader());
		id = (Long) in.readValue(getClass().getClassLoader());
		photoUrlStr = in.readString();
	}

	public Photo(Long id, String photoUrlStr) {
		this.id = id;
		this.photoUrlStr = photoUrlStr;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(isChecked);
		dest.writeValue(id);
		dest.writeString(photoUrlStr);
	}

	public Long getId() {
		return id;
	}

	/**
	 * A null argument is ignored, so an id that has been set can't be cleared through this setter.
	 */
	public void setId(Long id) {
		if (id != null) {
			this.id = id;
		}
	}

	public String getPhotoUrlStr() {
		return photoUrlStr;
	}

	public void setPhotoUrlStr(String photoUrlStr) {
		this.photoUrlStr = photoUrlStr;
	}

	public Bitmap getImage(Context context) {
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photoUrlStr, ops);

		MainUtil.log(ops.outWidth + "--" + ops.outHeight + "  " + ops.outMimeType+" ");
		return null;
	}

	/**
	 * Asks MediaStore for the small MICRO_KIND thumbnail of the image with this id; id must be
	 * non-null because it is unboxed to the long parameter.
	 */
	public Bitmap getThumbnail(Context context) {
		return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	}

	@Override
	public String toString() {
		return photoUrlStr;
	}

	public Boolean isChecked() {
		return isChecked;
	}

	public void setIsChecked(Boolean isChecked) {
		this.isChecked = isChecked;
	}

}
