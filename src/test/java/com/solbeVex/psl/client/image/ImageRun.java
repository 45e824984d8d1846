package com.solbeVex.psl.client.image;

import static com.solbeVex.psl.testing.AppTestRun.map;
import static com.solbeVex.psl.testing.AppTestRun.waitFor;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.testing.AppTestRun;

import java.net.URL;

import org.torsaNix.guiComponents.ItfListView;
import org.torsaNix.guiComponents.holder.RowHolder;

import app.collection.StringKeyMap;

/**
 * What the image tests add to AppTestRun: the row pictures (Picasso loads them in the background),
 * the image search stand-in (started when nothing answers) and the search accounts the server hands out.
 */
final class ImageRun {

	/** The image search stand-in (stubs/image_search.py) and the key it accepts by default. */
	static final String SEARCH_URL = "http://127.0.0.1:8090/customsearch/v1";
	static final String SEARCH_KEY = "stub-key";

	private ImageRun() {
	}

	/** The picture the list shows in the row whose description is given, once it is loaded. */
	static Drawable rowImage(Activity form, String description) {
		ItfListView list = form.findViewById(R.id.LVW_LIST);
		int position = AppTestRun.position(list, description);
		// A row built with no view to reuse; its tag is the RowHolder whose image view Picasso
		// fills. The wait below ends only once the drawable is Picasso's, not any other drawable
		// set first.
		ImageView image = ((RowHolder) list.getItemAdapter().getView(position, null, list).getTag()).image;
		// the image loader (Picasso) loads it in the background
		waitFor(() -> image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
		return image.getDrawable();
	}

	/** The image search stand-in (stubs/image_search_start.sh); the app is pointed at it. */
	static void imageSearch() throws Exception {
		// The port (8090) comes from SEARCH_URL; the script is started only when nothing answers
		// there, and it gets the port through IMAGE_SEARCH_PORT.
		AppTestRun.startIfSilent(new URL(SEARCH_URL).getPort(), "stubs/image_search_start.sh", "IMAGE_SEARCH_PORT");
		// The app takes the search address from this system property; ImageSearchTest clears it
		// after each test.
		System.setProperty("ImageSearchUrl", SEARCH_URL);
	}

	/**
	 * The image search accounts the server hands the app (SEARCH_ENGINES_ACCOUNT_DETAILS, engine
	 * GOOGLE, in order), each an API key; the saved active engine and account are cleared.
	 */
	static void searchAccounts(String... apiKeys) throws Exception {
		// The updates are keyed "0", "1", ... in the order they are added: both deletes first,
		// then one insert per key.
		StringKeyMap<Object> updates = new StringKeyMap<>();
		updates.add("0", update("DELETE FROM SEARCH_ENGINES_ACCOUNT_DETAILS WHERE S_ID_ENGINE = 'GOOGLE'", map()));
		updates.add("1", update("DELETE FROM SETTINGS WHERE S_KEY IN ('strActiveEngine', 'intActiveAccount')", map()));
		for (int i = 0; i < apiKeys.length; i++) {
			// Keys start at "2" after the two deletes, and accounts are ordered from 1. For
			// example, two keys go in as "2" and "3" with intOrder 1 and 2.
			updates.add(Integer.toString(i + 2), update("INSERT INTO SEARCH_ENGINES_ACCOUNT_DETAILS VALUES"
					+ " ('GOOGLE', :intOrder, :strAccount, :strKey, 'stub-engine')",
					map("intOrder", i + 1, "strAccount", "account-" + (i + 1), "strKey", apiKeys[i])));
		}
		AppTestRun.sqlBridge("sql-http-bridge_update.php", map("cltSqlUpdates", updates));
	}

	private static StringKeyMap<Object> update(String sql, StringKeyMap<Object> values) {
		return map("strUpdate", sql, "cltValues", values, "blnSingleUpdate", false);
	}
}
