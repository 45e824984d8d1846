package app.core.i18n

import app.common.localization.LocalizationManager

/**
 * Gives a text in the current language: the text is looked up in the translations of the language
 * the LocalizationManager has applied, and comes back as it stands where there is none (or no
 * manager yet).
 */
object Translator {

    @JvmStatic
    fun translate(text: String): String {
        // Null until a LocalizationManager is built. Until then texts come back as they stand
        // instead of failing.
        val manager = LocalizationManager.getInstance() ?: return text
        return manager.translate(text)
    }

    @JvmStatic
    fun t(text: String): String = translate(text)
}

/**
 * Kotlin form of Translator.translate: "Text".undo().
 */
fun String.undo(): String = Translator.translate(this)
