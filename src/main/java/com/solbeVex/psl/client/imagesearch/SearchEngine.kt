/*
 * Base class for image search engines, holding the engine id, the current account index and an
 * exhaustion flag that callers read after a search. start must run before search. It loads the
 * accounts and seeds accountIndex only on its first call, so later calls keep the index the engine
 * has moved to.
 */
package com.solbeVex.psl.client.imagesearch

import app.collection.StringKeyMap
import app.error.ErrorReporter
import org.torsaNix.ItfApplicationBase
import java.io.IOException

abstract class SearchEngine()
{
   private var started = false

   private val log = ItfApplicationBase.getInstance()

   lateinit var engineId: String
      protected set

   var accountIndex = -1
   var isExhausted = false
      protected set

   fun start(
      pCltSearchEngineDetails: StringKeyMap<Any>,
      accountIndex: Int)
   {
      if (!started)
      {
         loadAccounts(pCltSearchEngineDetails)
         this.accountIndex = accountIndex
         started = true
      }
   }

   protected abstract fun loadAccounts(pCltSearchEngineDetails: StringKeyMap<Any>)

   protected fun logError(pObjError: IOException)
   {
      // The report puts the engine id and account index ahead of the cause chain.
      val error = "Engine ID: $engineId\nAccount ID: $accountIndex\n" + ErrorReporter.buildCauseReport(pObjError)
      log.reportError("Search image error found", error)
   }

   abstract fun search(
      pStrSearchText: String,
      pObjCallback: ImageSearchManager.SearchCallback,
      pObjErrorCallback: ImageSearchManager.ErrorCallback,
      contextInfo: ImageSearchManager.ContextInformation?)
}
