/*
 * Plain serializable record of one transfer. Its public fields hold the state, the file lists
 * queued and finished for upload and download, dates in both object and string form, and progress
 * counters; each new task starts in STATE_UPLOADING with its own random id.
 */
package com.miravex.cubicdrive.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class CubicDriveTask implements Serializable {

	/**
	 * Fixed, so serialized tasks stay readable as long as later field changes are compatible ones.
	 */
	private static final long serialVersionUID = -1080371072154819232L;

	public static enum CubicDriveTaskState {
		STATE_UPLOADING, STATE_DOWNLOADING, STATE_UPLOAD_SUCCESS, STATE_UPLOAD_FAIL, STATE_DOWNLOAD_SUCCESS, STATE_DOWNLOAD_FAIL
	}

	public CubicDriveTaskState state = CubicDriveTaskState.STATE_UPLOADING;
	public ArrayList<String> filesToUpload = new ArrayList<String>();
	public ArrayList<String> filesUploaded = new ArrayList<String>();

	public ArrayList<String> filesToDownload = new ArrayList<String>();
	public ArrayList<String> filesDownloaded = new ArrayList<String>();

	public boolean invalidWhenReceived;
	public String receiveCode;
	public String id;
	public Date uploadDate;
	public Date expiryDate;
	public String uploadDateString;
	public String expiryDateString;
	public int uploadIndex;
	public long processedLength;
	public int progress;
	public boolean compress;
	public long totalContentLength;

	public CubicDriveTask() {
		id = UUID.randomUUID().toString();
	}
}
