package com.mireto.app.data

import org.json.JSONObject

/** Normalised API failure. [code] is the server's `error` key, or "network" /
 *  "generic". */
class ApiError(val code: String, val data: JSONObject = JSONObject()) : Exception(code)
