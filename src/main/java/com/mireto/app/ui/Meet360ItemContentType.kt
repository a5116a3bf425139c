/*
 * Adapts a per-item content-type function to lookup by list index.
 */
package com.mireto.app.ui

internal class Meet360ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
