package com.mireto.app.ui

import androidx.compose.runtime.Composable

// TEMPORARY, for the build only: the screens Root opens whose files are still being joined (issues
// 8-15). Each line goes when its real screen lands; then this file goes.

@Composable fun MeetingsScreen(onBack: () -> Unit, onOpenRoom: (String) -> Unit, onJoin: (String) -> Unit, onSchedule: (Boolean) -> Unit, onPlan: (String) -> Unit, onCalendar: () -> Unit) = Empty("…")
@Composable fun DiscoverScreen(onBack: () -> Unit, onOpen: (String) -> Unit) = Empty("…")
@Composable fun CalendarScreen(onBack: () -> Unit, onOpen: (String) -> Unit, onSchedule: (Long) -> Unit, onPlan: (String) -> Unit) = Empty("…")
@Composable fun NewMeetingScreen(instant: Boolean, prefillAt: Long?, onBack: () -> Unit, onCreated: (String) -> Unit) = Empty("…")
@Composable fun Meet360Screen(onMsg: (String) -> Unit, onBack: () -> Unit) = Empty("…")
