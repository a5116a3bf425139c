package com.mireto.app.ui

// Her öğe için null döndüren varsayılan lambda.
class NoItemKey : (Any?) -> Any? {
	/**
	 * Returns null for every item, so no explicit key is given.
	 */
	override fun invoke(it: Any?): Any? {
		return null
	}
}
