package com.mireto.app.ui

/**
 * Click handler bound to one row; it forwards that row's chat id and video flag.
 */
class CallChatAction(
    private val onCall: (String, Boolean) -> Unit,
    private val c: CallRow
) : () -> Unit {
	override fun invoke() {
		onCall(c.chatId, c.video)
	}
}
