package com.mireto.app.ui

internal class BlockedScreenContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a list index to the content type of that item. An index outside items throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
