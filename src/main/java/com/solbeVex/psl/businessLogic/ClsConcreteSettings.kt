package com.solbeVex.psl.businessLogic

import org.belleVio.ClsOverridableSettings

/**
 * Settings of this application; it keeps every default of the framework.
 */
class ClsConcreteSettings : ClsOverridableSettings()
