package com.mireto.app.ui

// LazyColumn'un bekledigi anahtar/cinsi SATIR indeksine eslestirir.
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
	/**
	 * Same index rule as ItemKeyAt: an out-of-range i throws.
	 */
	override fun invoke(i: Int): Any? {
		return contentType(items[i])
	}
}
