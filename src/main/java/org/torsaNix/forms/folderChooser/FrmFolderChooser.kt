/*
 * Lets the user browse directories and pick one, whose absolute path goes to a listener before the
 * activity closes. onPostInit reads FormParameters, picks the starting folder, wires the list and
 * adapter, loads the lock icons and draws the first listing. Each way of moving (openItem, goUp,
 * goBack, navigateTo) updates currentPath and previousPath and then calls refreshList. refreshList
 * recomputes write access, the save action's look, the back action's state and the list of
 * folders. confirmSelection refuses a read-only folder unless allowReadOnly is set.
 */
package org.torsaNix.forms.folderChooser

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Environment
import android.view.Window
import android.widget.AdapterView.OnItemClickListener
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast
import app.android.StorageLocator
import app.core.text.StringUtil
import app.core.i18n.Translator
import com.solbeVex.psl.R
import java.io.File
import java.util.Locale
import org.torsaNix.KeyShortcuts.KeyCode
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionListener
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.ActionMenus
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.adapters.ClsFileAdapter as FileListAdapter
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.guiComponents.ItfTextBox
import org.torsaNix.dialogs.Dialogs

class FrmFolderChooser: BaseFormActivity() {
    private lateinit var formParameters: FormParameters
    private lateinit var currentPath: File
    /**
     * Holds a single step of history: navigation overwrites it and goBack clears it, so only one
     * step back is ever possible.
     */
    private var previousPath: File? = null
    private lateinit var permissionsImage: ImageView
    private lateinit var folderNameTextBox: ItfTextBox
    private lateinit var newFolderDialog: Dialog
    private lateinit var listView: ListView
    private lateinit var adapter: FileListAdapter

    private lateinit var saveAction: MenuAction
    private lateinit var goBackAction: MenuAction
    /**
     * Reflects currentPath.canWrite() as of the last refreshList; confirmSelection reads this
     * cached value rather than checking the folder again.
     */
    private var readOnly = false

    private lateinit var lockIndicator: Drawable
    private var unlockIndicator: Drawable? = null
    private lateinit var pathLabel: ItfLabel
    private var showHidden = false
    private var allowReadOnly = false
    private var resultListener: FolderSelectListener? = null
    private var defaultFolderName = ""

    /**
     * Translated once when the activity is constructed, and used both as the warning text and as
     * the locked save action's description.
     */
    private val readOnlyMessage = Translator.translate("The current folder cannot be selected because it is read-only. Please, select a place with writing permission.")
    /**
     * Read once at construction; addStorageShortcuts adds one quick-access entry per element each
     * time the menu opens.
     */
    private val storageDirs = StorageLocator.storageDirs

    init {
        contentLayoutId = R.layout.frm_folder_chooser
        horizontalStatusBarLayoutId = R.layout.lyt_folder_chooser_path
    }

    /**
     * The parent entry is a relative File named "..", so it is caught by name and sent to goUp
     * instead of becoming currentPath. Any other position is taken from adapter.getFiles(), which
     * refreshList filled with directories only.
     */
    private fun openItem(position: Int) {
        val lobjFile = adapter.getFiles()[position]
        if (lobjFile.name == "..") {
            goUp()
        } else {
            previousPath = currentPath
            currentPath = lobjFile
            this.refreshList()
        }
    }

    /**
     * Falls back to the external storage root when no path was given or the path is not an
     * existing directory, for example when it names a plain file.
     */
    private fun loadInitialPath() {
        val lstrPath = formParameters.path
        var lobjFile: File? = null
        if (lstrPath != null) {
            lobjFile = File(lstrPath)
        }

        if ((lobjFile != null) && (lobjFile.isDirectory)) {
            currentPath = lobjFile
        } else {
            currentPath = android.os.Environment.getExternalStorageDirectory()
        }
    }

