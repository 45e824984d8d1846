package com.solbeVex.psl.client.image;

import android.util.Log;

import com.solbeVex.psl.client.ClsAppPsl;

import app.collection.StringKeyMap;
import app.error.ErrorReporter;
import app.remote.RemoteCall;

import app.core.text.StringUtil;
import app.core.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.torsaNix.ItfApplicationBase;
import org.torsaNix.task.BoundTask;

/**
 * Background task that syncs local images with the server. Private transactions run before public
 * ones. Within each, uploads come first, then deletions, then downloads, so an image in both the
 * upload and delete lists is sent before its local file is removed. A failure on one image is
 * logged and reported, and processing goes on with the next.
 */
public class ImageTransfer extends BoundTask {
	// ---------------------------------------------------------------------------------------------------------------------

	// The system manager ------------------------------------------------------------------------------------------------

	private ClsAppPsl app;

	private ItfApplicationBase serverSession;

	// Communication support ---------------------------------------------------------------------------------------------

	/*
	 * The communication system manager.
	 */
	private RemoteCall httpDispatcher;

	// Transactions ------------------------------------------------------------------------------------------------------

	/*
	 * The local images supported transactions.
	 */
	private StringKeyMap<Object> transactions;

	/*
	 * The private folders managers.
	 */
	private StringKeyMap<ImageManager> privateFolders = new StringKeyMap<ImageManager>();

	/*
	 * The public folders managers.
	 */
	private StringKeyMap<ImageManager> publicFolders = new StringKeyMap<ImageManager>();

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	// Transactions Processing -------------------------------------------------------------------------------------------

	/*
	 * Deletes the specified images from the specified folder.
	 * 
	 * @param folder - the images folder in which the image to delete is located.
	 * @param itemsToProcess - the information about the elements whose image must be deleted. Each key is the image ID
	 * and
	 * each value the image name.
	 */
	private void deleteFiles(StringKeyMap<String> itemsToProcess, ImageManager folder) {
		// Only the keys (image IDs) are used; the image names play no part in deletion.
		for (Map.Entry<String, String> strItemToDelete : itemsToProcess.entrySet())
			deleteFile(strItemToDelete.getKey(), folder);
	}

	/*
	 * Deletes the indicated file from the specified folder.
	 * 
	 * @param strIdItem - the ID of the element whose image is going to be deleted.
	 * @param folder - the images folder in which the image to delete is located.
	 */
	private void deleteFile(String strIdItem, ImageManager folder) {
		// IDs that resolve outside the folder are skipped without logging, unlike uploads and
		// downloads.
		if (! isInsideFolder(strIdItem, folder))
			return;

		File objFile = new File(folder.getImageFolder(), strIdItem);
		// The result of delete() is ignored, so an already missing file is not treated as an
		// error.
		objFile.delete();
	}

	/*
	 * Deletes the indicated images from the PRIVATE or PUBLIC device's folder.
	 * 
	 * @param images - the information about the images to delete. Each images folder is a sub-table in which the key is
	 * the image's category and the value is the sub-table with the IDs of the images to delete and their names.
	 * @param blnPublic - whether to delete the images from the PRIVATE or the PUBLIC device's folder.
	 */
	private void deleteAll(StringKeyMap<StringKeyMap<String>> images, boolean blnPublic) {
		for (Map.Entry<String, StringKeyMap<String>> image : images.entrySet()) {
			// The outer key selects the folder manager; the inner map holds image IDs and names.
			ImageManager folder = getFolder(image.getKey(), blnPublic);
			deleteFiles(image.getValue(), folder);
		}
	}

	/*
	 * Downloads the specified images from the specified folder.
	 * 
	 * @param folder - the images folder in which to download the image.
	 * @param itemsToDownload - the information about the elements whose image must be downloaded. Each key is the image ID
	 * and
	 * each value the image name.
	 */

	private void downloadFiles(StringKeyMap<String> itemsToDownload, ImageManager folder) {
		for (Map.Entry<String, String> strItemToDownload : itemsToDownload.entrySet())
			downloadFile(strItemToDownload.getKey(), strItemToDownload.getValue(), folder);
	}

