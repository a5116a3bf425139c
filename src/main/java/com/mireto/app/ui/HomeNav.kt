package com.mireto.app.ui

/** Ana ekranın navigasyon aksiyonları. */
class HomeNav(
    val openChat: (String) -> Unit,
    val callChat: (String, Boolean) -> Unit,
    val openProfile: (String) -> Unit,
    val openWeb: (String, String) -> Unit,
    val openPrivacy: () -> Unit,
    val openMore: () -> Unit,
    val signOut: () -> Unit,
    val openLook: () -> Unit = {},
    val openRing: () -> Unit = {},
    val openNotif: () -> Unit = {},
    val openProfileEdit: () -> Unit = {},
    val openContacts: () -> Unit = {},
)
