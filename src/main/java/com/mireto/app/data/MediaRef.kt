/*
 * Immutable description of one media item, including its dimensions and duration.
 */
package com.mireto.app.data

data class MediaRef(val id: String, val kind: String, val name: String,
                    val thumb: String, val w: Int, val h: Int, val dur: Double,
                    val wave: String = "")
