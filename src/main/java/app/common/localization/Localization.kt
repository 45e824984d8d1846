package app.common.localization

/**
 * The application's LocalizationManager, for Kotlin callers: objLocalization.cltLanguages.
 */
val objLocalization: LocalizationManager
    get() = LocalizationManager.getInstance()
