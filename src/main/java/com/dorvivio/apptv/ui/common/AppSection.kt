package com.dorvivio.apptv.ui.common

/** The app's sections, in the order goToSection maps their ordinals to routes. */
enum class AppSection { HOME, LIVE_BROWSER, MOVIES, SERIES, SPORTS, DVR }
