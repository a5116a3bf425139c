package com.mireto.app.ui

// LazyColumn'un bekledigi anahtar/cinsi SATIR indeksine eslestirir.
class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
	/**
	 * i must be inside items' bounds, or indexing throws.
	 */
	override fun invoke(i: Int): Any? {
		return key(items[i])
	}
}
