package com.mireto.app.ui

/**
 * Stateless title mapper; one singleton instance serves every person.
 */
object CallPersonNameTitle : (CallPerson) -> CharSequence {
	override fun invoke(it: CallPerson): CharSequence {
		return it.name
	}
}
