package com.mireto.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** حالة جلسة الاجتماع في الويب */
object WebMeet { var live by mutableStateOf(false); var cam = false }
