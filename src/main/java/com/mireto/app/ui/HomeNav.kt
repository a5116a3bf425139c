package com.mireto.app.ui

/** Ana ekranın navigasyon aksiyonları. */
class HomeNav(
    val onOpenChat: (String) -> Unit,
    val onCallRow: (String, Boolean) -> Unit,
    val onProfile: (String) -> Unit,
    val onOpenRoute: (String, String) -> Unit,
    val onSettings: () -> Unit,
    val onMore: () -> Unit,
    val onSignOut: () -> Unit,
    val onChatLook: () -> Unit = {},
    val onRing: () -> Unit = {},
    val onNotif: () -> Unit = {},
    val onProfileEdit: () -> Unit = {},
    val onAddContact: () -> Unit = {},
)
