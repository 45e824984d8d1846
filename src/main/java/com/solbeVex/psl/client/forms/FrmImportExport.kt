/*
 * Runs the screen that backs up and restores the app's data and images, downloads an Initial Data
 * Pack, searches for missing images and deletes all data. Each action is a chain of dialogs and
 * callbacks. A confirmation or check first, then a "ClsDataExchange" call through the session
 * dispatcher, whose registered callback starts an image step on the shared BaseFormActivity
 * executor, whose ResultCallback shows the outcome. The backup folder shown in mLblFileLocation is
 * read at several steps of each chain. mStrBackupFile carries the import file path from importData
 * to startImport across the confirmation dialog.
 */
package com.solbeVex.psl.client.forms

import shared.data.model.identity.PredefinedStores as PredefinedIdentities
import app.collection.StringKeyMap
import app.error.ConfigException
import app.error.ErrorReporter
import com.solbeVex.psl.R
import com.solbeVex.psl.client.InitialDataPackImporter
import com.solbeVex.psl.client.image.ImageManager as ImageFieldManager
import com.solbeVex.psl.client.image.ImageFinder
import com.solbeVex.psl.client.image.ImageReorganizer
import app.core.i18n.Translator
import app.core.io.FileUtils
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.dialog.ElementChooser
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.folderChooser.FolderSelectListener
import org.torsaNix.forms.folderChooser.FrmFolderChooser
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.task.ResultCallback
import org.torsaNix.task.TaskRunner
import web.form.OptionItem
import web.form.OptionList

class FrmImportExport : PslBaseForm() {
    companion object

    /**
     * Set only by importData and read by startImport after the user confirms. Reading it before
     * importData has run would throw UninitializedPropertyAccessException.
     */
    private lateinit var mStrBackupFile: String
    /**
     * A getter, so each use returns the current session rather than a reference cached when the
     * form was built.
     */
    private val sObjDispatcher get() = session
    /**
     * Bound in onPostInit. Its text is the backup folder that export, import and both image steps
     * read, so every button handler depends on onPostInit having run.
     */
    private lateinit var mLblFileLocation: ItfLabel

    init {
        contentLayoutId = R.layout.frm_import_export
    }

    /**
     * Executor listener for the export chain. process receives the parameters added in
     * prepareExport and returns the map built by ImageBackup.runBackup, which then reaches
     * showExportResult. attach ignores the progress task.
     */
    class ExportCallback : TaskRunner.TaskListener {
        override fun process(pCltParameters: StringKeyMap<Any>): StringKeyMap<Any> {
            return ImageBackup.runBackup(pCltParameters)
        }

        override fun attach(pObjAsyncTask: TaskRunner.ProgressTask) {
            // do nothing
        }
    }

    /**
     * Executor listener for the import chain. It returns ImageBackup.runRestore's map, built from
     * the parameters added in prepareImport, to showImportResult.
     */
    class ImportCallback : TaskRunner.TaskListener {
        override fun process(pCltParameters: StringKeyMap<Any>): StringKeyMap<Any> {
            return ImageBackup.runRestore(pCltParameters)
        }

        override fun attach(pObjAsyncTask: TaskRunner.ProgressTask) {
            // do nothing
        }
    }

    /**
     * Only a NO answer stops here; any other answer starts the Initial Data Pack import with this
     * form as its context.
     */
    private fun onDownloadConfirmed(answer: Dialogs.Answer) {
        if (answer == Dialogs.Answer.NO) {
            return
        }

        InitialDataPackImporter(this).startImport()
    }

    /**
     * Creates the chosen folder if needed, then asks the dispatcher to export the data file. For a
     * label path "/a/b", the file is "/a/b/perfect_shopping_list.dat". The images go to
     * "/a/b/images" later, in prepareExport.
     */
    private fun exportData() {
        val path = mLblFileLocation.strText
        val file = File(path)
        if (!file.exists()) {
            // mkdirs also creates missing parent folders. If it returns false, the export stops
            // before any dispatcher call, so nothing is written.
            if (!file.mkdirs()) {
                val msg = "Unexpected error creating the selected folder" +
                        "\nFolder path: " + file.absolutePath
                Dialogs.showUnexpectedError(
                    "Unexpected error creating the selected folder",
                    msg,
                    this
                )
                return
            }
        }

        sObjDispatcher.addPendingInput("strFile", "$path/perfect_shopping_list.dat")
        sObjDispatcher.addPendingInput("strSource", "Mobile")
        // The callback is registered before execute so that the image backup in prepareExport
        // follows the data export as the next step of the chain.
        sObjDispatcher.setCallback { prepareExport() }
        sObjDispatcher.execute(
            "ClsDataExchange",
            "export",
            this,
            Translator.t("Exporting information...")
        )
    }

