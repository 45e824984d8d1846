package com.solbeVex.psl.client.image;

import com.solbeVex.psl.client.ClsAppPsl;

import app.report.NetworkUtils;
import app.callback.Task;
import app.collection.StringKeyMap;
import app.error.CancelledException;
import app.error.ConfigException;
import web.form.ItemSequence;
import web.form.OptionItem;
import web.form.OptionList;
import app.core.i18n.Translator;
import app.core.io.FileUtils;
import app.remote.HttpTransport;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.torsaNix.background.BusinessLogicDispatcher;
import org.torsaNix.dialogs.Dialogs;
import org.torsaNix.dialog.ElementChooser;
import org.torsaNix.dialog.ElementSelectionListener;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.task.BoundTask;
import org.torsaNix.task.ResultCallback;
import org.torsaNix.task.TaskRunner;

/**
 * Finds images for elements that have none. It reads the languages, asks for one, fetches the
 * elements without an image, downloads matching images in background and saves the results. Each
 * step starts the next one from its completion callback.
 */
public class ImageFinder {
	// ---------------------------------------------------------------------------------------------------------------------

	private TaskRunner taskRunner;
	private BusinessLogicDispatcher clientSession;

	// Main parameters -----------------------------------------------------------------------------------------------------

	/*
	 * The form on which this operation was requested.
	 */
	private BaseFormActivity form;

	/*
	 * The language for the elements whose descriptions will be searched.
	 */
	private String language;

	// Other settings ------------------------------------------------------------------------------------------------------

	/*
	 * The quantity of new images found for the currently selected elements.
	 */
	private int foundCount;

	// ---------------------------------------------------------------------------------------------------------------------

	/*
	 * Creates a new Image Finder.
	 * 
	 * @param form - the form on which the operation is requested for.
	 */
	public ImageFinder(BaseFormActivity form) {
		this.form = form;
		clientSession = BusinessLogicDispatcher.getInstance();
		taskRunner = TaskRunner.getInstance();
	}

	// ---------------------------------------------------------------------------------------------------------------------

	/*
	 * Shows a dialog to get the language in which the elements to search are described, before searching elements that
	 * doesn't have an image set.
	 */
	private void showLanguagePicker() {
		// Get the list of languages
		OptionList languages = (OptionList) clientSession.getObject("objAvailableLanguages");

		// Choose one
		ElementChooser chooser = new ElementChooser();
		chooser.setCallback(new ElementSelectionListener() {
			@Override
			public void onElementSelected(OptionItem element) {
				onLanguageSelected(element);
			}
		});

		chooser.showSingleChoice(Translator.translate("Select the language used for your element descriptions"),
				languages, form);
	}

	/*
	 * Starts searching images for the elements whose descriptions are in the given language.
	 */
	private void onLanguageSelected(OptionItem item) {
		// Save the language selected
		language = (String) item.value;

		// Retrieve the elements without an image set
		clientSession.setCallback(new Task() {
			@Override
			public void run() {
				startImageSearch();
			}
		});

		clientSession.addPendingInput("blnWithoutImages", Boolean.TRUE);

		clientSession.execute("ClsDataExchange", "retrieveElements", form,
				Translator.translate("Finding elements without image..."));
	}

	/*
	 * Initializes the search for images without an image assigned.
	 */
	private void startImageSearch() {
		// Get the retrieved elements
		ItemSequence categories = (ItemSequence) clientSession.getObject("tblCategories");
		ItemSequence stores = (ItemSequence) clientSession.getObject("tblStores");
		ItemSequence items = (ItemSequence) clientSession.getObject("tblItems");

		// If there are no elements to process
		int elementsFound = categories.size() + stores.size() + items.size();
		// Returns before starting the background task, so the task never runs with zero elements
		// and its progress total is always at least one.
		if (elementsFound == 0) {
			String msg = Translator.translate("All the elements already have an image set");
			Dialogs.showTitledMessage(form, msg, Translator.translate("Image Finder"));
			return;
		}

		// Now, search for new images and save them in the device, in background
		foundCount = 0;
		// foundCount is kept in a field because showTotalFound runs later, from the save callback.
		taskRunner.setListener(new ImageSearchTask());
		taskRunner.setCallback(new ResultCallback() {
			@Override
			public void onResult(StringKeyMap<Object> result) {
				onImagesPrepared(result);
			}
		});

		taskRunner.setContext(form);
		taskRunner.setWaitMessage(Translator.translate("Finding and downloading images..."));
		// These parameter names must match the keys read in ImageSearchTask.prepare.
		taskRunner.addParam("strLanguageSubfolder", language);
		taskRunner.addParam("tblCategories", categories);
		taskRunner.addParam("tblStores", stores);
		taskRunner.addParam("tblItems", items);
		taskRunner.setCancelable(true);
		taskRunner.setShowProgress(true);
		taskRunner.execute();
	}