    /**
     * With allowReadOnly false and a read-only folder, only a warning is shown and the chooser
     * stays open. Otherwise the listener, if any, gets the absolute path and the activity
     * finishes. With no listener it just closes.
     */
    private fun confirmSelection () {
        if (!allowReadOnly && readOnly) {
            Dialogs.showWarning(readOnlyMessage, this)
        } else {
            if (resultListener != null) {
                resultListener!!.onFolderSelected(currentPath.absolutePath)
            }
            finish()
        }
    }

    private fun refreshList() {
        val lobjFiles: ArrayList<File> = ArrayList<File>()

        // The save action is switched between Select and Locked only when read-only folders are
        // disallowed. With allowReadOnly set, it keeps the Select look given in configureMenu.
        if (currentPath.canWrite()) {
            permissionsImage.setImageDrawable(unlockIndicator)
            readOnly = false
            if (!allowReadOnly) {
                setSelectSaveAction()
            }
        } else {
            permissionsImage.setImageDrawable(lockIndicator)
            readOnly = true
            if (!allowReadOnly) {
                setLockedSaveAction()
            }
        }
        // Back is enabled only while previousPath holds a folder, which keeps goBack's non-null
        // assertion from being reached through the action.
        if (previousPath != null) {
            goBackAction.isEnabled = true
        } else {
            goBackAction.isEnabled = false
        }

        pathLabel.text = currentPath.absolutePath
        // Entry for the parent folder, except at the file system root
        if (pathLabel.text != "/") {
            // This entry goes through the same sort as the real folders, so its place depends on
            // character order: "." sorts before digits and letters but after characters such as
            // "-".
            lobjFiles.add(File(".."))
        }

        // listFiles returns null when the path is not a readable directory. The list then holds at
        // most the ".." entry and no sort is done.
        val files = currentPath.listFiles()

        if (files != null) {
            for (lobjFile in files) {
                // Plain files are never listed. Hidden folders, which on Android are those whose
                // names start with a dot, appear only when showHidden is set.
                if (lobjFile.isDirectory && (showHidden || !lobjFile.isHidden)) {
                    lobjFiles.add(lobjFile)
                }
            }
            lobjFiles.sortWith(FileNameComparator())
        }


        adapter.setFiles(lobjFiles)
        // Moves the selection to the first item so that a new listing does not keep the old scroll
        // position.
        listView.setSelectionAfterHeaderView()
    }

    /**
     * Builds one action per location, each capturing its path in a closure that calls navigateTo.
     * They are shown in this order: root, private, public app folder (when available), public
     * storage, each storage place, pictures, music and downloads.
     */
    private fun showQuickAccess() {
        val lobjActions = ArrayList<MenuAction>()
        var lobjAction: MenuAction

        val lstrRoot = "/"
        lobjAction = MenuAction.create(Translator.translate("Root Folder"), R.drawable.vct_root_folder)
        lobjAction.description = lstrRoot
        lobjAction.priority = MenuAction.Priority.MEDIUM
        lobjAction.shortcutKey = KeyCode.KEY_R
        lobjAction.actionListener = ActionListener { navigateTo(lstrRoot) }
        lobjActions.add(lobjAction)

        val lstrPrivate = filesDir.absolutePath
        lobjAction = MenuAction.create(Translator.translate("Private Application Folder"), R.drawable.vct_home_private)
        lobjAction.description = lstrPrivate
        lobjAction.priority = MenuAction.Priority.MEDIUM
        lobjAction.shortcutKey = KeyCode.KEY_P
        lobjAction.actionListener = ActionListener { navigateTo(lstrPrivate) }
        lobjActions.add(lobjAction)

        // getExternalFilesDir returns null when shared storage is not available, so this entry is
        // simply left out then.
        val lobjPublicAppFile = getExternalFilesDir(null)
        if (lobjPublicAppFile != null) {
            val lstrAppPublic = lobjPublicAppFile.absolutePath
            lobjAction = MenuAction.create(Translator.translate("Public Application Folder"), R.drawable.vct_home_public)
            lobjAction.description = lstrAppPublic
            lobjAction.priority = MenuAction.Priority.MEDIUM
            lobjAction.shortcutKey = KeyCode.KEY_U
            lobjAction.actionListener = ActionListener { navigateTo(lstrAppPublic) }
            lobjActions.add(lobjAction)
        }

        val lstrPublic = Environment.getExternalStorageDirectory().absolutePath
        lobjAction = MenuAction.create(Translator.translate("Public Folder"), R.drawable.vct_folder_public)
        lobjAction.description = lstrPublic
        lobjAction.priority = MenuAction.Priority.MEDIUM
        lobjAction.shortcutKey = KeyCode.KEY_B
        lobjAction.actionListener = ActionListener { navigateTo(lstrPublic) }
        lobjActions.add(lobjAction)

        addStorageShortcuts(lobjActions)

        // This path is returned whether or not the folder exists; if it is missing, navigateTo
        // ignores the choice and nothing changes.
        val lstrPictureFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath
        lobjAction = MenuAction.create(Translator.translate("Pictures"), R.drawable.vct_pictures)
        lobjAction.description = lstrPictureFolder
        lobjAction.priority = MenuAction.Priority.MEDIUM
        lobjAction.shortcutKey = KeyCode.KEY_1
        lobjAction.actionListener = ActionListener { navigateTo(lstrPictureFolder) }
        lobjActions.add(lobjAction)

        val lstrMusicFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).absolutePath
        lobjAction = MenuAction.create(Translator.translate("Music"), R.drawable.vct_music)
        lobjAction.description = lstrMusicFolder
        lobjAction.priority = MenuAction.Priority.MEDIUM
        lobjAction.shortcutKey = KeyCode.KEY_2
        lobjAction.actionListener = ActionListener { navigateTo(lstrMusicFolder) }
        lobjActions.add(lobjAction)


