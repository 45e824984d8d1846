/*
 * Manages one entity's picture on an Android detail form. The picture can come from an in-app web
 * search, the browser, the gallery or the camera, and is copied into a per-entity image folder
 * when the element is saved. Every source ends in the single scratch file tempImageFile: gallery
 * streams are copied into it, downloads are written to it by a background task, and the camera
 * writes to it through a shared URI. processSelectedImage then rotates and rescales that file in
 * place, and applyLoadedImage shows it and writes its name into hiddenImage. loadImageFromStorage
 * records the stored name, and syncImages compares it with hiddenImage to decide whether to delete
 * the old file, copy the new one, or both.
 */
package com.solbeVex.psl.client.image

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.Toast
import androidx.exifinterface.media.ExifInterface
import com.solbeVex.psl.R
import com.solbeVex.psl.client.ClsAppPsl
import com.solbeVex.psl.client.forms.FrmImageSearch
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import app.android.PreferenceStore
import app.collection.StringKeyMap
import app.error.AppException
import app.error.ErrorReporter
import app.report.StackTraces
import lib.entity.image.naming.NameFormatter
import app.core.text.StringUtil
import app.report.resources.RestitutionManager
import app.core.i18n.Translator
import app.core.io.FileUtils as FileUtil
import org.torsaNix.AppPreferences
import org.torsaNix.ItfApplicationBase
import org.torsaNix.ItfBitmap
import org.torsaNix.KeyShortcuts.KeyCode
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenus
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.FrmDetail
import org.torsaNix.guiComponents.HiddenField
import org.torsaNix.guiComponents.ItfTextBox
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.task.ResultCallback
import org.torsaNix.task.TaskRunner
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL

class ImageManager {
    /**
     * Caps logError: once ten reports have been sent by this instance, later errors are still
     * shown to the user by their callers but are no longer passed to application.reportError.
     */
    private var errorCount = 0
    private lateinit var application: ItfApplicationBase
    private lateinit var concreteApplication: ClsAppPsl
    private lateinit var backgroundDispatcher: TaskRunner
    private lateinit var clientValuesPersistence: AppPreferences
    /**
     * Used as the entity folder name, as part of the temp file name and as part of the image name
     * prefix. It is null only with the no-argument constructor, which leaves tempImageFile and
     * both URIs uninitialised, so picking or loading images needs a subfolder.
     */
    private var entitySubfolder: String? = null
    private lateinit var imageNamePrefix: String
    lateinit var imageView: ImageView
    lateinit var hiddenImage: HiddenField
    lateinit var hiddenPrefixImageName: HiddenField
    lateinit var hiddenSuffixImageName: HiddenField
    lateinit var hiddenId: HiddenField
    var searchTextBox: ItfTextBox? = null
    lateinit var defaultImage: Drawable
    private var form: BaseFormActivity? = null
    lateinit var state: FrmDetail.FormState
    /**
     * The one scratch file shared by every image source, by cropping and by loadImageFromStorage;
     * each new selection overwrites it.
     */
    private lateinit var tempImageFile: File
    /**
     * tempImageUri is the file URI used for display and cropping, and sharedTempImageUri is the
     * URI from getFileUri that is handed to the camera app. Both are set only when initialize
     * received a form.
     */
    private lateinit var tempImageUri: Uri
    private lateinit var sharedTempImageUri: Uri
    /**
     * Either the storage root plus images, or the storage root plus images/public, assigned in
     * createImageFolder before any folder creation is attempted.
     */
    lateinit var rootImageFolder: File
        private set
    /**
     * The entity subfolder under rootImageFolder, or null when the storage root or any folder
     * level could not be prepared. buildImagePath and loadImageInto fall back on that null.
     */
    var imageFolder: File? = null
        private set
    /**
     * imageSaved and previousImage are set together by a successful loadImageFromStorage, and
     * previousImage is read only under imageSaved in syncImages, so it is initialised whenever it
     * is used.
     */
    private var imageSaved = false
    private lateinit var previousImage: String
    /**
     * imageChanged is raised by applyLoadedImage. imageLoadFailed is raised when the stored image
     * could not be read, and it makes syncImages and showImageOptions do nothing.
     */
    private var imageChanged = false
    private var imageLoadFailed = false
    private lateinit var preferences: PreferenceStore
    lateinit var titleBarIcon: Drawable
        private set
    /**
     * When true, an extra public folder level is added under images and image names are prefixed
     * with the account id.
     */
    private var publicStorage = false

    /**
     * Accumulates newline-prefixed details of storage failures so that they can be shown later;
     * hasErrorLog reports whether anything was added.
     */
    var errorLog = ""
        private set

    val isPublicStorage: Boolean
        get() = publicStorage

    val hasErrorLog: Boolean
        get() = !StringUtil.isNullOrEmpty(errorLog)

    /**
     * Joins the parts with underscores before normalisation. For example, public storage with
     * account 42, device abc and subfolder products gives 42_abc_products, while private storage
     * drops the account and gives abc_products. A null subfolder is appended as the text null.
     */
    private fun buildImageNamePrefix(): String {
        val sb = StringBuilder()
        if (publicStorage) {
            sb.append(concreteApplication.accountId)
            sb.append("_")
        }
        sb.append(concreteApplication.strDeviceId)
        sb.append("_")
        sb.append(entitySubfolder)
        return FileUtil.strNormalizeFilename(sb.toString(), "-")
    }

    /**
     * process delegates to ImageDownloader with the parameters added in downloadSelectedImage. The
     * dispatcher's callback, set alongside this listener, routes the result map to
     * handleDownloadResult. attach ignores the progress task.
     */
    class DownloadCallback : TaskRunner.TaskListener {
        override fun process(pCltParameters: StringKeyMap<Any>): StringKeyMap<Any> {
            return ImageDownloader.downloadImage(pCltParameters)
        }