	/*
	 * Callback executed after all the new images are downloaded. It saves in the database the images found.
	 * 
	 * @param output - the task outputs. It must include updated copies of the database tables with the elements without
	 *        an image that have an image now.
	 */
	private void onImagesPrepared(StringKeyMap<Object> output) {
		// Get the updated data
		ItemSequence categories = (ItemSequence) output.get("tblCategoriesToUpdate");
		ItemSequence stores = (ItemSequence) output.get("tblStoresToUpdate");
		ItemSequence items = (ItemSequence) output.get("tblItemsToUpdate");

		// Save how many new images were found
		foundCount = categories.size() + stores.size() + items.size();

		// If no image was found
		if (foundCount == 0) {
			// Nothing is saved when no element got an image.
			String msg = Translator.translate("No image found");
			Dialogs.showTitledMessage(form, msg, Translator.translate("Image Finder"));
			return;
		}

		// Save the updated data
		clientSession.setCallback(new Task() {
			@Override
			public void run() {
				showTotalFound();
			}
		});

		// The tables the task produced are sent as they are. Their keys match those added in
		// ImageSearchTask.prepare.
		clientSession.addPendingInput("tblCategoriesToUpdate", categories);
		clientSession.addPendingInput("tblStoresToUpdate", stores);
		clientSession.addPendingInput("tblItemsToUpdate", items);
		clientSession.execute("ClsDataExchange", "saveNewImages", form, Translator.translate("Saving new images..."));
	}

	/*
	 * Shows a message with the total number of new images found.
	 */
	private void showTotalFound() {
		String msg = Translator.translate("Total images found: ") + foundCount;
		Dialogs.showTitledMessage(form, msg, Translator.translate("Image Finder"));
	}

	// Operations ----------------------------------------------------------------------------------------------------------

