package com.solbeVex.psl.client

import androidx.core.content.FileProvider

/**
 * All behaviour comes from FileProvider; this class adds nothing.
 */
class ClsGenericFileProvider : FileProvider()