        override fun attach(pObjAsyncTask: TaskRunner.ProgressTask) {}
    }

    /**
     * All four constructors funnel into initialize. Only this one accepts a form, so instances
     * built with the others get no temp URIs and cannot show dialogs or start activities.
     */
    constructor(pIfrForm: BaseFormActivity?, pStrEntitySubfolder: String, pBlnPublicStorage: Boolean) {
        initialize(pIfrForm, pStrEntitySubfolder, pBlnPublicStorage)
    }

    constructor(pStrEntitySubfolder: String) {
        initialize(null, pStrEntitySubfolder, false)
    }

    constructor(pStrEntitySubfolder: String, pBlnPublicStorage: Boolean) {
        initialize(null, pStrEntitySubfolder, pBlnPublicStorage)
    }

    constructor() {
        initialize(null, null, false)
    }

    /**
     * The camera app has already written the photo into tempImageFile through sharedTempImageUri.
     * The photo is rotated and rescaled first and then opened in the crop screen on the same file.
     * It is displayed only when the crop result comes back through onActivityResult.
     */
    private fun processCameraResult() {
        processSelectedImage()
        startCrop()
    }

    /**
     * Each early return, for a missing intent, missing data or an unreadable stream, leaves the
     * current image untouched. The stream is closed before the copy result is checked. Unlike the
     * camera path, gallery images are not cropped.
     */
    private fun handleGalleryResult(intent: Intent?) {
        if (intent == null) return
        val pickedImageUri: Uri = intent.data ?: return
        val selectedImageStream = form!!.contentResolver.openInputStream(pickedImageUri) ?: return
        val success = copyStreamToTempFile(selectedImageStream)
        selectedImageStream.close()
        if (!success) return
        if (!processSelectedImage()) return
        applyLoadedImage()
    }

    /**
     * Configures the dispatcher obtained in initialize just before executing it. The parameter
     * keys must match the keys read in ImageDownloader.downloadImage. The download target is the
     * same temp file that the other sources use.
     */
    private fun downloadSelectedImage(pStrSelectedImageUrl: String) {
        backgroundDispatcher.setListener(DownloadCallback())
        backgroundDispatcher.callback = ResultCallback { result -> handleDownloadResult(result) }
        backgroundDispatcher.setContext(form!!)
        backgroundDispatcher.setWaitMessage(Translator.t("Downloading the selected image..."))
        backgroundDispatcher.addParam("strSelectedImageUrl", pStrSelectedImageUrl)
        backgroundDispatcher.addParam("filTempImage", tempImageFile)
        backgroundDispatcher.execute()
    }

    private fun handleDownloadResult(result: StringKeyMap<Any>?) {
        // The only failure signal is the strError key, which ImageDownloader adds when the
        // transfer fails; an empty map means the temp file now holds the image.
        if (result!!.containsKey("strError")) {
            val strError = result.strGet("strError")
            val message = Translator.t("Unexpected error downloading the selected image")
            Dialogs.showUnexpectedError(message, strError, form!!)
            logError("Unexpected error downloading the selected image", strError)
            return
        }
        if (!processSelectedImage()) return
        applyLoadedImage()
    }

    private fun logError(message: String, details: String) {
        // The check comes before the increment, so counts 0 to 9 each send one report and exactly
        // ten reports go out per instance.
        if (errorCount == 10) return
        errorCount++
        application.reportError(message, details)
    }

    private fun openWebSearch() {
        // searchTextBox must have been assigned before this runs; launchImageSearch, by contrast,
        // checks it for null.
        val query = searchTextBox!!.text
        // The query text is URI-encoded so that spaces and symbols survive as a single query
        // parameter.
        val url = "https://www.google.com/search?tbm=isch&tbs=ic:trans&q=" + Uri.encode(query.toString())
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        form!!.startActivity(intent)
    }

    /**
     * The flag lives in the ImageManager preference store, so it persists across runs and is
     * shared by every instance. Both dialog buttons open the search, and the negative button also
     * sets the flag so that later calls go straight to openWebSearch.
     */
    private fun showSearchTips() {
        // If the warning was disabled (preference saved in previous runs).
        if (preferences.getBoolean("blnDontShowAgain", false)) {
            openWebSearch()
            return
        }

        val alertDialog = AlertDialog.Builder(form).create()
        alertDialog.setTitle(Translator.t("A few tips for using this feature"))
        alertDialog.setIcon(Dialogs.IconType.INFORMATION.iconRes)

        // Texto base
        var mensaje = Translator.t("FIRST: your default web browser is executed to allow you to choose a suitable image and then download it into the local storage of your device.")
        mensaje += "\n" + Translator.t("SECOND: using the option ‘Select from Gallery’ you can locate and select the just downloaded image.")
        mensaje += "\n" + Translator.t("OPTIONAL STEP: after that, you are free to delete the downloaded image when you want, because the application makes its own private copy of it.")

        alertDialog.setMessage(mensaje)

        // Botón "OK"
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            Translator.t("Ok")
        ) { _, _ -> openWebSearch() }

