/*
 * Downloads an Initial Data Pack as a chain of callbacks. startImport checks the network and reads
 * the languages, and the chosen language is imported from the cloud. The private predefined store
 * is then selected and its elements retrieved, and a background task fetches the category, store
 * and item images before a success dialog calls the ImportCallback. Each step sets the
 * formController callback to the next step just before executing, which fixes the order. The
 * static app and formController are shared by all instances and must be set through setApp and
 * setFormController before startImport.
 */
package com.solbeVex.psl.client;

import com.solbeVex.psl.client.image.ImageManager;

import app.report.NetworkUtils;
import app.callback.Task;
import app.collection.StringKeyMap;
import web.form.ItemSequence;
import web.form.OptionItem;
import web.form.OptionList;
import app.error.CancelledException;
import app.error.ConfigException;
import app.common.io.FileDownloader;
import app.core.i18n.Translator;
import app.remote.HttpTransport;
import shared.data.model.identity.PredefinedStores;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.torsaNix.background.BusinessLogicDispatcher;
import org.torsaNix.dialogs.DialogCallback;
import org.torsaNix.dialogs.Dialogs;
import org.torsaNix.dialog.ElementChooser;
import org.torsaNix.dialog.ElementSelectionListener;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.task.BoundTask;
import org.torsaNix.task.ResultCallback;
import org.torsaNix.task.TaskRunner;

public class InitialDataPackImporter {
	private ImportCallback callback;
	private BaseFormActivity activity;
	private TaskRunner imageTaskRunner;
	private static ClsAppPsl app;
	private static BusinessLogicDispatcher formController;
	private String languageCode;

	public InitialDataPackImporter(BaseFormActivity activity) {
		this.activity = activity;
		imageTaskRunner = TaskRunner.getInstance();
	}

	private void showLanguageChooser() {
		// objAvailableLanguages is read from the controller after the readLanguages operation has
		// run.
		OptionList languages = (OptionList) formController.getObject("objAvailableLanguages");
		ElementChooser chooser = new ElementChooser();
		chooser.setCallback(new ElementSelectionListener() {
			@Override
			public void onElementSelected(OptionItem element) {
				onLanguageChosen(element);
			}
		});
		chooser.showSingleChoice(Translator.translate("Select a language for the Initial Data Pack"), languages, activity);
	}

	private void onLanguageChosen(OptionItem element) {
		// The chosen code is kept for the image step, where it selects the language subfolder of
		// the image URLs.
		languageCode = (String) element.value;
		formController.addPendingInput("strFileName", languageCode);
		Task callback = new Task() {
			@Override
			public void run() {
				downloadElements();
			}
		};
		formController.setCallback(callback);
		formController.execute("ClsDataExchange", "importFromCloud", activity,
				Translator.translate("Downloading the Initial Data Pack from Cloud..."));
	}

	private void downloadElements() {
		// The store is switched before retrieveElements so the retrieved tables belong to the
		// private predefined store.
		app.setStore(PredefinedStores.objPrivatePredefinedStore, app.getPrivatePredefinedStoreDesc(), null);
		Task callback = new Task() {
			@Override
			public void run() {
				downloadImages();
			}
		};
		formController.setCallback(callback);
		formController.addPendingInput("blnWithoutImages", false);
		formController.execute("ClsDataExchange", "retrieveElements", activity,
				Translator.translate("Finding elements with an image set..."));
	}

	private void downloadImages() {
		ItemSequence categories = (ItemSequence) formController.getObject("tblCategories");
		ItemSequence stores = (ItemSequence) formController.getObject("tblStores");
		ItemSequence items = (ItemSequence) formController.getObject("tblItems");
		// With no rows in any table the task is skipped and success is shown at once, which also
		// keeps totalCount from being zero in the progress math.
		if (categories.size() + stores.size() + items.size() == 0) {
			showImportSuccess();
			return;
		}
		imageTaskRunner.setListener(new ImageDownloadTask());
		imageTaskRunner.setCallback(new ResultCallback() {
			@Override
			public void onResult(StringKeyMap<Object> dto) {
				showImportSuccess();
			}
		});
		imageTaskRunner.setContext(activity);
		imageTaskRunner.setWaitMessage(Translator.translate("Downloading predefined images..."));
		imageTaskRunner.addParam("strLanguageSubfolder", languageCode);
		imageTaskRunner.addParam("tblCategories", categories);
		imageTaskRunner.addParam("tblStores", stores);
		imageTaskRunner.addParam("tblItems", items);
		imageTaskRunner.setCancelable(true);
		imageTaskRunner.setShowProgress(true);
		imageTaskRunner.execute();
	}

