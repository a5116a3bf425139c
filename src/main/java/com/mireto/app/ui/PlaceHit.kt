package com.mireto.app.ui

/** نتيجة بحث عن مكان. */
class PlaceHit(val id: String, val name: String, val sub: String)
