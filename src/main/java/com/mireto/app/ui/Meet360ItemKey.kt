/*
 * Maps a list index to its item's key through the given key function.
 */
package com.mireto.app.ui

internal class Meet360ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key.invoke(
        items[i],
    )
}
