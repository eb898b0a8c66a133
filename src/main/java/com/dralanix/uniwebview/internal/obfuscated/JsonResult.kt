/*
 * Parses the result string once, and falls back to an empty JSONObject when it is not valid JSON.
 */
package com.dralanix.uniwebview.internal.obfuscated

import org.json.JSONException
import org.json.JSONObject

class JsonResult(val resultStr: String) {
  val json: JSONObject = try {
    JSONObject(resultStr)
  } catch (e: JSONException) {
    JSONObject("{}")
  }
}
