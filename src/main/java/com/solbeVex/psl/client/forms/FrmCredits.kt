/*
 * Shows a fixed list of credits and opens a credit's web link when the user taps its row.
 * onPostInit finds the list view, sets an empty-state label on it, attaches a CreditListAdapter
 * and then calls loadCredits. loadCredits builds every CreditItem in code and passes the whole
 * list to the adapter with a single setItems call. A tap goes to onItemClicked, which reads the
 * item back from the adapter by its row position and hands its URL to openUrl. openUrl does
 * nothing for an empty URL and otherwise starts a view intent.
 */
package com.solbeVex.psl.client.forms

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import app.core.text.StringUtil
import app.core.i18n.Translator
import com.solbeVex.psl.R
import com.solbeVex.psl.client.ui.CreditListAdapter
import org.torsaNix.ViewUtils
import org.torsaNix.guiComponents.ItfLabel

class FrmCredits : PslBaseForm() {
    init {
        // Runs during construction, so the layout id is set before onPostInit looks up LVW_LIST
        // and LBL_EMPTY, which must exist in this layout.
        contentLayoutId = R.layout.frm_credits
    }

    /**
     * Assigned only in onPostInit; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var listView: ListView
    /**
     * Must be the same object that is set on listView, because onItemClicked maps a tapped row
     * position to an item through this adapter's list.
     */
    private lateinit var adapter: CreditListAdapter

    /**
     * The order matters: super first, then the views, then the adapter, and loadCredits last,
     * because loadCredits calls adapter.setItems and needs the adapter to be assigned already.
     */
    override fun onPostInit() {
        super.onPostInit()
        title = Translator.translate("Additional Application Credits")
        listView = ViewUtils.findListView2(this, R.id.LVW_LIST)
        val label: ItfLabel = ViewUtils.findLabel(this, R.id.LBL_EMPTY)
        // While the adapter has no rows, for example before setItems runs, the list view shows
        // this label in place of the rows.
        listView.emptyView = label

        adapter = CreditListAdapter(listView)
        listView.adapter = adapter
        // Forwards all four listener arguments, but only position is used further on.
        listView.setOnItemClickListener { parent, view, position, id ->
            onItemClicked(parent, view, position, id)
        }

        loadCredits()
    }

