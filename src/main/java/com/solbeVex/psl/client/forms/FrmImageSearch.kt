/*
 * Shows a form that searches images and hands the decoded full URL of the tapped image to a
 * caller-supplied handler. onPostInit reads the form parameters, builds the views and asks the
 * server session for search-engine settings. The session callback configures an ImageSearchManager
 * and may start a search. Results come back through callbacks that update a results list shared
 * with the grid adapter and release the busy count and wait dialog. Fetch-more reuses the stored
 * search context, editing the text disables it, and voice input uses request code 1.
 */
package com.solbeVex.psl.client.forms

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import app.error.ErrorReporter
import app.core.text.StringUtil
import app.core.i18n.Translator
import com.solbeVex.psl.R
import com.solbeVex.psl.client.imagesearch.ImageResult
import com.solbeVex.psl.client.imagesearch.ImageSearchManager
import com.solbeVex.psl.client.ui.ImageListAdapter
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import org.torsaNix.ItfApplicationBase
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.guiComponents.ItfActionButton
import org.torsaNix.guiComponents.ItfTextBox
import org.torsaNix.dialogs.Dialogs

/**
 * A form allowing the user to search images on search engines.
 *
 * This class is related to the 'ClsImageSearchFunction' server-side object.
 * Check the description there for further reference.
 */
class FrmImageSearch : PslBaseForm() {

    /**
     * Caller options, read once in onPostInit; a null title falls back to a translated default.
     */
    class FormParameters : PslBaseForm.FormOptions() {
        var title: String? = null
            private set
        var selectionHandler: ImageSelectionHandler? = null
        var initialSearchText: String? = null
    }

    /**
     * Called with the decoded full URL of the tapped image, just before the form finishes.
     */
    class ImageSelectionHandler(val imageSelected:(imageUrl: String)-> Unit)

    /**
     * This data holds the user assigned custom data for this form.
     */
    private lateinit var formParameters: FormParameters

    /**
     * Set in onPostInit, so reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var gridView: GridView
    private lateinit var gridAdapter: ImageListAdapter
    private lateinit var searchTextBox: ItfTextBox

    /**
     * Stays null when the caller gave no handler, and then grid taps do nothing.
     */
    private var imageSelectionHandler: ImageSelectionHandler? = null

    private lateinit var fetchMoreAction: MenuAction
    /**
     * Replaced by every startSearch; showResults and showError dismiss whichever dialog is
     * current.
     */
    private lateinit var waitDialog: ProgressDialog

    /**
     * Assigned only in showResults, so fetch-more stays disabled until the first successful
     * response gives it a value.
     */
    private lateinit var searchContext: ImageSearchManager.ContextInformation

    /**
     * The same list instance is given to ImageListAdapter, so changing it here changes what the
     * grid shows.
     */
    private val results = ArrayList<ImageResult>()

    /**
     * Left empty unless the caller supplies text, and then loadFormDataCallback starts no search.
     */
    private var initialSearchText: String = ""

