/*
 * Immutable value holding a message's text, a Long `at`, sender id and name, and a kind.
 */
package com.mireto.app.data

data class LastMsg(val text: String, val at: Long, val from: String, val fromName: String, val kind: String)
