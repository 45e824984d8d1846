/*
 * Common base of the app's forms: static setters store the application object, preferences and
 * image loader in static fields that every subclass reads, so they must be injected before any
 * form uses them.
 */
package com.solbeVex.psl.client.forms;

import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.Preferences;
import com.solbeVex.psl.client.image.ImageLoader;

import org.torsaNix.forms.BaseFormActivity;

/** Base class of PSL forms; holds the injected global objects. */
public abstract class PslBaseForm extends BaseFormActivity {

    // Inherits FormData  
    public static class FormOptions extends BaseFormActivity.FormData {
    }
    // Static "globals"
    protected static ClsAppPsl pslApp;
    /**
     * Static, so all form instances share one value and a later injection replaces it for every
     * form.
     */
    protected static Preferences settings;
    protected static ImageLoader imageLoader;

    // Static injectors
    public static void setPslApp(ClsAppPsl pslApp) {
        PslBaseForm.pslApp = pslApp;
    }

    public static void setSettings(Preferences settings) {
        PslBaseForm.settings = settings;
    }

    public static void setImageLoader(ImageLoader imageLoader) {
        PslBaseForm.imageLoader = imageLoader;
    }
}