	/*
	 * Starts the search of elements without an image that were found in the database, in action with Internet.
	 */
	public void start() {
		// If there is no network connection, show a warning message and abort the operation
		if (! NetworkUtils.isNetworkAvailable()) {
			// Checked up front, so no server call or dialog is started while offline.
			String msg = Translator.translate("You need to be connected to Internet in order to find new images");
			Dialogs.showWarning(msg, form);
			return;
		}

		// Otherwise, get the list of available languages
		clientSession.setCallback(new Task() {
			@Override
			public void run() {
				showLanguagePicker();
			}
		});

		clientSession.execute("ClsDataExchange", "readLanguages", form,
				Translator.translate("Reading available languages..."));
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	/*
	 * Task that downloads all the new available images and provides the information about the elements that have an image
	 * now.
	 */
	private static final class ImageSearchTask extends BoundTask {
		// The system manager of the local images -------------------------------------------------------------------------------

		private ClsAppPsl app;

		/*
		 * The manager that access the images stored in one category of elements.
		 */
		private ImageManager fetcher;

		// ----------------------------------------------------------------------------------------------------------------------

		/*
		 * The subfolder in which the images for the elements whose description is in the expected language are.
		 */
		private String baseUrl;

		// ----------------------------------------------------------------------------------------------------------------------

		/*
		 * The total number of elements to process.
		 */
		private int total;

		/*
		 * The number of elements already processed.
		 */
		private int done;

		/*
		 * The last percentage reported.
		 */
		private int lastPercent;

		// ----------------------------------------------------------------------------------------------------------------------
		// ----------------------------------------------------------------------------------------------------------------------

		/*
		 * Downloads the images of the given table.
		 * 
		 * @param table - the list of elements to process.
		 * 
		 * @return The list of elements that had a new image added.
		 */
		private ItemSequence downloadTable(ItemSequence table) {
			ItemSequence itemsToUpdate = new ItemSequence();
			for (int i = 0; i < table.size(); i++) {
				// Cancellation is checked before each element, so a download already in progress
				// finishes first. The exception then ends the whole task, including any later
				// tables.
				if (task.isCancelled())
					throw new CancelledException();

				downloadImage(table.get(i), itemsToUpdate);
				// Progress advances for every element, whether or not an image was found.
				reportProgress();
			}
			return itemsToUpdate;
		}

		/*
		 * Searches and downloads the image assigned to the current element.
		 * 
		 * @param item - the element whose image will be downloaded.
		 * @param itemsToUpdate - the list of elements that had a new image added.
		 */
		private void downloadImage(StringKeyMap<Object> item, ItemSequence itemsToUpdate) {
			// Set the image URL
			String strPath = item.strGet("strDescription") + ".png";
			// The URL uses the encoded name, while the local file below uses the plain name.
			// Example: description "Milk" gives "Milk.png", fetched from baseUrl + "/" + the
			// encoded "Milk.png".
			String strEncodedPath = app.encodeUrl(strPath);
			String strUrl = baseUrl + "/" + strEncodedPath;

			// If the image doesn't exists, don't continue
			boolean blnFileExists = HttpTransport.checkUrlExists(strUrl);

			// A missing remote image just skips the element; it is not counted as found.
			if (! blnFileExists)
				return;

			// Set the file in which the image will be saved
			String strSavePath = fetcher.getImagePath(strPath);
			File objFile = new File(strSavePath);

			// Get the remote image path
			URL objUrl = null;
			try {
				objUrl = new URL(strUrl);
			}
			catch (MalformedURLException e) {
				String strMsg = "Unexpected error processing a URL\n" + "Url: " + strUrl;
				// A malformed URL throws ConfigException, which ends the whole search rather than
				// skipping this element.
				throw new ConfigException(strMsg, e);
			}

			// Download the image and add the element to the updates list
			FileUtils.downloadToFile(objUrl, objFile);
			// The element is listed only after its download returns; a download failure propagates
			// out of the task.
			itemsToUpdate.add(item);
		}

		/*
		 * Reports current percentage done if it is at least one point higher than the previously reported percentage.
		 */
		private void reportProgress() {
			// Integer arithmetic: with total 3, the first element gives 1*100/3 = 33 and the last
			// 300/3 = 100. This runs once per element, so total is at least one here.
			int currentPercent = Math.round(++done * 100 / total);
			// Only strictly higher values are reported, so each percentage is sent once.
			if (currentPercent > lastPercent) {
				lastPercent = currentPercent;
				task.updateProgress(lastPercent);
			}
		}

		// Task execution ---------------------------------------------------------------------------------------------------------

		/*
		 * Searches and downloads the new images for all the elements to update.
		 */
		@Override
		protected void prepare() {
			// Prepare the images system manager
			app = ClsAppPsl.getInstance();

			// Get the subfolder in which the images for the elements whose description is in the expected language are
			String strLanguageSubfolder = input.strGet("strLanguageSubfolder");

			// Count the elements to process
			ItemSequence categories = (ItemSequence) input.get("tblCategories");
			ItemSequence stores = (ItemSequence) input.get("tblStores");
			ItemSequence items = (ItemSequence) input.get("tblItems");
			// total covers all three tables, so progress runs from 0 to 100 across all of them,
			// not per table.
			total = categories.size() + stores.size() + items.size();

			// Download and save the categories' images
			fetcher = new ImageManager("category");
			// downloadImage reads fetcher and baseUrl, so both must be set before each
			// downloadTable call.
			baseUrl = fetcher.getImageUrlForLanguage(strLanguageSubfolder);
			ItemSequence categoriesToUpdate = downloadTable(categories);
			output.add("tblCategoriesToUpdate", categoriesToUpdate);

			// Download and save the store's images
			fetcher = new ImageManager("store");
			baseUrl = fetcher.getImageUrlForLanguage(strLanguageSubfolder);
			ItemSequence storesToUpdate = downloadTable(stores);
			output.add("tblStoresToUpdate", storesToUpdate);

			// Download and save the items' images
			fetcher = new ImageManager("item");
			baseUrl = fetcher.getImageUrlForLanguage(strLanguageSubfolder);
			ItemSequence itemsToUpdate = downloadTable(items);
			output.add("tblItemsToUpdate", itemsToUpdate);
		}
	}
}
