/*
 * An SMB2 FileSource whose transfers, deletions and listings all report failure: connecting sends
 * CONNECT_ERROR and returns false, listing returns null, and uploads, downloads, syncs and deletes
 * return false, while canRelease returns true.
 */
package com.alvario.easyview.cloud;

import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.FileExtensions;
import app.catalog.ServerProfile;

import com.alvario.easyview.settings.StoragePaths;

import java.util.List;

public class Smb2Cache extends FileSource {

	public Smb2Cache() {
		sourceType = ServerProfile.Protocol.SMB2;
		baseSuffix = "SMB2";
		// Built from baseSuffix, so the suffix must be set first; this yields
		// "easyview.ftp.cache.SMB2".
		cacheDirName = "easyview.ftp.cache." + baseSuffix;

		getConfig().setProtocol(sourceType);
	}

	@Override
	public boolean uploadFile(AppCompatActivity activity, Handler handler, String remoteDirPath, String baseName, long initialOffset, String localFilePath, boolean seek) {
		return false;
	}

	@Override
	public boolean deleteFiles(AppCompatActivity activity, Handler handler, String... paths) {
		return false;
	}

	@Override
	public boolean deleteFile(AppCompatActivity activity, Handler handler, String filePath, String cacheDir, String displayName) {
		return false;
	}

	@Override
	public boolean notifyConnected(AppCompatActivity activity, Handler handler) {
		// The status is sent before returning so that listeners are told about the connection
		// failure, not only the caller.
		sendStatus(OperationType.CONNECT_ERROR);
		return false;
	}

	@Override
	public List<String> listRemoteFolder(AppCompatActivity activity, Handler handler, String remoteDir, String extFilter) {
		return null;
	}

	@Override
	public boolean downloadChunk(AppCompatActivity activity, Handler handler, String displayName, String destinationPath, long resumeOffset) {
		return false;
	}

	@Override
	public List<String> loadRemoteList(AppCompatActivity activity, Handler handler, String remoteDir) {
		// Forwards all known extensions to listRemoteFolder, which returns null here.
		return listRemoteFolder(activity, handler, remoteDir, FileExtensions.getAllExts());
	}

	@Override
	public boolean syncFile(AppCompatActivity activity, Handler handler, String filePath, String destUrl, long padding, boolean createIfMissing) {
		String destination = StoragePaths.toAbsolutePath(activity, destUrl);
		// The resolved destination goes into uploadFile's local path position; since uploadFile
		// returns false, so does every sync.
		return uploadFile(activity, handler, filePath, destUrl, padding, destination, createIfMissing);
	}

	@Override
	public boolean canRelease(Context ctx) {
		return true;
	}

}
