/*
 * Serves an image file as an HTTP request body typed image/jpeg. With compress false, the content,
 * length and writing all come straight from the file through FileEntity. With compress true,
 * getContent, getContentLength and writeTo each decode the file at a reduced size and re-encode it
 * as JPEG, so the bytes are rebuilt on every call. fileName defaults to the current epoch
 * milliseconds plus ".jpg" and is returned by toString.
 */
package com.miravex.cubicdrive.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.entity.FileEntity;

public class BitmapFileEntity extends FileEntity {
	// ==========================================================
	// Fields
	// ==========================================================
	private String fileName = new StringBuilder().append((new Date()).getTime()).append(".jpg").toString();
	private String filePath;
	/**
	 * Fixed at construction; it selects between re-encoded bytes and the raw file.
	 */
	private boolean compress;
	// ==========================================================
	// Constructors
	// ==========================================================
	public  BitmapFileEntity(final String filePath, final boolean compress){
		super(new File(filePath), "image/jpeg");
		this.filePath = filePath;
		this.compress = compress;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void consumeContent() throws IOException {
	}

	/**
	 * Builds the whole JPEG in memory and then recycles the decoded bitmap to free its pixels.
	 * Each call decodes the file again and returns a new array.
	 */
	private byte[] getBytes() throws IOException{
		final Bitmap bitmap = loadBitmap();
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		final byte[] data = baos.toByteArray();
		baos.close();
		bitmap.recycle();
		return data;
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException{
		InputStream inputStream;
		if(compress){
			final byte [] data = getBytes();
			inputStream = new ByteArrayInputStream(data);
		}else{
			inputStream = super.getContent();

		}

		return inputStream;
	}

	@Override
	public Header getContentEncoding() {
		return super.getContentEncoding();
	}

	@Override
	public long getContentLength() {
		if(this.compress){
			try {
				// If encoding throws, the exception is printed and the raw file length from the
				// superclass is reported instead.
				return getBytes().length;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return super.getContentLength();
	}

	@Override
	public boolean isChunked() {
		return super.chunked;
	}

	@Override
	public boolean isRepeatable() {
		return super.isRepeatable();
	}

	@Override
	public boolean isStreaming() {
		return super.isStreaming();
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		if(compress){
			outstream.write(getBytes());
		}else{
			super.writeTo(outstream);
		}
	}

	private Bitmap loadBitmap(){
		Bitmap bitmap;
		if(compress){
			// Passes 640 by 1024 as the requested size to the shared resizer.
			bitmap = ImageResizer.decodeSampledBitmapFromFile(filePath, 640, 1024);
		}else{
			bitmap = BitmapFactory.decodeFile(filePath);
		}
		return bitmap;
	}

	public String getFileName(){
		return this.fileName;
	}

	public void setFileName(String fileName){
		this.fileName = fileName;
	}

	@Override
	public String toString() {
		// fileName is null only after setFileName(null).
		return fileName!=null?fileName:super.toString();
	}
}
