/*
 * A UnityMessage to the named web view for "ShouldUniWebViewHandleRequest", carrying url and
 * isMainFrame as a JSON object string.
 */
package com.dralanix.uniwebview.internal.obfuscated

import org.json.JSONObject

class ShouldHandleRequestMessage(webViewName: String, isMainFrame: Boolean, url: String) :
  UnityMessage(
    webViewName,
    "ShouldUniWebViewHandleRequest",
    JSONObject(mapOf("url" to url, "isMainFrame" to isMainFrame)).toString()
  )