        // Botón "Don't show again"
        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            Translator.t("Don't show again")
        ) { _, _ ->
            // Guardar preferencia para no mostrar nunca más el mensaje
            preferences.putBoolean("blnDontShowAgain", true)
            // Abrir búsqueda
            openWebSearch()
        }
        alertDialog.show()
    }

    /**
     * Request code 3 must match the branch in onActivityResult. EXTRA_OUTPUT makes the camera
     * write the full-size photo into tempImageFile through its shared URI. showImageOptions offers
     * this action only when some app can handle the capture intent; if the activity is still
     * missing, the error is shown and reported.
     */
    private fun launchCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, sharedTempImageUri)
        intent.putExtra("return-data", true)
        try {
            form!!.startActivityForResult(intent, 3)
        } catch (e: ActivityNotFoundException) {
            val cause = ErrorReporter.buildCauseReport(e)
            val errorTitle = Translator.t("Unexpected error trying to use the camera")
            Dialogs.showUnexpectedError(errorTitle, cause, form!!)
            logError("Unexpected error trying to use the camera", cause)
        }
    }

    /**
     * Request code 1 must match the branch in onActivityResult. The chooser returns a content URI,
     * which handleGalleryResult reads through the content resolver.
     */
    private fun launchGalleryPicker() {
        val photoPickerIntent = Intent()
        photoPickerIntent.type = "image/*"
        photoPickerIntent.action = Intent.ACTION_GET_CONTENT
        form!!.startActivityForResult(
            Intent.createChooser(
                photoPickerIntent,
                Translator.t("Select Image from Gallery")
            ), 1
        )
    }

    /**
     * The form parameters are handed over through application.setPendingData before FrmImageSearch
     * is opened. The selection handler later downloads whichever URL the user picks, and the
     * search text is pre-filled only when a search box is attached.
     */
    private fun launchImageSearch() {
        val params = FrmImageSearch.FormParameters()
        params.selectionHandler = FrmImageSearch.ImageSelectionHandler { pStrSelectedImageUrl ->
            downloadSelectedImage(pStrSelectedImageUrl)
        }
        if (searchTextBox != null) params.initialSearchText = searchTextBox!!.text.toString()
        application.setPendingData(params)
        form!!.openActivity(FrmImageSearch::class.java)
    }

    /**
     * Overwrites tempImageFile. Only AppException is caught; in that case the error dialog and
     * report are produced and false is returned.
     */
    private fun copyStreamToTempFile(pCopyFrom: InputStream): Boolean {
        try {
            FileUtil.copyStream(pCopyFrom, tempImageFile)
        } catch (e: AppException) {
            var cause = "Unexpected error trying to copy the selected image"
            cause += "\nTarget: " + tempImageFile.absolutePath
            cause += ErrorReporter.buildCauseReport(e)
            val errorTitle = Translator.t("Unexpected error trying to copy the selected image")
            Dialogs.showUnexpectedError(errorTitle, cause, form!!)
            logError("Unexpected error trying to copy the selected image", cause)
            return false
        }

        return true
    }

    /**
     * Decodes tempImageFile within a square bound of twice the view width, applies the EXIF
     * rotation and writes the result back over the same file as a PNG. It returns false only when
     * decoding fails. A missing EXIF block only shows a toast and the image is kept unrotated.
     */
    private fun processSelectedImage(): Boolean {
        val restitution = RestitutionManager()
        var rotationAngle = 0
        val exif: ExifInterface? = try {
            ExifInterface(tempImageFile.absolutePath)
        } catch (e: IOException) {
            Toast.makeText(form, "Unexpected error trying to get the exif information from the selected image.", Toast.LENGTH_SHORT).show()
            null
        }
        if (exif != null) {
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            rotationAngle = when (orientation) {
                // EXIF orientation values 3, 6 and 8 are the standard rotate-180, rotate-90 and
                // rotate-270 cases. Mirrored and unknown values map to 0. For example, a portrait
                // photo tagged 6 gets rotationAngle 90.
                3 -> 180
                6 -> 90
                8 -> 270
                else -> 0
            }
        }
        // The bound depends on imageView already being laid out. For example, a view 300 pixels
        // wide decodes within 600 by 600.
        val maxSize = imageView.width * 2

        // Load the temporary file.
        val originalBitmap: ItfBitmap
        try {
            originalBitmap = ItfBitmap.decodeFile(
                tempImageFile.absolutePath, maxSize, maxSize, restitution
            )
        } catch (e: Exception) {
            val cause = ErrorReporter.buildCauseReport(e)
            val errorTitle = Translator.t("Error trying to load the image")
            Dialogs.showUnexpectedError(errorTitle, cause, form!!)
            logError("Error trying to load the image", cause)
            return false
        }

        // The rotation is applied before getBitmap, so the PNG written back is already upright.
        if (rotationAngle != 0) originalBitmap.rotateInPlace(rotationAngle)

        val bitmap = originalBitmap.getBitmap()
        saveBitmap(bitmap, tempImageFile.absolutePath)

        // Free allocated memory.
        restitution.dispose()
        return true
    }

    /**
     * The drawable is cleared first because the URI never changes between selections, and
     * ImageView skips reloading when it is given the same URI again.
     */
    private fun applyLoadedImage() {
        imageView.setImageDrawable(null)
        imageView.setImageURI(tempImageUri)
        imageChanged = true
        // In ADD state the entity has no id yet, so the placeholder NEW_IMAGE is stored instead of
        // calling buildNewImageName, which needs hiddenId. A non-null hiddenImage is what
        // syncImages later treats as an image to copy.
        val newImageName = if (state == FrmDetail.FormState.ADD) "NEW_IMAGE" else buildNewImageName()
        hiddenImage.setValue(newImageName)
    }

    /**
     * Returns false after a dialog and report if the file cannot be opened or closed. PNG is
     * lossless, so the quality argument of 90 is ignored by Bitmap.compress. pBitmap must be
     * non-null.
     */
    private fun saveBitmap(pBitmap: Bitmap?, pSaveTo: String): Boolean {
        // Save the full size image.
        val out: FileOutputStream
        try {
            out = FileOutputStream(pSaveTo)
        } catch (ex: FileNotFoundException) {
            var cause = "Unexpected error trying to save a bitmap image"
            cause += "\nError opening the output file"
            cause += "\nFile name: " + pSaveTo
            cause += "\n" + ErrorReporter.buildCauseReport(ex)
            val errorTitle = Translator.t("Unexpected error trying to save a bitmap image")
            Dialogs.showUnexpectedError(errorTitle, cause, form!!)
            logError("Unexpected error trying to save a bitmap image", cause)
            return false
        }

        pBitmap!!.compress(Bitmap.CompressFormat.PNG, 90, out)
        try {
            out.close()
        } catch (e: IOException) {
            var cause = "Unexpected error trying to save a bitmap image"
            cause += "\nError closing the output file"
            cause += "\nFile name: " + pSaveTo
            cause += ErrorReporter.buildCauseReport(e)
            val errorTitle = Translator.t("Unexpected error trying to save a bitmap image")
            Dialogs.showUnexpectedError(errorTitle, cause, form!!)
            logError("Unexpected error trying to save a bitmap image", cause)
            return false
        }
        return true
    }

    /**
     * The destination name is whatever hiddenImage holds at save time. A failed copy only shows a
     * toast and is logged, and syncImages carries on without a result.
     */
    private fun copyToFinalLocation() {
        val finalLocation = File(imageFolder, hiddenImage.stringValue)
        try {
            FileUtil.copyFile(tempImageFile, finalLocation)
        } catch (ex: Exception) {
            var cause = "Unexpected error trying to copy an image to its final location"
            cause += "\nSource: " + tempImageFile.absolutePath
            cause += "\nFinal location: " + finalLocation.absolutePath
            cause += ErrorReporter.buildCauseReport(ex)

            Toast.makeText(form, "Unexpected error trying to copy an image to its final location", Toast.LENGTH_SHORT).show()
            logError("Unexpected error trying to copy an image to its final location", cause)
        }
    }

    /**
     * Source and destination are the same URI, so the cropped result overwrites tempImageFile.
     * Free-style cropping allows any aspect ratio. The result reaches this class through the form
     * forwarding onActivityResult.
     */
    private fun startCrop() {
        val options = UCrop.Options()
        options.setAllowedGestures(
            UCropActivity.SCALE,
            UCropActivity.ROTATE,
            UCropActivity.SCALE
        )
        options.setFreeStyleCropEnabled(true)
        val crop =
            UCrop.of(tempImageUri, tempImageUri).withOptions(options)
        crop.start(form!!)
    }

    /**
     * Removing an image only clears the view and hiddenImage; the stored file is deleted later by
     * syncImages, when imageSaved is true and the name is null.
     */
    private fun resetToDefaultImage() {
        imageView.setImageDrawable(defaultImage)
        hiddenImage.setValue(null)
    }

    /**
     * Relies on previousImage having been set by loadImageFromStorage; syncImages calls this only
     * when imageSaved is true.
     */
    private fun deletePreviousImage() {
        val previousImageFile = File(imageFolder, previousImage)
        deleteFile(previousImageFile)
    }

    /**
     * File.delete signals failure by returning false rather than throwing, so a file that is
     * already missing is reported the same way as one that could not be removed.
     */
    private fun deleteFile(pfilFileToDelete: File) {
        if (!pfilFileToDelete.delete()) {
            var cause = "Unexpected error trying to delete a saved image"
            cause += "\nSaved image: " + pfilFileToDelete.absolutePath
            cause += "\n\nStack trace:\n" + StackTraces.currentStackTrace()
            val errorTitle = Translator.t("Unexpected error trying to delete a saved image")
            Dialogs.showUnexpectedError(errorTitle, cause, form!!)
            logError("Unexpected error trying to delete a saved image", cause)
        }
    }

    /**
     * With no image name the given drawable is used. Otherwise the named file in imageFolder is
     * decoded within a 32dp square converted to pixels, and any failure falls back to the given
     * drawable. The result is kept in titleBarIcon and shown with the form's up overlay.
     */
    private fun loadTitleBarIcon(
        pIfrForm: BaseFormActivity,
        pTitleBarImage: String?,
        pDrawableIcon: Drawable
    ) {
        val retrievedFromFile: Drawable
        if (pTitleBarImage == null) {
            titleBarIcon = pDrawableIcon
        } else {
            val imageFile = buildImagePath(pTitleBarImage, false)
            val res = pIfrForm.resources
            val buttonSize = ViewUtils.dpToPixelsInt(res, 32)
            retrievedFromFile = try {
                val retrievedBitmap = ItfBitmap.decodeFile(
                    imageFile, buttonSize, buttonSize, null
                )
                BitmapDrawable(res, retrievedBitmap.getBitmap())
            } catch (e: Exception) {
                // Use the default icon.
                pDrawableIcon
            }
            titleBarIcon = retrievedFromFile
        }

        // Add "Up" overlay
        val background = titleBarIcon.constantState!!.newDrawable()
        val withUpOverlay = pIfrForm.addUpOverlay(background)
        val titleBarImage = pIfrForm.activityIconButton
        titleBarImage.setImageDrawable(withUpOverlay)
    }

    /**
     * The order matters. publicStorage and entitySubfolder must be set before buildImageNamePrefix
     * reads them, and clientValuesPersistence must be set before createImageFolder reaches
     * resolveStorageRoot.
     */
    private fun initialize(
        pIfrForm: BaseFormActivity?,
        pStrEntitySubfolder: String?,
        pBlnPublicStorage: Boolean
    ) {
        publicStorage = pBlnPublicStorage
        preferences = PreferenceStore("ImageManager")
        application = ItfApplicationBase.getInstance()
        concreteApplication = ClsAppPsl.getInstance()
        clientValuesPersistence = application.settings

        // Create required folders.
        form = pIfrForm
        entitySubfolder = pStrEntitySubfolder
        imageNamePrefix = buildImageNamePrefix()
        imageFolder = createImageFolder(pStrEntitySubfolder)
        backgroundDispatcher = TaskRunner.objGetInstance()

        // Configure the file to save the temporal image file.
        val baseAppFolder = application.getExternalFilesDir(null)
        if (pStrEntitySubfolder != null) {
            // The file sits in the external files directory. For example, subfolder products gives
            // products_temp_image.tmp, one file per entity type.
            tempImageFile = File(
                baseAppFolder, pStrEntitySubfolder + "_temp_image.tmp"
            )

            if (pIfrForm != null) {
                tempImageUri = Uri.fromFile(tempImageFile)
                sharedTempImageUri = concreteApplication.getFileUri(tempImageFile, pIfrForm)
            }
        }
    }

    /**
     * Uses the persisted location type, or lets resolveStorageType choose and persist one when
     * none is stored. PRIVATE maps to filesDir, and any other value maps to the persisted custom
     * path.
     */
    private fun resolveStorageRoot(): File? {
        var locationType = clientValuesPersistence.imageStorageLocation

        if (StringUtil.isNullOrEmpty(locationType)) {
            locationType = resolveStorageType() ?: return null
        }

        val result: File?
        if (locationType == "PRIVATE") {
            result = application.filesDir
            if (result == null) {
                // isNewInstall also serves as an already-notified flag, so the toast appears at
                // most once while the failure is still logged on every call.
                if (!concreteApplication.isNewInstall) {
                    // Set the new install mode to prevent displaying
                    // messages to the user every time an image needs to
                    // be loaded or saved.
                    concreteApplication.isNewInstall = true

                    // Show a toast to let the user know that the image
                    // could not be loaded. The log is send so we can
                    // know about the error.
                    showToast("Unexpected error retrieving the application private storage")
                }

                // Save the error details in order to send them later
                // and to allow the user to display them if wants.
                var calledFrom = ""
                calledFrom += "Unexpected error retrieving the application private storage"
                calledFrom += "\nLocation type: $locationType"
                calledFrom += "\nMethod: " + StackTraces.getCallerMethodName()
                calledFrom += "\nClass: " + StackTraces.getCallerClassName()
                calledFrom += "\n\nStack trace:\n" + StackTraces.currentStackTrace()
                calledFrom += "\n================================="
                logError("Unexpected error retrieving the application private storage", calledFrom)
                errorLog += "\n$calledFrom"
                return null
            }
        } else {
            result = customStorage
        }
        return result
    }

    /**
     * Builds the chain storage root, images, optional public, then the entity subfolder. Each
     * level is created if absent and a .nomedia marker is placed in the images root. Any failure
     * shows a single toast, reports the error, appends to errorLog and returns null. A null
     * subfolder also yields null.
     */
    private fun createImageFolder(pStrEntitySubfolder: String?): File? {
        val root = resolveStorageRoot() ?: return null
        rootImageFolder = File(root, "images")

        if (publicStorage) rootImageFolder = File(rootImageFolder, "public")

        // Create the root folder if needed.
        if (!rootImageFolder.exists() && !rootImageFolder.mkdirs()) {
            val errorMsg = "Unexpected error creating the image folder" + "\nFolder path: " + rootImageFolder.absolutePath

            if (!concreteApplication.isNewInstall) {
                // Set the new install mode to prevent displaying messages to the user every time an
                // image needs to be loaded or saved.
                concreteApplication.isNewInstall = true

                // Show a toast to let the user know that the image could not be loaded.
                // The log is send so we can know about the error.
                showToast(errorMsg)
            }

            // Save the error details in order to send them later and to allow the user to display them if
            // wants.
            var errorDetails = errorMsg
            errorDetails += "\nMethod: " + StackTraces.getCallerMethodName()
            errorDetails += "\nClass: " + StackTraces.getCallerClassName()
            errorDetails += "\n\nStack trace:\n" + StackTraces.currentStackTrace()
            errorDetails += "\n================================="
            logError(errorMsg, errorDetails)
            errorLog += "\n$errorDetails"
            return null
        }

        if (!File(rootImageFolder, ".nomedia").exists()) {
            // Prevent media scanner from reading the files by
            // actually adding a small non-media file in the folder.
            val nomedia = File(rootImageFolder, ".nomedia")
            try {
                // The existence check just above means a false result from createNewFile is
                // treated as a failure rather than as the file already being there.
                if (!nomedia.createNewFile()) {
                    val errorMsg = "Unexpected error creating the '.nomedia' file\nFile name: " + nomedia.absolutePath

                    if (!concreteApplication.isNewInstall) {
                        concreteApplication.isNewInstall = true
                        showToast(errorMsg)
                    }

                    // Save the error details in order to send them later and to allow the user to display
                    // them if wants.
                    var errorDetails = errorMsg
                    errorDetails += "\nMethod: " + StackTraces.getCallerMethodName()
                    errorDetails += "\nClass: " + StackTraces.getCallerClassName()
                    errorDetails += "\n\nStack trace:\n" + StackTraces.currentStackTrace()
                    errorDetails += "\n================================="
                    logError(errorMsg, errorDetails)
                    errorLog += "\n$errorDetails"
                    return null
                }
            } catch (e: IOException) {
                val errorMsg = "I/O error creating the '.nomedia' file\nFile name: " + nomedia.absolutePath

                if (!concreteApplication.isNewInstall) {
                    concreteApplication.isNewInstall = true
                    showToast(errorMsg)
                }

                // Save the error details in order to send them later and to allow the user to display them if
                // wants.
                var errorDetails = errorMsg
                errorDetails += "\nMethod: " + StackTraces.getCallerMethodName()
                errorDetails += "\nClass: " + StackTraces.getCallerClassName()
                errorDetails += "\n\nStack trace:\n" + StackTraces.currentStackTrace()
                errorDetails += "\n================================="
                logError(errorMsg, errorDetails)
                errorLog += "\n$errorDetails"
                return null
            }
        }

        // Create the subfolder if needed.
        if (pStrEntitySubfolder != null) {
            // For example, with private storage and subfolder products this resolves to
            // filesDir/images/products.
            val subfolder = File(rootImageFolder, pStrEntitySubfolder)
            if (!subfolder.exists() && !subfolder.mkdirs()) {
                var errorMsg = "Unexpected error creating the image sub-folder"
                errorMsg += "\nFolder path: " + rootImageFolder.absolutePath

                if (!concreteApplication.isNewInstall) {
                    concreteApplication.isNewInstall = true
                    showToast(errorMsg)
                }

                // Save the error details in order to send them later and to allow the user to display them if
                // wants.
                var errorDetails = errorMsg
                errorDetails += "\nMethod: " + StackTraces.getCallerMethodName()
                errorDetails += "\nClass: " + StackTraces.getCallerClassName()
                errorDetails += "\n\nStack trace:\n" + StackTraces.currentStackTrace()
                errorDetails += "\n================================="
                logError(errorMsg, errorDetails)
                errorLog += "\n$errorDetails"
                return null
            }
            return subfolder
        }
        return null
    }

    /**
     * Without a form this is a silent no-op, so formless instances only record storage errors in
     * errorLog and the report.
     */
    private fun showToast(pStrMessage: String) {
        if (form == null) return
        Toast.makeText(form, pStrMessage, Toast.LENGTH_SHORT).show()
    }

    /**
     * The entity id must be non-null, which is why applyLoadedImage avoids this in ADD state. The
     * name comes from the same prefix and .png suffix that setupImageNameFields exposes.
     */
    private fun buildNewImageName(): String {
        val entityId = hiddenId.intValue
        return NameFormatter.strNewName(imageNamePrefix, entityId!!, ".png")
    }

    private fun buildImagePath(pStrImageName: String, pBlnWithUrlScheme: Boolean): String? {
        if (imageFolder == null) return null
        return (if (pBlnWithUrlScheme) "file://" else "") + imageFolder!!.absolutePath + "/" + pStrImageName
    }

    /**
     * serverFullUrl is concatenated directly, so it must end with a separator. For example,
     * language es and subfolder products give that URL followed by
     * initial_data_packs/images/es/products.
     */
    fun getImageUrlForLanguage(pStrLanguage: String): String {
        val imagesFolderUrl = application.serverFullUrl + "initial_data_packs" + "/images" + "/" +
                pStrLanguage
        return "$imagesFolderUrl/$entitySubfolder"
    }

    /**
     * Decision table: if the image was stored and the name is still set, the old file is deleted
     * and the new one copied only when it changed. If it was stored and the name is now null, the
     * old file is only deleted. If nothing was stored and a name is set, it is only copied. With
     * nothing stored and no name, nothing happens.
     */
    fun syncImages() {
        if (imageLoadFailed) return
        val imageName = hiddenImage.stringValue
        if (imageSaved) {
            if (imageName != null) {
                if (imageChanged) {
                    deletePreviousImage()
                    copyToFinalLocation()
                }
            } else {
                deletePreviousImage()
            }
        } else if (imageName != null) {
            copyToFinalLocation()
        }
    }

    /**
     * The destination base comes from the parameters. Any images folder already there is deleted
     * first so that the move does not merge with stale files. Then the current root is moved under
     * the destination and removed; when the current root does not exist, only the deletion
     * happens.
     */
    fun relocateImages(pStrLocationType: String, pStrCustomLocation: String) {
        val appBaseFolder: File
        if (pStrLocationType == "PRIVATE") {
            appBaseFolder = application.filesDir
        } else {
            appBaseFolder = File(pStrCustomLocation)
        }

        val oldImagesFolder = File(appBaseFolder, "images")
        if (oldImagesFolder.exists()) {
            // Delete the previous folder before copying the new one.
            FileUtil.deleteFolder(oldImagesFolder)
        }

        if (!rootImageFolder.exists()) return
        FileUtil.moveFolder(rootImageFolder, appBaseFolder)
        FileUtil.deleteFolder(rootImageFolder)
    }

    /**
     * The stored file is copied into tempImageFile, so the view and any later crop work on that
     * copy and the stored file is replaced only by syncImages. Dialogs are suppressed once
     * isNewInstall is set.
     */
    fun loadImageFromStorage() {
        val stored = hiddenImage.stringValue
        if (stored == null) {
            imageView.setImageDrawable(defaultImage)
            return
        }
        val imageFile = File(imageFolder, stored)
        try {
            FileUtil.copyFile(imageFile, tempImageFile)
        } catch (e: Exception) {
            // Check if it is because the image has been deleted. If true, restore image to default image as
            // a warning, but do nothing more.
            if (!concreteApplication.isNewInstall) {
                val errorTitle = Translator.t("Unexpected error trying to retrieve the image")
                // A missing file clears hiddenImage, so the reference is dropped when the element
                // is saved. Any other failure keeps the reference and reports the error.
                if (!imageFile.exists()) {
                    hiddenImage.setValue(null)
                    var errorDetails = errorTitle
                    errorDetails += "\n" + Translator.t("The image does not exist anymore and its reference will be erased when you save current element")
                    errorDetails += "\n" + Translator.t("Image path: ") + imageFile.absolutePath
                    errorDetails += ErrorReporter.buildCauseReport(e)
                    Dialogs.showWarning(errorDetails, form)
                    logError("Unexpected error trying to retrieve the image", errorDetails)
                } else {
                    var errorDetails = "Unexpected error trying to retrieve the image"
                    errorDetails += "\nFinal location: " + imageFile.absolutePath
                    errorDetails += "\nDestination: " + tempImageFile.absolutePath
                    errorDetails += ErrorReporter.buildCauseReport(e)
                    Dialogs.showUnexpectedError(errorTitle, errorDetails, form!!)
                    logError("Unexpected error trying to retrieve the image", errorDetails)
                }
            }

            // In both cases the image will be the default one.
            imageLoadFailed = true
            imageView.setImageDrawable(defaultImage)
            return
        }
        // On success the stored name is remembered as previousImage, for syncImages to delete if
        // the image is later replaced or removed.
        imageView.setImageURI(tempImageUri)
        imageSaved = true
        previousImage = stored
    }

    /**
     * Gives the caller's hidden fields the same prefix and .png suffix that buildNewImageName
     * uses.
     */
    fun setupImageNameFields(
        pHdnStrPrefixImageName: HiddenField,
        pHdnStrSuffixImageName: HiddenField
    ) {
        pHdnStrPrefixImageName.setValue(imageNamePrefix)
        pHdnStrSuffixImageName.setValue(".png")
    }

    // Process the returned image from GALLERY, USE_CAMERA, CROP_IMAGE
    fun onActivityResult(requestCode: Int, data: Intent?): Boolean {
        var handled = true
        when (requestCode) {
            1 -> handleGalleryResult(data)
            3 -> processCameraResult()
            69 -> applyLoadedImage()
            else -> handled = false
        }
        return handled
    }

    /**
     * Uses the shared imageLoader, which must have been set through setImageLoader first, and
     * shows the loading and error drawables while the file URL loads.
     */
    fun displayImage(pStrImageValue: String?) {
        if (pStrImageValue == null) imageView.setImageDrawable(defaultImage) else {
            val imagePath = getImageUrl(pStrImageValue)
            imageLoader.load(imagePath, imageView, R.drawable.loading, R.drawable.loading_error)
        }
    }

    /**
     * Like displayImage but for any ImageView, and it falls back to the given default when
     * imageFolder could not be prepared.
     */
    fun loadImageInto(pStrImageName: String?, pPctImage: ImageView, pImgDefaultImage: Drawable) {
        if (imageFolder == null) {
            pPctImage.setImageDrawable(pImgDefaultImage)
            return
        }
        if (pStrImageName != null) {
            val imagePath = getImageUrl(pStrImageName)
            imageLoader.load(imagePath, pPctImage, R.drawable.loading, R.drawable.loading_error)
        } else {
            pPctImage.setImageDrawable(pImgDefaultImage)
        }
    }

    fun getImageUrl(pStrImageName: String): String? {
        return buildImagePath(pStrImageName, true)
    }

    /**
     * Empties the entity folder by deleting it and creating it again; imageFolder must be
     * non-null.
     */
    fun recreateImageFolder() {
        FileUtil.deleteFolder(imageFolder)
        imageFolder!!.mkdirs()
    }

    fun deleteImageNamed(pStrImageToDelete: String) {
        val imageReference = File(imageFolder, pStrImageToDelete)
        deleteFile(imageReference)
    }

    /**
     * Same path as buildImagePath without the scheme, but it asserts that imageFolder is non-null
     * instead of returning null.
     */
    fun getImagePath(pStrImageName: String): String {
        return imageFolder!!.absolutePath + "/" + pStrImageName
    }

    /**
     * Re-reads the persisted custom path on every access; resolveStorageType stores it when the
     * external files directory is available.
     */
    val customStorage: File
        get() {
            val customLocation = clientValuesPersistence.customLocation
            return File(customLocation)
        }

    /**
     * Blocked entirely after a failed load. Otherwise the menu offers search, browser search and
     * gallery, plus the camera only when an app can handle capture, and Delete only when an image
     * is set. Each option's shortcut key and listener call the matching launcher in this class.
     */
    fun showImageOptions() {
        if (imageLoadFailed) {
            val message = Translator.t(
                "There was an error trying to retrieve the image associated with this element." +
                        " It is not possible to modify the image under these circumstances. Please" +
                        " try closing and open again."
            )
            Dialogs.showWarning(message, form)
            return
        }

        val options: ArrayList<MenuAction> = ArrayList()

        // Lookup in the Web.
        var opt = MenuAction.createWithId(
            Translator.t("Search"),
            R.drawable.vct_search,
            R.id.ACT_SEARCH_IMAGE_ON_INTERNET
        )
        opt.setDescription(Translator.t("Search a suitable image on the Internet"))
        opt.priority = MenuAction.Priority.MEDIUM
        opt.shortcutKey = KeyCode.KEY_S
        opt.setActionListener { launchImageSearch() }
        options.add(opt)

        // Lookup in the Web using the browser.
        opt = MenuAction.createWithId(
            Translator.t("Search Using the Web Browser"),
            R.drawable.internet,
            R.id.ACT_SEARCH_IMAGE_USING_BROWSER
        )
        opt.setDescription(Translator.t("Search a suitable image on the Internet using your predefined browser"))
        opt.priority = MenuAction.Priority.MEDIUM
        opt.shortcutKey = KeyCode.KEY_I
        opt.setActionListener { showSearchTips() }
        options.add(opt)

        // Browse...
        opt = MenuAction.createWithId(
            Translator.t("Select from gallery"),
            R.drawable.gallery,
            R.id.ACT_SEARCH_IMAGE_FROM_GALLERY
        )
        opt.setDescription(Translator.t("Choose an image from local storage"))
        opt.priority = MenuAction.Priority.MEDIUM
        opt.shortcutKey = KeyCode.KEY_G
        opt.setActionListener { launchGalleryPicker() }
        options.add(opt)

        // Camera...
        if (application.canHandleIntent(MediaStore.ACTION_IMAGE_CAPTURE)) {
            opt = MenuAction.createWithId(
                Translator.t("Create new"),
                R.drawable.vct_camera,
                R.id.ACT_CREATE_NEW_IMAGE_FROM_CAMERA
            )
            opt.setDescription(Translator.t("Take a new photo with the device camera and use it"))
            opt.priority = MenuAction.Priority.MEDIUM
            opt.shortcutKey = KeyCode.KEY_C
            opt.setActionListener { launchCamera() }
            options.add(opt)
        }

        // Default image.
        if (hiddenImage.stringValue != null) {
            opt = MenuAction.createWithId(
                Translator.t("Delete"),
                R.drawable.delete,
                R.id.ACT_DELETE_IMAGE
            )
            opt.setDescription(Translator.t("Delete the current image selected"))
            opt.priority = MenuAction.Priority.MEDIUM
            opt.shortcutKey = KeyCode.KEY_D
            opt.setActionListener { resetToDefaultImage() }
            options.add(opt)
        }
        ActionMenus.showWithTitle(
            form,
            Translator.t("Please select an action"),
            options,
            false
        )
    }

    /**
     * Uses the application's background drawable as the fallback when the named icon is absent or
     * cannot be decoded.
     */
    fun setupTitleBar(pIfrForm: BaseFormActivity, pStrTitleBarImage: String?) {
        val background = application.background
        loadTitleBarIcon(pIfrForm, pStrTitleBarImage, background)
    }

    /**
     * Same as setupTitleBar, but the fallback is the drawable resource id supplied by the caller.
     */
    fun setupTitleBarWithDefault(
        pIfrForm: BaseFormActivity,
        pStrTitleBarImage: String?,
        pIntApplicationDefaultIcon: Int
    ) {
        val defaultImage = ViewUtils.getDrawable(pIfrForm.resources, pIntApplicationDefaultIcon)
        loadTitleBarIcon(pIfrForm, pStrTitleBarImage, defaultImage)
    }

    /**
     * Returns the app's external files directory, or null when it is unavailable or could not be
     * prepared.
     */
    private fun getExternalImagesFolder(): File? {
        val externalImagesFolder = application.getExternalFilesDir(null)
        if (externalImagesFolder == null) return null
        if (!externalImagesFolder.exists() && !rootImageFolder.mkdirs()) return null
        return externalImagesFolder
    }

    /**
     * Prefers the external files directory, persisting CUSTOM together with its path, and
     * otherwise uses PRIVATE when filesDir exists. With neither, the error is shown once, logged
     * and added to errorLog, and null is returned. The persisted choice means resolveStorageRoot
     * normally calls this only once.
     */
    fun resolveStorageType(): String? {
        val locationType: String?
        val customLocation = getExternalImagesFolder()

        if (customLocation == null) {
            if (application.filesDir == null) {
                if (!concreteApplication.isNewInstall) {
                    concreteApplication.isNewInstall = true
                    showToast("Unable to define a default image location")
                }

                // Save the error details in order to send them later and to allow the user to display them
                // if wants.

                val loggingReason = "Unable to define a default image location"
                var errorDetails = "$loggingReason\nMethod: ${StackTraces.getCallerMethodName()}"
                errorDetails += "\nClass: ${StackTraces.getCallerClassName()}"
                errorDetails += "\n\nStack trace:\n${StackTraces.currentStackTrace()}"
                errorDetails += "\n================================="
                logError(
                    loggingReason,
                    errorDetails
                )
                errorLog += "\n$errorDetails"
                return null
            }
            locationType = "PRIVATE"
            clientValuesPersistence.setImageStorageLocation(locationType)
        } else {
            locationType = "CUSTOM"
            clientValuesPersistence.setImageStorageLocation(locationType)
            clientValuesPersistence.setCustomLocation(customLocation.absolutePath)
        }
        return locationType
    }

    /**
     * The loader is shared by all instances and must be set through setImageLoader before
     * displayImage or loadImageInto run; otherwise the lateinit access throws.
     */
    companion object {
        private lateinit var imageLoader: ImageLoader // Image loader.

        fun setImageLoader(pObjImageLoader: ImageLoader) {
            imageLoader = pObjImageLoader
        }
    }
}