        val lstrDownloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        lobjAction = MenuAction.create(Translator.translate("Downloads"), R.drawable.vct_downloads)
        lobjAction.description = lstrDownloadFolder
        lobjAction.priority = MenuAction.Priority.MEDIUM
        lobjAction.shortcutKey = KeyCode.KEY_3
        lobjAction.actionListener = ActionListener { navigateTo(lstrDownloadFolder) }
        lobjActions.add(lobjAction)

        ActionMenus.showWithTitle(this, Translator.translate("Please select a storage place"), lobjActions, false)
    }

    /**
     * Every entry has the same title and no shortcut key, so they can be told apart only by their
     * description, which is the path itself.
     */
    private fun addStorageShortcuts(pobjActions: ArrayList<MenuAction>) {
        var lobjAction: MenuAction
        for (lstrPath in storageDirs) {
            lobjAction = MenuAction.create(Translator.translate("Storage Place"), R.drawable.vct_sd_storage)
            lobjAction.description = lstrPath
            lobjAction.priority = MenuAction.Priority.MEDIUM
            lobjAction.actionListener = ActionListener{navigateTo(lstrPath)}
            pobjActions.add(lobjAction)
        }
    }

    /**
     * A new dialog is built on each call. newFolderDialog and folderNameTextBox are pointed at it
     * so that createFolder can read the name and dismiss it. The default name is selected when the
     * dialog shows, so typing replaces it.
     */
    private fun showNewFolderDialog() {
        val lobjDialog = Dialog(this)
        newFolderDialog = lobjDialog
        lobjDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        lobjDialog.setContentView(R.layout.dlg_new_folder)
        val lobjCreate = ViewUtils.findPlainButton(lobjDialog, R.id.BTN_OK)
        lobjCreate.setOnClickListener {
            createFolder()
        }

        val lobjCancel = ViewUtils.findPlainButton(lobjDialog, R.id.BTN_CANCEL)
        lobjCancel.setOnClickListener {
            lobjDialog.dismiss()
        }
        val lobjTextBox = ViewUtils.findTextBox(lobjDialog, R.id.TXT_FOLDER_NAME)
        folderNameTextBox = lobjTextBox
        if (StringUtil.isNotEmpty(defaultFolderName)) {
            folderNameTextBox.setText(defaultFolderName)
        }
        lobjDialog.setOnShowListener {
            lobjTextBox.requestFocus()
            lobjTextBox.selectAll()
        }
        lobjDialog.show()
    }

    /**
     * The path is built by string concatenation and mkdir creates only one level. It returns false
     * when the folder already exists, the parent is missing or writing is denied. A name such as
     * "a/b" fails unless "a" already exists. On failure the dialog stays open so the name can be
     * edited.
     */
    private fun createFolder() {
        if (folderNameTextBox.isEmpty) {
            Dialogs.showWarning(Translator.translate("The folder name can not be empty"), this)
            return
        }
        val lstrPath = currentPath.absolutePath+"/"+folderNameTextBox.text

        if (!File(lstrPath).mkdir()) {
            var lstrError = Translator.translate("Error trying to create the new folder.")+"\n"
            lstrError += Translator.translate("Please, review the folder name and make sure that it only contains a-z and 0-9 characters.")+"\n"
            lstrError += Translator.translate("You could also try to create the folder in another location.")
            Dialogs.showAlert(this, lstrError, null, Dialogs.IconType.ERROR, Translator.translate("Error") )
        } else {
            Toast.makeText(this, Translator.translate("The new folder has been created"), Toast.LENGTH_SHORT).show()
            newFolderDialog.dismiss()
            refreshList()
        }
    }

    /**
     * The locked look shows when the current folder cannot be written and read-only folders are
     * not allowed. Its description repeats readOnlyMessage.
     */
    private fun setLockedSaveAction() {
        saveAction.title = Translator.translate("Locked")
        saveAction.iconId = R.drawable.vct_lock
        saveAction.description = readOnlyMessage
    }

    private fun setSelectSaveAction() {
        saveAction.title = Translator.translate("Select")
        saveAction.iconId = R.drawable.save
        saveAction.description = Translator.translate("Select the current folder and close this window")
    }

    /**
     * Swaps back to the saved folder and clears the history. Example: going from /a to /a/b and
     * then back shows /a, and refreshList disables Back until the next move.
     */
    private fun goBack() {
        currentPath = previousPath!!
        previousPath = null
        this.refreshList()
    }

    /**
     * parentFile is null only at the top of the path, such as "/", where a toast is shown instead
     * and the history is left as it is.
     */
    private fun goUp() {
        val lobjParent = currentPath.parentFile
        if (lobjParent != null) {
            previousPath = currentPath
            currentPath = lobjParent
            this.refreshList()
        } else {
            Toast.makeText(this, Translator.translate("You are in the root folder"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A path that does not exist is ignored without any message. An existing plain file is
     * accepted, and refreshList then finds listFiles null and lists at most the ".." entry.
     */
    private fun navigateTo(pstrPath: String) {
        val lobjPath = File(pstrPath)
        if (!lobjPath.exists()) {
            return
        }
        previousPath = currentPath
        currentPath = lobjPath
        this.refreshList()
    }

    /**
     * saveAction is created directly and set to the Select look before it is registered, so it has
     * a title from the start. refreshList later needs both saveAction and goBackAction to be
     * assigned here.
     */
    override fun configureMenu(pobjActionManager: ActionMenuManager) {
        var lobjAction: MenuAction

        saveAction = MenuAction()
        this.setSelectSaveAction()
        pobjActionManager.registerAction(saveAction)
        saveAction.priority = MenuAction.Priority.MEDIUM
        saveAction.shortcutKey = KeyCode.KEY_S
        saveAction.actionListener = ActionListener {confirmSelection()}

        lobjAction = pobjActionManager.addAction(Translator.translate("Cancel"), R.drawable.cancel)
        lobjAction.description = Translator.translate("Cancel the folder selection and close this window")
        lobjAction.priority = MenuAction.Priority.MEDIUM
        lobjAction.actionListener = ActionListener{finish()}

        lobjAction = pobjActionManager.addAction(Translator.translate("Up"), R.drawable.vct_up)
        lobjAction.description = Translator.translate("Go to the parent folder")
        lobjAction.priority = MenuAction.Priority.MEDIUM
        lobjAction.shortcutKey = KeyCode.KEY_U
        lobjAction.actionListener = ActionListener{goUp()}

        lobjAction = pobjActionManager.addAction(Translator.translate("New Folder"), R.drawable.vct_new_folder)
        lobjAction.description = Translator.translate("Create a new folder in the current location")
        lobjAction.priority = MenuAction.Priority.MEDIUM
        lobjAction.shortcutKey = KeyCode.KEY_N
        lobjAction.actionListener = ActionListener{showNewFolderDialog()}

        lobjAction = pobjActionManager.addAction(Translator.translate("Quick Access"), R.drawable.vct_compass)
        lobjAction.description = Translator.translate("Go directly to predefined locations")
        lobjAction.priority = MenuAction.Priority.MEDIUM
        lobjAction.shortcutKey = KeyCode.KEY_A
        lobjAction.actionListener = ActionListener{showQuickAccess()}

        goBackAction = pobjActionManager.addAction(Translator.translate("Go Back"), R.drawable.vct_undo)
        goBackAction.description = Translator.translate("Return to the previous locations")
        goBackAction.priority = MenuAction.Priority.MEDIUM
        goBackAction.shortcutKey = KeyCode.KEY_Z
        goBackAction.actionListener = ActionListener{goBack()}
    }

    /**
     * The order matters: currentPath, the list views, the adapter and the lateinit lock icon must
     * all be set before the final refreshList, which uses every one of them.
     */
    public override fun onPostInit() {
        super.onPostInit()
        formParameters = getFormData()
        if (formParameters.title != null) {
            title = formParameters.title
        } else {
            title = Translator.translate("Please, select a folder")
        }
        showHidden = formParameters.showHidden
        allowReadOnly = formParameters.allowReadOnly
        resultListener = formParameters.resultListener
        defaultFolderName = formParameters.defaultFolderName

        pathLabel = ViewUtils.findLabel(this, R.id.LBL_PATH)
        permissionsImage = ViewUtils.findImageView(this, R.id.IMV_PERMISSIONS)

        loadInitialPath()
        listView = ViewUtils.findStandardListView(this, R.id.LVW_LIST)
        val emptyLabel = ViewUtils.findLabel(this, R.id.LBL_EMPTY)
        listView.emptyView = emptyLabel

        adapter = FileListAdapter(listView)
        listView.adapter = adapter
        listView.onItemClickListener = OnItemClickListener{
            _,_,position,_ ->
            openItem(position)
        }
        loadDrawables()
        this.refreshList()
    }

    protected fun loadDrawables() {
        lockIndicator = getOverlayDrawable(R.drawable.vct_lock_s1)
        unlockIndicator = getOverlayDrawable(R.drawable.vct_unlock_s1)
    }


    /**
     * Carries the caller's settings into onPostInit. With the defaults, the title is a generic
     * prompt, the start folder is the external storage root, read-only folders are refused, hidden
     * folders are hidden and no folder name is prefilled.
     */
    class FormParameters: BaseFormActivity.FormData() {
        var title: String? = null
        var path: String? = null
        var allowReadOnly = false
        var showHidden = false
        var resultListener: FolderSelectListener? = null
        var defaultFolderName = ""
    }

    /**
     * Compares names without regard to case by upper-casing both in the default locale. Names that
     * differ only in case compare equal, and since sortWith is stable they keep the order
     * listFiles gave.
     */
    private class FileNameComparator: Comparator<File> {
        override fun compare(pFilObject1: File, pFilObject2: File): Int {
            var lstrItem1 = pFilObject1.name
            var lstrItem2 = pFilObject2.name
            lstrItem1 = lstrItem1.uppercase(Locale.getDefault())
            lstrItem2 = lstrItem2.uppercase(Locale.getDefault())
            return lstrItem1.compareTo(lstrItem2)
        }
    }
}
