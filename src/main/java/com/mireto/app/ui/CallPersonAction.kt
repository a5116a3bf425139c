package com.mireto.app.ui

/**
 * Click handler that passes on only the person's id, not the person.
 */
class CallPersonAction(
    private val onPerson: (String) -> Unit,
    private val p: CallPerson
) : () -> Unit {
	override fun invoke() {
		onPerson(p.id)
	}
}
