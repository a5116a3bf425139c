/*
 * One call-log entry; from, group and people default to empty, false or none.
 */
package com.mireto.app.ui

internal data class CallRow(val chatId: String, val name: String, val at: Long, val video: Boolean,
    val missed: Boolean, val fromMe: Boolean, val from: String = "", val group: Boolean = false,
    val people: List<CallPerson> = emptyList())