    /**
     * The position i indexes results directly because the adapter was built on that same list.
     */
    private fun handleItemClick(view: AdapterView<*>, view1: View, i: Int, l: Long) {
        val selectionHandler = imageSelectionHandler ?: return
        val result = results[i] ?: return

        // Decoding turns escapes such as "a%20b" into "a b"; if it fails, an error dialog shows
        // and the form stays open.
        val imageUrl = try {
            // The full image URL is decoded and passed to the handler; it also appears in the
            // error report.
            URLDecoder.decode(result.fullUrl, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            val txtCause = "Unexpected error decoding a URL\nUrl: ${result.fullUrl}" +
                    "\n${ErrorReporter.buildCauseReport(e)}"
            Dialogs.showUnexpectedError(Translator.t("Unexpected error getting the image"), txtCause, this)
            return
        }
        selectionHandler.imageSelected(imageUrl)
        finish()
    }

    /**
     * Balances the incrementBusyCount in startSearch and leaves the results and fetch-more state
     * unchanged.
     */
    private fun showError(error: ImageSearchManager.SearchError) {
        ItfApplicationBase.decrementBusyCount()
        Dialogs.showAlert(this, error.detailedError, null, Dialogs.IconType.ERROR, error.error)
        waitDialog.dismiss()
    }

    /**
     * Stores the returned context so a later fetch-more continues from this response.
     */
    private fun showResults(response: ImageSearchManager.SearchResponseParams) {
        ItfApplicationBase.decrementBusyCount()
        searchContext = response.contextInformation
        // Auto-notify is off while appending so the grid refreshes once, through the explicit
        // notify, instead of once per image.
        gridAdapter.setNotifyOnChange(false)
        appendResults(response.images)
        gridAdapter.notifyDataSetChanged()
        gridAdapter.setNotifyOnChange(true)
        // Scrolls to the top on every response, fetch-more included.
        gridView.setSelection(0)

        // Fetch-more is enabled only when the engine reports more results.
        fetchMoreAction.setEnabled(response.isMoreAvailable)
        waitDialog.dismiss()
    }

    private val searchService = ImageSearchManager()
    /**
     * A null context starts a fresh search, and a stored context continues the previous one.
     */
    private fun startSearch(contextInfo: ImageSearchManager.ContextInformation?){
        val searchText = searchTextBox.stringValue
        // Returns before the dialog and busy count, so an empty box leaves nothing to release.
        if (StringUtil.isEmpty(searchText)) return

        waitDialog = ProgressDialog.show(this, Translator.t("Processing"), Translator.t("Searching images..."))

        val callback = ImageSearchManager.SearchCallback { searchResponseParams -> showResults(searchResponseParams) }
        val error    = ImageSearchManager.ErrorCallback { searchError -> showError(searchError) }

        ItfApplicationBase.incrementBusyCount()
        searchService.search(searchText, callback, error, contextInfo)
    }

    /**
     * Any edit disables fetch-more because the stored context belongs to the old text; only a new
     * response enables it again.
     */
    private fun onSearchTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (fetchMoreAction.isEnabled()) fetchMoreAction.setEnabled(false)
    }

