/*
 * Models one participant of a call: id, name, avatar and a saved flag.
 */
package com.mireto.app.ui

internal data class CallPerson(val id: String, val name: String, val avatar: String, val saved: Boolean)
