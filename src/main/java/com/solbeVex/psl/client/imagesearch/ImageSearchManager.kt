package com.solbeVex.psl.client.imagesearch

import app.collection.StringKeyMap
import app.core.i18n.Translator
import org.torsaNix.ItfApplicationBase
import org.torsaNix.background.BusinessLogicDispatcher
import org.torsaNix.forms.BaseFormActivity

class ImageSearchManager
{
   var accountIndex = -1
   private var previousAccountIndex = -1
   lateinit var activeEngine: String
   private lateinit var previousEngine: String
   lateinit var engineDetails: StringKeyMap<Any>

   private lateinit var callback: SearchCallback
   private lateinit var errorCallback: ErrorCallback

   private lateinit var searchText: String
   private var contextInfo: ContextInformation? = null

   private var needsSave = false

   private val engines = StringKeyMap<SearchEngine>()

   private val settings = BusinessLogicDispatcher.getInstance()
   private val log = ItfApplicationBase.getInstance()

   class SearchCallback(val onSearchFinished: (SearchResponseParams) -> Unit)

   class ErrorCallback(val onSearchFinishedWithErrors: (SearchError) -> Unit)

   class SearchError()
   {
      lateinit var error: String
      lateinit var detailedError: String
   }

   lateinit var parentForm: BaseFormActivity

   fun initialize()
   {
      addDefaultEngine()
   }

   private fun selectNextEngine(): Boolean
   {
      // Paging through an existing context stays on its engine and never switches.
      if (contextInfo != null)
         return false

      var nextEngineFound = false
      val engineIterator = engines.values.iterator()

      // Active engines will be searched in the same sequence they are in the engine list
      while (engineIterator.hasNext())
      {
         val singleEngine = engineIterator.next()

         // Engines are iterated from the same map, so this check is always true for them. It only
         // flags a save when an ID is missing.
         if (!engines.containsKey(singleEngine.engineId))
         {
            needsSave = true
         }
         else if (singleEngine.engineId == activeEngine)
         {
            // Found current engine, advance to the next one
            nextEngineFound = true
         }
         else
         {
            if (nextEngineFound)
            {
               // We already has found the current engine, so we select the next one in the list
               activeEngine = singleEngine.engineId
               // At this moment we set the initial account that may be used for the engine
               accountIndex = 0
               // A newly chosen engine begins at its first account.
               return true
            }
         }
      }

      val firstEngine = engines.getFirst()
      // No engine follows the current one, so we wrap around to the first one
      if (activeEngine != firstEngine.engineId)
      {
         activeEngine = firstEngine.engineId
         // At this moment we set the initial account that may be used for the engine
         accountIndex = 0
         return true
      }

      return false
   }

   private fun addDefaultEngine()
   {
      val googleEngine = GoogleSearchEngine()
      engines.add(googleEngine.engineId, googleEngine)

      // The active engine is the first element in the list
      if (activeEngine == "")
         activeEngine = engines.getFirst().engineId
      // It is checked if the current engine exists in the list. If it does not, the active engine is set to become
      // the first one in the list and needsSave is raised.
      else if (!engines.containsKey(activeEngine))
      {
         activeEngine = engines.getFirst().engineId
         needsSave = true
      }
   }

   private fun performSearch()
   {
      // performSearch needs the engine details and the search state to be set first.
      val currentEngine = engines.objSafeGet(activeEngine)
      currentEngine.start(engineDetails, accountIndex)

      val finishedCallback = SearchCallback{ response -> persistAndNotify(response) }
      val failedCallback = ErrorCallback{ handleFailure() }

      currentEngine.search(searchText, finishedCallback, failedCallback, contextInfo)
   }

   private fun handleFailure()
   {
      // The search fails once switching brings it back to the engine it started on.
      if (!selectNextEngine() || (activeEngine == previousEngine))
      {
         val error = SearchError()
         error.error = Translator.translate("Error found while searching images")
         error.detailedError = Translator.translate("Error found while searching images. Please, try again later or use the Web Browser search")
         errorCallback.onSearchFinishedWithErrors(error)
      }
      else
      {
         performSearch()
      }
   }

   private fun persistAndNotify(response: SearchResponseParams)
   {
      val currentEngine = engines.objSafeGet(activeEngine)

      accountIndex = currentEngine.accountIndex

      // Nothing changed since the last search, so there is nothing to save.
      if ((activeEngine == previousEngine) &&
         (accountIndex == previousAccountIndex))
      {
         notifyCallback(response)
      }
      else if (needsSave || !currentEngine.isExhausted)
      {
         settings.addPendingInput("strActiveEngine", activeEngine)
         settings.addPendingInput("intActiveAccount", accountIndex)
         // The caller is notified only after saving finishes, so results arrive after the save.
         settings.setCallback{ notifyCallback(response) }
         settings.setCleanupOnFinish(true)
         settings.execute(
            "functions.ClsImageSearchFunction",
            "saveSettings",
            parentForm,
            Translator.translate("Saving information..."))
      }
      else
      {
         notifyCallback(response)
      }
   }

   private fun notifyCallback(response: SearchResponseParams)
   {
      // Reset on every path, including the one that never saved. A save failure is only logged and
      // never stops results from reaching the caller.
      settings.setCleanupOnFinish(false)
      if (settings.hasErrors())
         log.reportError("Error found while persisting the current engine and account", settings.errorMessage)

      callback.onSearchFinished(response)
   }

   fun search(
      pStrSearchText: String,
      pObjCallback: SearchCallback,
      pObjErrorCallback: ErrorCallback,
      contextInfo: ContextInformation?)
   {
      // The starting engine and account are captured so the failure and save logic can compare
      // against them.
      previousEngine = activeEngine
      previousAccountIndex = accountIndex
      searchText = pStrSearchText
      callback = pObjCallback
      errorCallback = pObjErrorCallback
      this.contextInfo = contextInfo
      performSearch()
   }

   class SearchResponseParams()
   {
      lateinit var images: ArrayList<ImageResult>
      lateinit var contextInformation: ContextInformation
      var isMoreAvailable = false
   }

   class ContextInformation()
   {
      var startIndex = 0
      lateinit var engineId: String
   }
}
