package com.mireto.app.ui

import org.json.JSONObject

/** A calendar event's JSON together with its time. */
internal class CalEv(val o: JSONObject, val at: Long)
