package com.mireto.app.ui

internal sealed class AuthStep {
    object Form : AuthStep()
    /**
     * As a data class, two Code steps with equal email and flag compare equal.
     */
    data class Code(val email: String, val login: Boolean) : AuthStep()
    object Forgot : AuthStep()
}