    private fun startVoiceInput() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        // Request code 1 is the one onActivityResult routes to handleVoiceResult.
        startActivityForResult(intent, 1)
    }

    private fun handleVoiceResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return

        val recognizedPhrases = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) ?: return
        // Uses the first phrase, which RecognizerIntent ranks as most likely. Setting the text
        // fires onSearchTextChanged but starts no search.
        searchTextBox.setText(recognizedPhrases[0])
    }

    /**
     * Initiates a search for the text in the search box.
     */
    private fun onSearchClicked() {
        hideKeyboard()
        startSearch(null)
    }

    /**
     * Takes the images from [list] and adds them to the results, clearing them first
     * when the search starts from the first result.
     */
    private fun appendResults(list: ArrayList<ImageResult>) {
        // A fresh search replaces the list. For example, a continuation whose startIndex is 20
        // keeps the earlier images and adds to them.
        if (searchContext.startIndex == 0) results.clear()

        for (d in list) results.add(d)
    }

    private fun retrySearch() {
        // Passing the stored context lets the manager fetch the next page for the same query.
        startSearch(searchContext)
    }

    /**
     * Builds the search, fetch-more and voice buttons, each wrapping a MenuAction that holds its
     * label, icon, description and listener.
     */
    private fun setupViews() {
        searchTextBox = ViewUtils.txtFindTextBox(this, R.id.TXT_SEARCH)
        searchTextBox.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                this@FrmImageSearch.onSearchTextChanged(s, start, before, count)
            }

            override fun afterTextChanged(s: Editable) = Unit
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
        })

        val searchActionBtn = MenuAction.create(Translator.t("Search"), R.drawable.vct_search)
        searchActionBtn.setDescription(Translator.t("Search images that match the entered text"))
        searchActionBtn.setPriority(MenuAction.Priority.MEDIUM)
        searchActionBtn.setActionListener { onSearchClicked() }
        val button = ViewUtils.btnFindActionButton(this, R.id.BTN_SEARCH)
        button.setObjAction(searchActionBtn)
        button.setObjPopupTip(ActionMenuManager.createPopup(this))

        val fetchMoreActionBtn = MenuAction.create(Translator.t("Fetch More Results"), R.drawable.vct_fetch_more)
        fetchMoreActionBtn.setDescription(Translator.t("Retrieve additional results from the Internet"))
        fetchMoreActionBtn.setPriority(MenuAction.Priority.MEDIUM)
        fetchMoreActionBtn.setActionListener { retrySearch() }
        val fetchMoreButton = ViewUtils.btnFindActionButton(this, R.id.BTN_FETCH_MORE_RESULTS)
        fetchMoreButton.setObjAction(fetchMoreActionBtn)
        fetchMoreButton.setObjPopupTip(ActionMenuManager.createPopup(this))
        fetchMoreAction = fetchMoreActionBtn
        // Disabled until a search response says more results exist.
        fetchMoreAction.setEnabled(false)

        val voiceActionBtn = MenuAction.create(Translator.t("Voice Input"), R.drawable.microphone)
        voiceActionBtn.setDescription(Translator.t("Enable to enter a search text using speech recognition"))
        voiceActionBtn.setPriority(MenuAction.Priority.MEDIUM)
        voiceActionBtn.setActionListener { startVoiceInput() }
        val voiceInputButton: ItfActionButton = ViewUtils.btnFindActionButton(this, R.id.BTN_VOICE_SEARCH)
        voiceInputButton.setObjAction(voiceActionBtn)
        voiceInputButton.setObjPopupTip(ActionMenuManager.createPopup(this))
        // Hidden when the app reports no speech recognition.
        if (!itfApp.isSpeechRecognitionAvailable()) voiceInputButton.setVisibility(View.GONE)
    }

    /**
     * Server-side function that session.execute calls to get the form data.
     */
    private val functionName = "functions.ClsImageSearchFunction"

    init {
        contentLayoutId = R.layout.frm_image_search
    }

    /**
     * The callback is registered before execute so the session response runs loadFormDataCallback.
     */
    private fun loadFormData() {
        session.setCallback { loadFormDataCallback() }
        session.execute(functionName, "retrieveFormData", this, Translator.t("Retrieving form data..."))
    }

    /**
     * Configures the search service with the engine settings retrieved from the server
     * and starts the initial search, if there is an initial search text.
     */
    private fun loadFormDataCallback() {
        val engines = session.getMap("cltSearchEngines")
        searchService.engineDetails = engines

        val enginePrefix = session.getString("strActiveEngine")
        searchService.activeEngine = enginePrefix

        searchService.accountIndex = session.getInt("intActiveAccount")

        // parentForm and the engine settings are assigned before initialize.
        searchService.parentForm = this
        searchService.initialize()

        // Runs only after the service is configured, so the first search uses the server's engine
        // settings.
        if (!StringUtil.isEmpty(initialSearchText)) {
            searchTextBox.setText(initialSearchText)
            startSearch(null)
        }
    }

    /**
     * loadFormData comes last so its callback finds searchTextBox and the grid already set up.
     */
    public override fun onPostInit() {
        super.onPostInit()

        this.formParameters = this.getFormData<FrmImageSearch.FormParameters>()
        if (formParameters.title != null) setTitle(formParameters.title)
        else                              setTitle(Translator.t("Image Search"))

        imageSelectionHandler = formParameters.selectionHandler
        if (formParameters.initialSearchText != null) initialSearchText = formParameters.initialSearchText!!

        setupViews()

        // The grid's adapter reads results, and taps are routed to handleItemClick.
        gridView = ViewUtils.findView(this, R.id.GRD_GRID, GridView::class.java) as GridView
        val lblEmpty = ViewUtils.lblFindLabel(this, R.id.LBL_EMPTY)
        gridView.setEmptyView(lblEmpty)
        gridAdapter = ImageListAdapter(this, results)
        gridView.adapter = gridAdapter
        gridView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l -> handleItemClick(adapterView, view, i, l) }
        loadFormData()
    }

    /**
     * Only request code 1, the voice request, is handled here; all other codes go to the base
     * form.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
            handleVoiceResult(resultCode, data)
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object

}
