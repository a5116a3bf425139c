package com.mireto.app.ui

import androidx.compose.runtime.Composable

// TEMPORARY, for the build only: the screens Root opens whose files are still being joined (issues
// 8-15). Each line goes when its real screen lands; then this file goes.

@Composable fun HomeScreen(nav: HomeNav) = Empty("…")
@Composable fun MoreScreen(onBack: () -> Unit, onOpen: (String, String) -> Unit) = Empty("…")
@Composable fun MeetingsScreen(onBack: () -> Unit, onOpenRoom: (String) -> Unit, onJoin: (String) -> Unit, onSchedule: (Boolean) -> Unit, onPlan: (String) -> Unit, onCalendar: () -> Unit) = Empty("…")
@Composable fun DiscoverScreen(onBack: () -> Unit, onOpen: (String) -> Unit) = Empty("…")
@Composable fun CalendarScreen(onBack: () -> Unit, onOpen: (String) -> Unit, onSchedule: (Long) -> Unit, onPlan: (String) -> Unit) = Empty("…")
@Composable fun NewMeetingScreen(instant: Boolean, prefillAt: Long?, onBack: () -> Unit, onCreated: (String) -> Unit) = Empty("…")
@Composable fun NotifScreen(onBack: () -> Unit, onDm: (String, Boolean) -> Unit, onRoom: (String) -> Unit, onCalendar: () -> Unit, onOpen: () -> Unit) = Empty("…")
@Composable fun SupportScreen(onBack: () -> Unit) = Empty("…")
@Composable fun CareersScreen(onBack: () -> Unit) = Empty("…")
@Composable fun AdminScreen(onBack: () -> Unit) = Empty("…")
@Composable fun WebScreen(route: String, title: String, onBack: () -> Unit) = Empty("…")