    /**
     * Configures the shared executor that runs the image backup off the dispatcher flow. Each
     * imageFolder is forced with !!, so a null folder throws here, before execute, and no result
     * dialog is shown.
     */
    private fun prepareExport() {
        val executor = BaseFormActivity.executor
        executor.setListener(ExportCallback())
        executor.callback = ResultCallback { result -> showExportResult(result) }
        executor.setContext(this)
        executor.setWaitMessage(Translator.t("Backing up images..."))

        executor.addParam(
            "filCategoryFinalPath",
            ImageFieldManager(this, "category", false).imageFolder!!
        )
        executor.addParam(
            "filStoreFinalPath",
            ImageFieldManager(this, "store", false).imageFolder!!
        )
        executor.addParam(
            "filItemFinalPath",
            ImageFieldManager(this, "item", false).imageFolder!!
        )

        // The label is read again here, so images land beside the data file written by
        // exportData's dispatcher call.
        executor.addParam("strBackupFolder", mLblFileLocation.strText)
        // Runs ExportCallback.process with the parameters above and hands its returned map to the
        // ResultCallback.
        executor.execute()
    }

    /**
     * ImageBackup always puts "strError" in the map: null on success, an error description
     * otherwise. A non-null value means only the image copy failed, because this step runs after
     * the data export. The result is forced with !!, so a null result throws.
     */
    private fun showExportResult(result: StringKeyMap<Any>?) {
        val error = result!!.strGet("strError")
        if (error == null) {
            Dialogs.showMessage(
                this,
                Translator.t("All your information has been exported successfully")
            )
            return
        }

        Dialogs.showUnexpectedError(
            Translator.t("All your information has been exported successfully, except images"),
            error,
            this
        )
    }

    /**
     * Blocked while an account is logged in; otherwise the search is handed to ImageFinder.
     */
    private fun findImages() {
        if (pslApp.hasAccount()) {
            Dialogs.showWarning(
                Translator.t("It's not possible to find images while you are logged in to an account.") +
                        Translator.t(" Please, log off and try again."),
                this
            )
            return
        }

        ImageFinder(this).start()
    }

    /**
     * Checks run in order: the account check comes first, then the file must exist in the label's
     * folder. Only then does readHeader run. The path is stored in mStrBackupFile so startImport
     * imports the same file that was analysed.
     */
    private fun importData() {
        if (pslApp.hasAccount()) {
            Dialogs.showWarning(
                Translator.t("It's not possible to import information while you are logged in to an account.") +
                        Translator.t(" Please, log off and try again."),
                this
            )
            return
        }

        val path = mLblFileLocation.strText
        mStrBackupFile = "$path/perfect_shopping_list.dat"
        if (!File(mStrBackupFile).exists()) {
            Dialogs.showWarning(
                Translator.t("The file '") + mStrBackupFile +
                        Translator.t("' does not exist. You should select a folder with a valid data file inside."),
                this
            )
            return
        }

        sObjDispatcher.addPendingInput("strFile", mStrBackupFile)
        // readHeader's outputs, strSource and datCreationDate, are read from the session by
        // showImportConfirmation, which this callback runs.
        sObjDispatcher.setCallback { showImportConfirmation() }
        sObjDispatcher.execute(
            "ClsDataExchange",
            "readHeader",
            this,
            Translator.t("Analyzing the file to import...")
        )
    }

    /**
     * Builds a confirmation from the file header. The date is formatted with SimpleDateFormat's
     * no-argument constructor, so its pattern follows the device's default locale. The user's
     * answer goes to startImport.
     */
    private fun showImportConfirmation() {
        val source = sObjDispatcher.getString("strSource")
        val creationDate = sObjDispatcher.getDate("datCreationDate")
        var msg = Translator.t("WARNING: all previous data will be replaced by the imported information.")
        msg += "\n" + Translator.t("Creator source: ") + source
        val formatter = SimpleDateFormat()
        msg += "\n" + Translator.t("Creation date: ") + formatter.format(creationDate)
        msg += "\n" + Translator.t("Confirm the import?")
        Dialogs.showQuestion(
            this,
            { startImport(it) },
            msg,
            Dialogs.ButtonSet.YES_NO,
            Translator.t("File Import")
        )
    }