	private void showImportSuccess() {
		DialogCallback finishAction = new DialogCallback() {
			@Override
			public void onDismissed() {
				notifyImportFinished();
			}
		};
		Dialogs.showAlert(activity, Translator.translate("The Initial Data Pack has been downloaded successfully"), finishAction,
				Dialogs.IconType.INFORMATION, Translator.translate("Initial Data Pack Import"));
	}

	private void notifyImportFinished() {
		if (callback != null) {
			callback.onFinished();
		}
	}

	/**
	 * Static, so it holds no importer reference and reaches the app only through the static field.
	 * prepare downloads three tables in the order category, store, item, each into its own freshly
	 * recreated image folder.
	 */
	private static final class ImageDownloadTask extends BoundTask {
		private ImageManager catalog;
		private String languageFolder;
		private int totalCount;
		private int doneCount;
		private int lastPercent;

		@Override
		protected void prepare() {
			String languageFolder = input.strGet("strLanguageSubfolder");
			ItemSequence categories = (ItemSequence) input.get("tblCategories");
			ItemSequence stores = (ItemSequence) input.get("tblStores");
			ItemSequence items = (ItemSequence) input.get("tblItems");
			totalCount = categories.size() + stores.size() + items.size();
			catalog = new ImageManager("category");
			// A catalog that reports an error log ends prepare, so this table and all later ones
			// are skipped.
			if (catalog.getHasErrorLog()) {
				return;
			}
			catalog.recreateImageFolder();
			// The local languageFolder is the raw subfolder; the field is replaced for each
			// catalog with that catalog's URL for it.
			this.languageFolder = catalog.getImageUrlForLanguage(languageFolder);
			downloadTable(categories);

			catalog = new ImageManager("store");
			if (catalog.getHasErrorLog()) {
				return;
			}
			catalog.recreateImageFolder();
			this.languageFolder = catalog.getImageUrlForLanguage(languageFolder);
			downloadTable(stores);

			catalog = new ImageManager("item");
			if (catalog.getHasErrorLog()) {
				return;
			}
			catalog.recreateImageFolder();
			this.languageFolder = catalog.getImageUrlForLanguage(languageFolder);
			downloadTable(items);
		}

		private void downloadTable(ItemSequence table) {
			for (int index = 0; index < table.size(); index++) {
				// Cancellation is checked before each row, and the exception ends prepare at that
				// row.
				if (task.isCancelled()) {
					throw new CancelledException();
				}
				StringKeyMap<Object> row = table.get(index);
				downloadImage(row);
				reportProgress();
			}
		}

		private void downloadImage(StringKeyMap<Object> row) {
			// The description names the image: the URL uses its encoded form, the local path the
			// plain form.
			String filename = row.strGet("strDescription") + ".png";
			String simpleName = app.encodeUrl(filename);
			String fullUrl = languageFolder + "/" + simpleName;
			// A row whose image is not on the server is skipped but still counts toward progress.
			if (!HttpTransport.checkUrlExists(fullUrl)) {
				return;
			}
			String finalPath = catalog.getImagePath(filename);
			File destination = new File(finalPath);
			URL source;
			try {
				source = new URL(fullUrl);
			} catch (MalformedURLException e) {
				String aux = "Unexpected error processing a URL\nUrl: " + fullUrl;
				throw new ConfigException(aux, e);
			}
			FileDownloader.download(source, destination);
		}

		private void reportProgress() {
			doneCount++;
			// Integer arithmetic: with 3 of 7 done, 300 / 7 gives 42. Progress is pushed only when
			// the percent rises, so repeated values are not reported.
			int percent = Math.round(doneCount * 100 / totalCount);
			if (percent > lastPercent) {
				lastPercent = percent;
				task.setProgress(percent);
			}
		}
	}

	public static void setApp(ClsAppPsl app) {
		InitialDataPackImporter.app = app;
	}

	public static void setFormController(BusinessLogicDispatcher controller) {
		formController = controller;
	}

	public void startImport() {
		// Without a network connection a warning is shown and no controller call is made.
		if (!NetworkUtils.isNetworkAvailable()) {
			String message = Translator.translate("You need to be connected to Internet in order to download an Initial Data Pack");
			Dialogs.showWarning(message, activity);
			return;
		}
		Task callback = new Task() {
			@Override
			public void run() {
				showLanguageChooser();
			}
		};
		formController.setCallback(callback);
		formController.execute("ClsDataExchange", "readLanguages", activity,
				Translator.translate("Reading available languages..."));
	}

	public interface ImportCallback {
		public void onFinished();
	}

	public void setCallback(ImportCallback callback) {
		this.callback = callback;
	}
}