	/*
	 * Downloads the indicated file into the specified folder.
	 * 
	 * @param strImageName - the name of the image to download.
	 * @param strIdItem - the ID of the element whose image is going to be downloaded.
	 * @param folder - the images folder in which to download the image.
	 */
	private void downloadFile(String strIdItem, String strImageName, ImageManager folder) {
		// An ID such as "../x" is rejected here, before any file path is built.
		if (! isInsideFolder(strIdItem, folder)) {
			Log.e("PSL", "Image name outside the images folder: " + strIdItem);
			return;
		}

		// Set the file in which the image will be saved
		File objFile = new File(folder.getImagePath(strIdItem));

		// Set the image URL
		String strEncodedPath = null;
		try {
			strEncodedPath = app.encodeUrl(strImageName);
		}
		catch (Exception e) {
			// An encoding failure skips only this image.
			String strMsg = "Unexpected error processing a URL\n" + "System error: " + e.toString();
			serverSession.reportError("Error found trying to encode an image name", strMsg);
			Log.e("PSL", strMsg);
			return;
		}

		// Encoded slashes are turned back into separators, so a name with subfolders keeps its
		// path. Example: "a%2Fb.png" becomes "a/b.png". No separator is added before appending to
		// the server URL.
		strEncodedPath = StringUtil.replace("%2F", "/", strEncodedPath);
		String strUrl = serverSession.getServerFullUrl() + strEncodedPath;

		// Get the remote image path
		URL objUrl;
		try {
			objUrl = new URL(strUrl);
		}
		catch (Exception e) {
			String strMsg = "Unexpected error processing a URL\n" + "Url: " + strUrl;
			strMsg += "\nSystem error: " + e.toString();
			String strDetails = "Image name: " + strIdItem;
			strDetails += "\nImage full path: " + objFile.getAbsolutePath();
			// File.length() is 0 if the local file does not exist yet.
			strDetails += "\nImage size: " + objFile.length() + " bytes";
			strDetails += "\n" + ErrorReporter.buildReport(strMsg, e);

			serverSession.reportError(strMsg, strDetails);
			Log.e("PSL", strDetails);
			return;
		}

		// Download the image
		try {
			// Download errors are caught, so the loop continues with the next image.
			FileUtils.downloadToFile(objUrl, objFile);
		}
		catch (Exception e) {
			String strMsg = "Error found downloading an image\n" + "System error: " + e.toString();
			String strDetails = "Image name: " + strIdItem;
			strDetails += "\nUrl: " + strUrl;
			strDetails += "\nLocal path: " + objFile.getAbsolutePath();

			File objRemoteFile = null;
			try {
				// The remote size is added only when the URL converts to a local File. Any error
				// doing so is ignored, so the original failure is still reported.
				objRemoteFile = new File(objUrl.toURI());
			}
			catch (Exception e2) {
			}

			if (objRemoteFile != null)
				strDetails += "\nRemote image size: " + objRemoteFile.length() + " bytes";

			strDetails += "\n" + ErrorReporter.buildReport(strMsg, e);

			serverSession.reportError(strMsg, strDetails);
			Log.e("PSL", strDetails);
		}
	}

	/*
	 * Downloads the indicated images at the PRIVATE or PUBLIC device's folder.
	 * 
	 * @param images - the information about the images to download. Each images folder is a sub-table in which the key
	 * is the image's category and the value is the sub-table with the IDs of the images to download and their names.
	 * @param blnPublic - whether to download the images at the PRIVATE or the PUBLIC device's folder.
	 */
	private void downloadAll(StringKeyMap<StringKeyMap<String>> images, boolean blnPublic) {
		for (Map.Entry<String, StringKeyMap<String>> image : images.entrySet()) {
			ImageManager folder = getFolder(image.getKey(), blnPublic);
			downloadFiles(image.getValue(), folder);
		}
	}