    /**
     * Any answer other than NO imports the file saved by importData. The image restore in
     * prepareImport follows through the registered callback.
     */
    private fun startImport(answer: Dialogs.Answer) {
        if (answer == Dialogs.Answer.NO) {
            return
        }

        sObjDispatcher.addPendingInput("strFile", mStrBackupFile)
        sObjDispatcher.setCallback { prepareImport() }
        sObjDispatcher.execute(
            "ClsDataExchange",
            "importFile",
            this,
            Translator.t("Importing information...")
        )
    }

    /**
     * Passes the backup folder and the application's root image folder to ImageBackup.runRestore.
     * The root is taken from a "category" manager. The restore then rebuilds the category, store
     * and item subfolders under that root.
     */
    private fun prepareImport() {
        val executor = BaseFormActivity.executor
        executor.setListener(ImportCallback())
        executor.callback = ResultCallback { result -> showImportResult(result) }
        executor.setContext(this)
        executor.setWaitMessage(Translator.t("Importing images..."))
        executor.addParam("strBackupFolder", mLblFileLocation.strText)
        executor.addParam(
            "filApplicationImageFolder",
            ImageFieldManager(this, "category", false).rootImageFolder
        )
        executor.execute()
    }

    /**
     * The store is reset to the private predefined store before the result is checked, so this
     * happens whether or not the image restore reported an error.
     */
    private fun showImportResult(result: StringKeyMap<Any>?) {
        pslApp.setStore(
            PredefinedIdentities.objPrivatePredefinedStore,
            pslApp.privatePredefinedStoreDesc,
            null
        )

        // As in showExportResult, "strError" is null on success, and a non-null value means only
        // the image restore failed after the data import.
        val error = result!!.strGet("strError")
        if (error == null) {
            Dialogs.showMessage(
                this,
                Translator.t("All your information has been imported successfully")
            )
            return
        }

        Dialogs.showUnexpectedError(
            Translator.t("All your information has been imported successfully, except images"),
            error,
            this
        )
    }

    /**
     * Only an empty saved setting falls back to the default. With filesDir "/data/files" and
     * appName "X", the label shows "/data/files/X". A null setting is passed to setText unchanged.
     */
    private fun initFileLocation() {
        var location: String? = settings.backupFileLocation
        if (location == "") {
            location = this.filesDir.absolutePath + "/" + pslApp.appName
        }
        mLblFileLocation.setText(location)
    }

    /**
     * Each button id is wired to the first step of its chain. The ids must exist in the layout set
     * in init, or the lookup fails.
     */
    private fun bindButtons() {
        ViewUtils.btnFindButton(this, R.id.BTN_CHANGE_FILE_LOCATION).setOnClickListener { chooseFileLocation() }
        ViewUtils.btnFindButton(this, R.id.BTN_EXPORT_INFORMATION).setOnClickListener { exportData() }
        ViewUtils.btnFindButton(this, R.id.BTN_IMPORT_INFORMATION).setOnClickListener { importData() }
        ViewUtils.btnFindButton(this, R.id.BTN_INITIAL_DATA_PACK).setOnClickListener { confirmInitialDataPack() }
        ViewUtils.btnFindButton(this, R.id.BTN_FIND_IMAGES).setOnClickListener { findImages() }
        ViewUtils.btnFindButton(this, R.id.BTN_DELETE_ALL_DATA).setOnClickListener { confirmDeleteAllData() }
    }

    /**
     * When checkAndMarkShown returns true, the chooser is not opened on this tap. The parameters
     * are stored with setPendingData before openActivity so the chooser can pick them up. Its
     * result listener calls setFileLocation with the selected path.
     */
    private fun chooseFileLocation() {
        if (pslApp.checkAndMarkShown()) {
            return
        }

        val p = FrmFolderChooser.FormParameters()
        p.title = Translator.t("Select the backup file location")
        p.path = mLblFileLocation.text.toString()
        val defaultFolderName: String = pslApp.appName
        p.defaultFolderName = defaultFolderName
        p.resultListener = FolderSelectListener { path -> setFileLocation(path) }
        pslApp.setPendingData(p)
        openActivity(FrmFolderChooser::class.java)
    }

