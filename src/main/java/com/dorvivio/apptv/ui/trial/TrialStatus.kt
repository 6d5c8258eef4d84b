package com.dorvivio.apptv.ui.trial

/** The free trial as TrialManager keeps it: days left, whether it has ended, and the licence. */
data class TrialStatus(val daysLeft: Int, val ended: Boolean, val licensed: Boolean)
