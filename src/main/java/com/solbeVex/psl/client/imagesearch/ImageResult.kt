/*
 * Holds one image hit's full-size and thumbnail URLs, and prints as the thumbnail URL.
 */
package com.solbeVex.psl.client.imagesearch

class ImageResult(
    pStrFullUrl: String,
    pStrThumbUrl: String
)
{
   val fullUrl: String = pStrFullUrl
   val thumbUrl: String = pStrThumbUrl

   override fun toString(): String
   {
      return thumbUrl
   }
}