    /**
     * The setting is saved before the label is updated, so initFileLocation shows the same path
     * the next time the form opens.
     */
    private fun setFileLocation(path: String) {
        settings.backupFileLocation = path
        mLblFileLocation.setText(path)
    }

    /**
     * Each help text is attached to its button's help id through addInfoButton, with a translated
     * title.
     */
    private fun setHelpTexts() {
        var msg = Translator.t("Location where the information will be saved and restored." +
                " Internal memory or external SD card locations can be used." +
                " However, if it is a place inside the internal memory, keep in mind that backup files" +
                " will be erased if a Hard Reset is executed.")
        addInfoButton(
            R.id.BTN_CHANGE_FILE_LOCATION_HELP,
            Translator.t("File Location"),
            msg
        )

        // The file name is appended outside Translator.t, so it stays the same in every language,
        // matching the fixed name used by export and import.
        msg = Translator.t("Save all the application information in a single backup file placed in the selected location." +
                " The file name is predefined to '") + "perfect_shopping_list.dat'." +
                Translator.t(" If there is a previous backup file, it will be overwritten without any warning," +
                        " unless you rename it before executing the new export.")
        addInfoButton(
            R.id.BTN_EXPORT_INFORMATION_HELP,
            Translator.t("Export Information"),
            msg
        )

        msg = Translator.t("Import all the application information from a previously saved backup file placed" +
                " in the selected location. The file name is predefined to 'perfect_shopping_list.dat'." +
                " WARNING: all the information stored in the application will be erased and replaced by the" +
                " data retrieved from the backup file.")
        addInfoButton(
            R.id.BTN_IMPORT_INFORMATION_HELP,
            Translator.t("Import Information"),
            msg
        )

        msg = Translator.t("Download an Initial Data Pack from Internet. It contains a common data set of predefined " +
                "elements that you can freely edit and extent. WARNING: all the information stored in the " +
                "application will be erased and replaced by the data retrieved from the Initial Data Pack.")
        addInfoButton(
            R.id.BTN_INITIAL_DATA_PACK_HELP,
            Translator.t("Initial Data Pack"),
            msg
        )

        msg = Translator.t("Try to find a suitable image from Internet for those elements that do not have one already set.")
        addInfoButton(
            R.id.BTN_FIND_IMAGES_HELP,
            Translator.t("Find Images"),
            msg
        )

        msg = Translator.t("Delete all the information. If you have both private and public information, the application" +
                " will ask you what type of data should be eliminated.")
        addInfoButton(
            R.id.BTN_DELETE_ALL_DATA_HELP,
            Translator.t("Delete All Data"),
            msg
        )
    }

    /**
     * Without a group id, the chooser is skipped and "PRIVATE" is passed directly, with an empty
     * label. With a group id, the user picks between PRIVATE and PUBLIC, with PRIVATE preselected.
     */
    private fun confirmDeleteAllData() {
        if (!pslApp.hasGroupId()) {
            confirmDeletion(OptionItem("PRIVATE", ""))
            return
        }

        val question = Translator.t("What kind of information do you want to delete?")
        val options = OptionList()
        options.addItem(
            "PRIVATE",
            Translator.t("Delete all private information")
        )
        options.addItem(
            "PUBLIC",
            Translator.t("Delete all public information")
        )
        options.selectedValue = "PRIVATE"
        val oElementChooser = ElementChooser()
        oElementChooser.setCallback { confirmDeletion(it) }

        oElementChooser.showSingleChoice(question, options, this)
    }


    /**
     * The option value is cast to String. Without a group id the message covers all information
     * whatever the value. With a group id, any value other than "PRIVATE" gets the public wording.
     */
    private fun confirmDeletion(clsChoosen: OptionItem) {
        val infoType = clsChoosen.value as String
        var msg = if (!pslApp.hasGroupId()) {
            Translator.t("WARNING: if you continue, all information will be deleted.")
        } else {
            if (infoType == "PRIVATE") {
                Translator.t("WARNING: if you continue, all private information will be deleted.")
            } else {
                Translator.t("WARNING: if you continue, all public information will be deleted.")
            }
        }

        msg += Translator.t(" This action cannot be reverted. Do you want to continue with the deletion?")
        Dialogs.showQuestion(
            this,
            { answer -> startDeleteAll(clsChoosen, answer) },
            msg,
            Dialogs.ButtonSet.YES_NO,
            Translator.t("Delete all the information")
        )
    }

