package com.solbeVex.psl.client.image;

import app.collection.StringKeyMap;

import app.core.io.FileUtils;

import org.torsaNix.ItfApplicationBase;
import org.torsaNix.task.BoundTask;

/**
 * Background task that moves local images between the private and public folders as listed in the
 * cltImageReorganization input. Copies out of each side run before deletions on that side, so an
 * element listed for both keeps its image on the other side.
 */
public class ImageReorganizer extends BoundTask {
	// ---------------------------------------------------------------------------------------------------------------------

	// The system manager ------------------------------------------------------------------------------------------------

	private ItfApplicationBase serverSession;

	// Reorganization operations -----------------------------------------------------------------------------------------

	/*
	 * The changes to perform on the local images.
	 */
	private StringKeyMap<Object> operations;

	/*
	 * The private folders managers.
	 */
	private StringKeyMap<ImageManager> privateFolders = new StringKeyMap<ImageManager>();

	/*
	 * The public folders managers.
	 */
	private StringKeyMap<ImageManager> publicFolders = new StringKeyMap<ImageManager>();

	// ---------------------------------------------------------------------------------------------------------------------

	/*
	 * Gets the folder manager for the given element, creating it if required.
	 * 
	 * @param strElementId - the element ID.
	 * @param blnPublic - whether to return the folder for the private or the public copy of the given element's image.
	 * 
	 * @return The requested folder.
	 */
	private ImageManager getFolder(String strElementId, boolean blnPublic) {
		// Verify if a folder for the given element already exists
		StringKeyMap<ImageManager> folders = blnPublic ? publicFolders : privateFolders;

		// If the folder for the indicated ID already exists
		if (folders.containsKey(strElementId))
			return folders.get(strElementId);

		// Otherwise, instantiate the requested folder
		ImageManager folder = new ImageManager(null, strElementId, blnPublic);
		// Managers are cached per element and side, so repeated operations on one element reuse
		// the same instance.
		folders.add(strElementId, folder);
		return folder;
	}

	// Organization -- -------------------------------------------------------------------------------------------------------

	/*
	 * Copies the indicated images to the PRIVATE or PUBLIC system folder.
	 * 
	 * @param elementIds - the information about the images to copy. The table keys are element's IDs.
	 * @param blnPublic - whether the images are copied from the public (TRUE) or the private (FALSE) system folder.
	 */
	private void copyImages(StringKeyMap<String> elementIds, boolean blnPublic) {
		// For each given element ID, copy the image to the corresponding device folder
		for (String strElementId : elementIds.keySet()) {
			// Only the map keys are used. The element's folder on the blnPublic side is copied
			// into the root folder of the other side.
			ImageManager sourceFolder = getFolder(strElementId, blnPublic);
			ImageManager targetFolder = getFolder(strElementId, ! blnPublic);

			FileUtils.copyDirectory(sourceFolder.getImageFolder(), targetFolder.getRootImageFolder());
		}
	}

	/*
	 * Deletes the indicated images from the PRIVATE or PUBLIC system folder.
	 * 
	 * @param elementIds - the information about the images to delete. The table keys are element's IDs.
	 * @param blnPublic - whether to delete from the private or public system folder.
	 */
	private void deleteImages(StringKeyMap<String> elementIds, boolean blnPublic) {
		// For each given element ID, delete its image from the corresponding device folder
		for (String strElementId : elementIds.keySet()) {
			ImageManager folder = getFolder(strElementId, blnPublic);
			// Removes the element's whole image folder, not a single file.
			FileUtils.deleteDirectory(folder.getImageFolder());
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------

	/*
	 * Organizes the images in the local folders for the Private Store User and for the Public Temporal User, according to
	 * the elements set of the last local load.
	 */
	@Override
	protected void prepare() {
		// Prepare the system manager
		serverSession = ItfApplicationBase.getInstance();

		// Get the list of actions to perform
		operations = input.cltGetStringKey("cltImageReorganization");

		// Copy private images from the PRIVATE to the PUBLIC system folder
		if (operations.containsKey("cltCopyPrivateToPublic"))
			copyImages(operations.cltGetStringKey("cltCopyPrivateToPublic"), false);

		// Delete private images from the PRIVATE system folder
		if (operations.containsKey("cltDeletePrivate"))
			deleteImages(operations.cltGetStringKey("cltDeletePrivate"), false);

		// Copy public images from the PUBLIC to the PRIVATE system folder
		if (operations.containsKey("cltCopyPublicToPrivate"))
			copyImages(operations.cltGetStringKey("cltCopyPublicToPrivate"), true);

		// Delete public images from the PUBLIC system folder
		if (operations.containsKey("cltDeletePublic"))
			deleteImages(operations.cltGetStringKey("cltDeletePublic"), true);
	}
}
