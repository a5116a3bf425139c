package com.mireto.app.ui

/**
 * Click handler that opens the bound row's chat by its id.
 */
class CallOpenAction(
    private val onOpen: (String) -> Unit,
    private val c: CallRow
) : () -> Unit {
	override fun invoke() {
		onOpen(c.chatId)
	}
}