    /**
     * Any answer other than NO sends the chosen value as "strInformationToDelete". The registered
     * callback runs deleteImages after "deleteAllData".
     */
    private fun startDeleteAll(clsChoosen: OptionItem, oAnswer: Dialogs.Answer) {
        if (oAnswer == Dialogs.Answer.NO) {
            return
        }

        sObjDispatcher.setCallback { deleteImages(clsChoosen) }
        sObjDispatcher.addPendingInput("strInformationToDelete", clsChoosen.value)
        sObjDispatcher.execute(
            "ClsDataExchange",
            "deleteAllData",
            this,
            Translator.t("Deleting information...")
        )
    }

    /**
     * Both session outputs of deleteAllData are read before the executor starts. hittedActiveStore
     * is captured in the callback so finishDeleteAll gets the value from this deletion. The
     * reorganization map is passed unchanged to ImageReorganizer.
     */
    private fun deleteImages(clsChoosen: OptionItem) {
        val hittedActiveStore = sObjDispatcher.getBoolean("blnActiveStoreFound")
        val clt: StringKeyMap<Any> = sObjDispatcher.getMap("cltImageReorganization")
        val executor = BaseFormActivity.executor
        executor.setListener(ImageReorganizer())
        // The executor's result map is ignored here, so finishDeleteAll reports success from the
        // option chosen, not from the image step.
        executor.callback = ResultCallback { finishDeleteAll(clsChoosen, hittedActiveStore) }
        executor.setContext(this)
        executor.setWaitMessage(Translator.t("Deleting images..."))
        executor.addParam("cltImageReorganization", clt)
        executor.execute()
    }

    /**
     * The active store is reset only when deleteAllData reported it was not found. The message
     * then follows the same group and type rules as confirmDeletion, and synchronize is called
     * last, after the dialog is shown.
     */
    private fun finishDeleteAll(clsChoosen: OptionItem, hittedActiveStore: Boolean) {
        if (!hittedActiveStore) {
            pslApp.resetActiveStore()
        }

        val infoType = clsChoosen.value as String
        val msg = if (!pslApp.hasGroupId()) {
            Translator.t("All the information has been deleted successfully")
        } else if (infoType == "PRIVATE") {
            Translator.t("All private information has been deleted successfully")
        } else {
            Translator.t("All public information has been deleted successfully")
        }

        Dialogs.showTitledMessage(
            this,
            msg,
            Translator.t("Delete all the information")
        )

        pslApp.synchronize()
    }


    /**
     * Order matters: the label must be found before initFileLocation writes to it, and before any
     * bound button can read it.
     */
    override fun onPostInit() {
        super.onPostInit()
        title = Translator.t("Import / Export")
        mLblFileLocation = ViewUtils.lblFindLabel(this, R.id.LBL_FILE_LOCATION)
        bindButtons()
        setHelpTexts()
        initFileLocation()
    }

    /**
     * Blocked while logged in to an account; otherwise a YES/NO question routes the answer to
     * onDownloadConfirmed.
     */
    private fun confirmInitialDataPack() {
        if (pslApp.hasAccount()) {
            Dialogs.showWarning(
                Translator.t("It's not possible to download an Initial Data Pack while you are logged in to an account.") +
                        Translator.t(" Please, log off and try again."),
                this
            )
            return
        }

        val msg = Translator.t("WARNING: all previous data will be replaced by the downloaded information.") +
                Translator.t(" Confirm the download of the Initial Data Pack?")
        Dialogs.showQuestion(
            this,
            { onDownloadConfirmed(it) },
            msg,
            Dialogs.ButtonSet.YES_NO,
            Translator.t("Download Initial Data Pack")
        )
    }

    /**
     * The action menu is built entirely by pslApp.createServiceTask for this form.
     */
    override fun configureMenu(pObjActionManager: ActionMenuManager) {
        pslApp.createServiceTask(pObjActionManager, this)
    }