/**
 * Runs as the DownloadCallback's process step and writes the image at the given URL into the given
 * temp file. A malformed URL is thrown as an AppException. Transfer failures are instead returned
 * as a translated strError entry, and success returns an empty map.
 */
private object ImageDownloader {
    fun downloadImage(pCltBackgroundParameters: StringKeyMap<Any>): StringKeyMap<Any> {
        val result = StringKeyMap<Any>()

        val selectedImageUrl = pCltBackgroundParameters.strGet("strSelectedImageUrl")
        // The keys and the File type must match what downloadSelectedImage added to the
        // dispatcher.
        val tempImageFile = pCltBackgroundParameters["filTempImage"] as File

        val imageUrl: URL
        try {
            imageUrl = URL(selectedImageUrl)
        } catch (ex: MalformedURLException) {
            // Throw the exception.
            var innerMessage = "Unexpected error trying to create a new URL"
            innerMessage += "\nURL: $selectedImageUrl"
            throw AppException(innerMessage, ex)
        }

        try {
            // Any exception here becomes the strError message with the URL and the technical
            // cause, which handleDownloadResult shows and reports.
            FileUtil.download(imageUrl, tempImageFile)
        } catch (e: Exception) {
            var errorMsg = Translator.t("Error downloading the image")
            errorMsg += "\n"
            errorMsg += Translator.t("Image: ") + selectedImageUrl
            errorMsg += "\n" + Translator.t("Technical error: ") + e.message
            result.add("strError", errorMsg)
            return result
        }
        return result
    }
}
