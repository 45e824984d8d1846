/*
 * Fetches image results from a JSON search API one page of PAGE_SIZE items at a time, rotating
 * through a pool of accounts. search stores the query, callbacks and paging context, picks the
 * starting account and calls requestPage, which sends an asynchronous HTTP request. A success goes
 * to processResponse, which parses items into ImageResult objects and reports them with an updated
 * context. A failure goes to retryWithNextAccount, which tries the next account until the pool
 * comes full circle.
 */
package com.solbeVex.psl.client.imagesearch

import com.eclipsesource.json.JsonArray
import com.eclipsesource.json.JsonObject
import com.eclipsesource.json.WriterConfig
import app.collection.StringKeyMap
import app.remote.HttpRequest
import app.report.Settings
import java.io.IOException

class GoogleSearchEngine: SearchEngine()
{
   companion object
   {
      private const val PAGE_SIZE = 10
   }

   // The search's base URL is a setting (ImageSearchUrl in settings.properties, or a JVM system
   // property of that name), so that a run can point it at a stand-in.
   private val searchUrl = Settings.getSetting(Settings.loadProperties("settings.properties"),
      "ImageSearchUrl", "https://www.googleapis.com/customsearch/v1")

   private val accounts = ArrayList<SearchAccount>()

   private lateinit var searchText: String
   /**
    * Zero-based page of the request being built; requestPage turns it into the API's one-based
    * result offset.
    */
   private var startIndex = 0
   private var contextInfo: ImageSearchManager.ContextInformation? = null

   private lateinit var callback: ImageSearchManager.SearchCallback
   private lateinit var errorCallback: ImageSearchManager.ErrorCallback

   /**
    * The account the current search began with; rotation stops when it comes back to this one.
    */
   private lateinit var previousAccount: SearchAccount

   private lateinit var activeAccount: SearchAccount
   private class SearchAccount
   {
      lateinit var accountId: String
      lateinit var apiKey: String
      lateinit var searchEngineId: String
   }

   init
   {
      engineId = "GOOGLE"
   }

   /**
    * Reads the entry under engineId as a map of per-account string maps, taking strValue1 as the
    * API key and strValue2 as the search engine id.
    */
   override fun loadAccounts(
      pCltSearchEngineDetails: StringKeyMap<Any>)
   {
      val cltAccounts = pCltSearchEngineDetails.cltGetStringKey(engineId)
      val keyIterator = cltAccounts.values

      keyIterator.forEach{
         @Suppress("UNCHECKED_CAST") val cltSearchEngineAccount = it as StringKeyMap<String>
         val account = SearchAccount()
         account.accountId = cltSearchEngineAccount.strGet("strAccountId")
         account.apiKey = cltSearchEngineAccount.strGet("strValue1")
         account.searchEngineId = cltSearchEngineAccount.strGet("strValue2")
         accounts.add(account)
      }
   }

   /**
    * Keeps the API's item order, taking link as the full URL and image.thumbnailLink as the
    * thumbnail.
    */
   private fun parseImages(
      imagesJson: JsonArray): ArrayList<ImageResult>
   {
      val arrImages = ArrayList<ImageResult>()
      val iterator = imagesJson.iterator()

      while (iterator.hasNext())
      {
         val elemToParse = iterator.next()
         val item = elemToParse.asObject()
         val fullUrl = item.get("link").asString()
         val image = item.get("image")
         val thumbUrl = image.asObject().get("thumbnailLink").asString()

         val result = ImageResult(fullUrl, thumbUrl)
         arrImages.add(result)
      }

      return arrImages
   }

   private fun hasNextPage(
      json: JsonObject,
      contextInfo: ImageSearchManager.ContextInformation): Boolean
   {
      // The context's startIndex is the last page delivered, so at 9 (results 91 to 100) no
      // further page is offered, whatever the response says.
      if (contextInfo.startIndex == PAGE_SIZE - 1)
         return false

      val queries = json.get("queries") ?: return false
      val nextPage = queries.asObject().get("nextPage")

      return nextPage != null
   }

   private fun requestPage()
   {
      // Page 0 gives start=1, and page 2 gives start=21.
      val startIndex = startIndex * PAGE_SIZE + 1
      val strURL = searchUrl + "?searchType=image&key=" +
         activeAccount.apiKey + "&cx=" + activeAccount.searchEngineId + "&q=" + java.net.URLEncoder.encode(searchText, "UTF-8") +
         "&start=" + startIndex

      val request = HttpRequest()
      request.setUrl(strURL)
      request.setSuccessListener{ processResponse(it) }
      request.setErrorListener{ retryWithNextAccount(it) }

      request.executeAsync()
   }

   private fun retryWithNextAccount(pObjError: IOException)
   {
      // A 403 is not logged, but it still moves to the next account like any other failure.
      if (!(pObjError is HttpRequest.HttpStatusException &&
         pObjError.statusCode == 403))
      {
         logError(pObjError)
      }

      // With three accounts and a search begun at index 1, this tries 2, then 0, then reaches 1
      // again and reports the error instead of retrying.
      accountIndex++
      if (accountIndex == accounts.size)
         accountIndex = 0

      activeAccount = accounts[accountIndex]
      if (activeAccount.accountId == previousAccount.accountId)
      {
         val searchError = ImageSearchManager.SearchError()
         searchError.error = "All the account registered for the current engine were failed"
         searchError.detailedError = "Account engine ID: " + engineId
         errorCallback.onSearchFinishedWithErrors(searchError)
      }
      else
      {
         requestPage()
      }
   }

   private fun processResponse(json: JsonObject)
   {
      val error = json.get("error")

      // An error object in a successful HTTP body is handled like a failed request.
      if (error != null)
      {
         retryWithNextAccount(IOException(error.toString(WriterConfig.PRETTY_PRINT)))
         return
      }

      val response = ImageSearchManager.SearchResponseParams()

      val images = json.get("items")
      val objImages = images?.asArray()

      response.images = if (objImages == null) ArrayList() else parseImages(objImages)

      // A new context gets the engine; an existing one only advances its page
      val context =
         contextInfo?.also{ it.startIndex++ } ?:
         ImageSearchManager.ContextInformation().also{
            it.startIndex = 0
            it.engineId = engineId
         }

      response.contextInformation = context

      response.isMoreAvailable = false

      val queries = json.get("queries")
      if (queries != null)
      {
         val nextPage = queries.asObject().get("nextPage")
         if (nextPage != null)
            response.isMoreAvailable = true
      }

      response.isMoreAvailable = hasNextPage(json, context)
      callback.onSearchFinished(response)
   }

   override fun search(
      pStrSearchText: String,
      pObjCallback: ImageSearchManager.SearchCallback,
      pObjErrorCallback: ImageSearchManager.ErrorCallback,
      contextInfo: ImageSearchManager.ContextInformation?)
   {
      // These must be set before requestPage, because the asynchronous listeners read them when
      // the response arrives.
      searchText = pStrSearchText
      callback = pObjCallback
      errorCallback = pObjErrorCallback
      this.contextInfo = contextInfo

      // An index past the end wraps to the first account and marks the engine exhausted.
      if (accountIndex >= accounts.size)
      {
         accountIndex = 0
         isExhausted = true
      }

      activeAccount = accounts[accountIndex]
      previousAccount = activeAccount

      // A context whose startIndex is 1 leads to a request for page 2, and no context starts at
      // page 0.
      startIndex =
         contextInfo?.let { it.startIndex + 1 } ?: 0

      requestPage()
   }
}
