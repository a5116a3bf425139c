package com.mireto.app.ui

internal class BlockedScreenKeyWrapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a list index to the key of that item. An index outside items throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
