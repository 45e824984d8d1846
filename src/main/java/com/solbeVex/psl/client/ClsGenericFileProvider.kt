package com.solbeVex.psl.client

import a.d.d.b_2

/**
 * All behaviour comes from b_2; this class adds nothing.
 */
class ClsGenericFileProvider : b_2()