    /**
     * Adds entries in display order, so the order of the blocks is the order of the rows. Each
     * block creates a new CreditItem, sets its description and URL, then adds it. Entries with an
     * empty URL still show up, but tapping them does nothing.
     */
    private fun loadCredits() {
        val credits = ArrayList<CreditListAdapter.CreditItem>()

        // The credit variable is reused between blocks. Each block must assign a fresh CreditItem
        // before setting fields; otherwise it would change an object that is already in the list.
        var credit = CreditListAdapter.CreditItem()
        credit.description = "IT Framework"
        // An empty URL marks a credit that has no link, and openUrl returns early for it.
        credit.url = ""
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        // Only the prefix goes through the translator; the name is appended unchanged after it.
        credit.description = Translator.translate("German translation: ") + "Anna Beispiel"
        credit.url = ""
        credits.add(credit)

        // ==================================
        // Applications
        // ==================================
        credit = CreditListAdapter.CreditItem()
        // Application credits follow the same pattern: a translated role prefix, then an
        // untranslated product name, and a web link.
        credit.description = Translator.translate("Image Manipulation: ") + "Gimp"
        credit.url = "http://www.gimp.org/"
        credits.add(credit)

        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Vector Graphics Editor: ") + "Inkscape"
        credit.url = "http://www.inkscape.org/"
        credits.add(credit)

        // ==================================
        // Libraries
        // ==================================
        credit = CreditListAdapter.CreditItem()
        // Library credits use fixed English descriptions that are never passed to the translator.
        credit.description = "Java/J2ME implementation of the Tiny Encryption Algorithm"
        credit.url = "http://www.winterwell.com/software/TEA.php"
        credits.add(credit)

        credit = CreditListAdapter.CreditItem()
        credit.description = "SuperSaiyanScrollView"
        credit.url = "https://github.com/nolanlawson/SuperSaiyanScrollView/"
        credits.add(credit)

        credit = CreditListAdapter.CreditItem()
        credit.description = "Glide - Image downloading and caching library"
        credit.url = "https://github.com/bumptech/glide"
        credits.add(credit)

        credit = CreditListAdapter.CreditItem()
        credit.description = "OkHttp - An HTTP & SPDY client for Android and Java applications"
        credit.url = "http://square.github.io/okhttp/"
        credits.add(credit)

        credit = CreditListAdapter.CreditItem()
        credit.description = "Okio - Input/Output library"
        credit.url = "https://github.com/square/okio"
        credits.add(credit)

        credit = CreditListAdapter.CreditItem()
        credit.description = "AndroidViewAnimations - Cute view animation collection"
        credit.url = "https://github.com/daimajia/AndroidViewAnimations/"
        credits.add(credit)

        credit = CreditListAdapter.CreditItem()
        credit.description = "Minimal Json - A fast and small JSON parser and writer for Java"
        credit.url = "https://github.com/ralfstx/minimal-json"
        credits.add(credit)

        credit = CreditListAdapter.CreditItem()
        credit.description = "Database Manager for your Android SQLite database"
        credit.url = "https://github.com/sanathp/DatabaseManager_For_Android"
        credits.add(credit)

        credit = CreditListAdapter.CreditItem()
        credit.description = "TedPermission"
        credit.url = "https://github.com/ParkSangGwon/TedPermission"
        credits.add(credit)

        credit = CreditListAdapter.CreditItem()
        credit.description = "uCrop"
        credit.url = "https://github.com/Yalantis/uCrop"
        credits.add(credit)

        // ==================================
        // Graphic Design
        // ==================================
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Free Icon Database")
        credit.url = "https://www.flaticon.com/"
        credit = CreditListAdapter.CreditItem()
        // Every graphic design row uses the same translated description, so these rows differ only
        // by their URL, which is shown only after a tap opens it.
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.bazaardesigns.com/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://artist-a.example/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://icondrawer.com/free.php"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://kde-look.org/usermanager/search.php?username=artist-b"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://artist-c.example/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://artist-d.example/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.aha-soft.com/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.awicons.com/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.doublejdesign.co.uk/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://artist-h.example/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.famfamfam.com/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.gnome.org/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.icons-land.com/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.iconaholic.com/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.iconarchive.com/artist/artist-e.html"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.iconeden.com/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://ijungle.net/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.kde-look.org/usermanager/search.php?username=artist-f"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://artist-g.example/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.oxygen-icons.org/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.photoshopedia.com/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.quake9.com/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.vistaico.com/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.wbchug.com/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.woothemes.com/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.yellowicon.com/"
        credits.add(credit)
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "https://www.flaticon.com/authors/monkik/"
        credits.add(credit)
        credit = CreditListAdapter.CreditItem()
        credit.description = Translator.translate("Graphic Design")
        credit.url = "http://www.freepik.com/"
        credits.add(credit)
        
        // Hands the finished list to the adapter. Row positions in the list view follow the order
        // of this list; for example, row 0 is the first credit added above.
        adapter.setItems(credits)
    }

    /**
     * Resolves the tapped row by position alone; parent, view and id are ignored.
     */
    private fun onItemClicked(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val items: ArrayList<CreditListAdapter.CreditItem> = adapter.getItems()
        // The position comes from the list view backed by this adapter, so it indexes the same
        // list that was passed to setItems. For example, position 2 selects the third credit
        // added.
        val item: CreditListAdapter.CreditItem = items[position]
        // Empty for the credits that have no link; openUrl handles that case.
        val url: String = item.url
        openUrl(url)
    }

    /**
     * Takes a nullable String, so callers may pass null.
     */
    private fun openUrl(url: String?) {
        // Returns without doing anything when StringUtil.isEmpty reports the URL as empty. The
        // credits whose URL is set to "" therefore open nothing.
        if (StringUtil.isEmpty(url)) {
            return
        }
        // ACTION_VIEW with the parsed URI lets Android choose an app that handles the URI's
        // scheme, typically a browser for http and https links.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }
}