	/*
	 * Gets the folder manager for the given element, creating it if required.
	 * 
	 * @param strElementId - the element ID.
	 * @param blnPublic - whether to return the folder for the private or the public copy of the given element's image.
	 * 
	 * @return The requested folder.
	 */
	private boolean isInsideFolder(String strIdItem, ImageManager folder) {
		// Both paths are made canonical, and the target must lie strictly below the folder. A
		// separator is appended to the base, so an ID naming the folder itself also fails.
		// Example: base /d/img and ID "../b" resolve to /d/b, which lacks the "/d/img/" prefix. An
		// IOException counts as outside.
		try {
			File objBase = new File(folder.getImageFolder(), ".").getCanonicalFile();
			File objTarget = new File(objBase, strIdItem).getCanonicalFile();
			return objTarget.getPath().startsWith(objBase.getPath() + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * One manager per key and side is kept for the life of this task.
	 */
	private ImageManager getFolder(String strElementId, boolean blnPublic) {
		// Verify if a folder for the given element already exists
		StringKeyMap<ImageManager> folders = blnPublic ? publicFolders : privateFolders;

		// If the folder for the indicated ID already exists
		if (folders.containsKey(strElementId))
			return folders.get(strElementId);

		// Otherwise, instantiate the requested folder
		ImageManager folder = new ImageManager(null, strElementId, blnPublic);
		folders.add(strElementId, folder);
		return folder;
	}

	/*
	 * Processes the images transactions for the PRIVATE or PUBLIC system folder.
	 * 
	 * @param transactions - the transactions to process.
	 * @param blnPublic - whether the transactions must be processed in the PRIVATE or PUBLIC system folder.
	 */
	private void processTransactions(StringKeyMap<Object> transactions, boolean blnPublic) {
		// Upload the images indicated for upload
		if (transactions.containsKey("cltToUploadImages"))
			uploadAll(transactions.cltGetStringKey("cltToUploadImages"), blnPublic);

		// Delete the images indicated for deletion
		if (transactions.containsKey("cltToDeleteImages"))
			deleteAll(transactions.cltGetStringKey("cltToDeleteImages"), blnPublic);

		// Download the images indicated for download
		if (transactions.containsKey("cltToDownloadImages"))
			downloadAll(transactions.cltGetStringKey("cltToDownloadImages"), blnPublic);
	}

	// ----------------------------------------------------------------------------------------------------------------------

	/*
	 * Uploads the specified given images from the specified folder.
	 * 
	 * @param folder - the images folder in which the images to upload are located.
	 * @param itemsToUpload - the information about the elements whose images must be uploaded. Each key is the element ID
	 * and
	 * each value the image name.
	 */

	private void uploadFiles(StringKeyMap<String> itemsToUpload, ImageManager folder) {
		for (Map.Entry<String, String> strItemToUpload : itemsToUpload.entrySet())
			uploadFile(strItemToUpload.getKey(), strItemToUpload.getValue(), folder);
	}

	/*
	 * Uploads the image for the specified element from the specified folder.
	 * 
	 * @param strImageName - the name of the image to upload.
	 * @param strIdItem - the ID of the element whose image is going to be uploaded.
	 * @param folder - the images folder in which the image to upload is located.
	 */
	private void uploadFile(String strIdItem, String strImageName, ImageManager folder) {
		if (! isInsideFolder(strIdItem, folder)) {
			Log.e("PSL", "Image name outside the images folder: " + strIdItem);
			return;
		}

		// Set the local file of the image to upload
		File objFile = new File(folder.getImagePath(strIdItem));

		// Set the HTTP input to request the image be saved at the server
		httpDispatcher.addInput("strFullPathName", strImageName);
		// The dispatcher comes from the task input and is reused for every upload. The path and
		// file are set right before each execute.
		httpDispatcher.setFile(objFile);

		// Upload the image
		try {
			// Upload errors are reported and logged, then the next image is processed.
			httpDispatcher.execute("send-image.php");
		}
		catch (Exception e) {
			String strMsg = "Error found uploading an image\n" + ErrorReporter.describeError(e);
			String strDetails = "Image name: " + strIdItem;
			strDetails += "\nImage full path: " + objFile.getAbsolutePath();
			strDetails += "\nImage size: " + objFile.length() + " bytes";
			strDetails += "\n" + ErrorReporter.buildReport(strMsg, e);

			serverSession.reportError(strMsg, strDetails);
			Log.e("PSL", strDetails);
		}
	}

	/*
	 * Uploads the indicated images at the PRIVATE or PUBLIC device's folder.
	 * 
	 * @param images - the information about the images to upload. Each images folder is a sub-table in which the key
	 * is the image's category and the value is the sub-table with the IDs of the images to upload and their names.
	 * @param blnPublic - whether to upload the images at the PRIVATE or the PUBLIC device's folder.
	 */
	private void uploadAll(StringKeyMap<StringKeyMap<String>> images, boolean blnPublic) {
		for (Map.Entry<String, StringKeyMap<String>> image : images.entrySet()) {
			ImageManager folder = getFolder(image.getKey(), blnPublic);
			uploadFiles(image.getValue(), folder);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------

	/*
	 * Uploads the given local images, downloads the images indicated for download from the server and
	 * deletes the indicated local images.
	 */
	@Override
	protected void prepare() {
		// Prepare the system managers
		serverSession = ItfApplicationBase.getInstance();
		// app must be set before processing, since downloadFile uses it to encode names.
		app = ClsAppPsl.getInstance();

		// Get the list of transactions to process
		transactions = input.cltGetStringKey("cltImageTransactions");

		// Read the HTTP Transport service from the input
		httpDispatcher = (RemoteCall) input.get("objHttpDispatcher");

		// Process private image transactions
		if (transactions.containsKey("cltPrivateImageTransactions"))
			processTransactions(transactions.cltGetStringKey("cltPrivateImageTransactions"), false);

		// Process public image transactions
		if (transactions.containsKey("cltPublicImageTransactions"))
			processTransactions(transactions.cltGetStringKey("cltPublicImageTransactions"), true);
	}
}
