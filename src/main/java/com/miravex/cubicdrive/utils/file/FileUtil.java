package com.miravex.cubicdrive.utils.file;

import android.content.Context;
import android.os.Environment;

import com.miravex.cubicdrive.utils.MainUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	/**
	 * Writes the bytes to a new file in the shared pictures directory. A null name gives a fresh
	 * one, so no earlier file is overwritten. True once written.
	 */
	public static boolean saveDataToExternalStorageShareImageDirectory(
			Context context, byte[] data, String fileName) {
		File dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		try {
			dir.mkdirs();
			File file = fileName != null ? new File(dir, fileName) : File
					.createTempFile("IMG_", ".jpg", dir);
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			MainUtil.log(e.toString());
			return false;
		}
	}
}
