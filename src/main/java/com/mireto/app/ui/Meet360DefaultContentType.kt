package com.mireto.app.ui

/** Default `contentType` for list items: always null. */
internal object Meet360DefaultContentType : (Any?) -> Any? {
	/**
	 * Returning null puts every item in one shared content type.
	 */
	override fun invoke(it: Any?): Any? = null
}