    /**
     * Image copy helpers run by the executor listeners. Both entry points add "strError" as null
     * first and overwrite it with ErrorReporter's description if any Exception escapes. The
     * returned map therefore always has the key, and errors never propagate out of process.
     */
    private object ImageBackup {
        fun runBackup(pCltParameters: StringKeyMap<Any>): StringKeyMap<Any> {
            val clt = StringKeyMap<Any>()
            clt.add("strError", null)
            try {
                backupImageFolders(pCltParameters)
            } catch (e: Exception) {
                clt.set("strError", ErrorReporter.describeError(e))
            }
            return clt
        }

        fun runRestore(pCltParameters: StringKeyMap<Any>): StringKeyMap<Any> {
            val clt = StringKeyMap<Any>()
            clt.add("strError", null)
            try {
                restoreImageFolders(pCltParameters)
            } catch (e: Exception) {
                clt.set("strError", ErrorReporter.describeError(e))
            }
            return clt
        }

        /**
         * Any existing folder is deleted with its contents before being recreated, so each backup
         * starts empty. mkdir does not create parents, so the backup folder itself must already
         * exist, as exportData ensures.
         */
        private fun prepareBackupFolder(fil: File) {
            if (fil.exists()) {
                try {
                    FileUtils.delete(fil)
                } catch (e: Exception) {
                    val msg = ("Error trying to delete the image backup folder"
                            + "\nImage backup folder: "
                            + fil.absolutePath)
                    throw ConfigException(msg, e)
                }
            }

            // A false return from mkdir, whatever the cause, ends the backup with a
            // ConfigException that carries the folder path.
            if (!fil.mkdir()) {
                val msg = ("Error trying to create the image backup folder"
                        + "\nImage backup folder: "
                        + fil.absolutePath)
                throw ConfigException(msg)
            }

            // Marks the new folder with an empty '.nomedia' file
            val oNoMedia = File(fil, ".nomedia")
            val oCreated: Boolean
            try {
                // The folder was just created, so createNewFile should return true. A false return
                // or an IOException is turned into a ConfigException naming the file.
                oCreated = oNoMedia.createNewFile()
            } catch (e: IOException) {
                val msg = ("I/O error creating the '.nomedia' file"
                        + "\nFile name: "
                        + oNoMedia.absolutePath)
                throw ConfigException(msg)
            }
            if (!oCreated) {
                val msg = ("Unexpected error creating the '.nomedia' file"
                        + "\nFile name: "
                        + oNoMedia.absolutePath)
                throw ConfigException(msg)
            }
        }

        /**
         * All three image folders are copied into the same "<backup folder>/images" target.
         * restoreImageFolder later looks for subfolders named category, store and item there.
         */
        private fun backupImageFolders(parameters: StringKeyMap<Any>) {
            var sourceFolder: File
            val oFolderImages = File(parameters.strGet("strBackupFolder") + "/images")
            prepareBackupFolder(oFolderImages)

            // The casts depend on prepareExport having added File values under these exact keys. A
            // missing or differently typed value throws, and runBackup reports it as strError.
            sourceFolder = parameters.get("filCategoryFinalPath") as File
            FileUtils.copy(sourceFolder, oFolderImages)

            sourceFolder = parameters.get("filStoreFinalPath") as File
            FileUtils.copy(sourceFolder, oFolderImages)

            sourceFolder = parameters.get("filItemFinalPath") as File
            FileUtils.copy(sourceFolder, oFolderImages)
        }

        /**
         * The current app folder is deleted before the backup is checked. When the backup has no
         * subfolder with this name, the app is left without that image folder. For example, a
         * backup lacking "images/store" removes the app's store images.
         */
        private fun restoreImageFolder(backupImages: File, appImages: File, name: String) {
            // delete the current folder
            val targetFolder = File(appImages, name)
            if (targetFolder.exists()) {
                FileUtils.delete(targetFolder)
            }

            // restore from backup folder
            val sourceFolder = File(backupImages, name)
            if (!sourceFolder.exists()) {
                return
            }
            FileUtils.copy(sourceFolder, appImages)
        }

        /**
         * Folders are restored in a fixed order. An exception in one stops the later ones, and
         * runRestore reports it as strError.
         */
        private fun restoreImageFolders(parameters: StringKeyMap<Any>) {
            val backupImages = File(parameters.strGet("strBackupFolder") + "/images")
            val appImages = parameters.get("filApplicationImageFolder") as File
            restoreImageFolder(backupImages, appImages, "category")
            restoreImageFolder(backupImages, appImages, "store")
            restoreImageFolder(backupImages, appImages, "item")
        }
    }
}
