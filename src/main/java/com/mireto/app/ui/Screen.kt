package com.mireto.app.ui

/**
 * The application's screens; some carry arguments.
 */
sealed class Screen {
    /**
     * Screens without arguments are singletons compared by identity; only the data classes carry
     * state.
     */
    object Home : Screen()
    object Discover : Screen()
    object Meet : Screen()
    object Contacts : Screen()
    object More : Screen()

    /**
     * call defaults to 0; two Chat screens with the same id and call compare equal.
     */
    data class Chat(val id: String, val call: Int = 0) : Screen()
    object Calendar : Screen()
    object Ring : Screen()
    object Meetings : Screen()
    object Settings : Screen()
    object Support : Screen()
    object ProfileEdit : Screen()
    object Notif : Screen()
    object ChatLook : Screen()
    object Admin : Screen()

    object Careers : Screen()
    object Blocked : Screen()

    data class Profile(val uid: String) : Screen()
    // instant: start a meeting right away; at: optional scheduled time (epoch ms).
    data class NewMeeting(val instant: Boolean, val at: Long? = null) : Screen()
    data class Web(val route: String, val title: String) : Screen()
}
