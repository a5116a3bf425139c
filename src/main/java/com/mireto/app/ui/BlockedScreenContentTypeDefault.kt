package com.mireto.app.ui

/**
 * Returns null for every item, whatever it is given.
 */
internal object BlockedScreenContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
