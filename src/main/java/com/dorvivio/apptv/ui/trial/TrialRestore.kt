package com.dorvivio.apptv.ui.trial

/**
 * Marks the install as licensed when a purchase is owned; otherwise shows
 * [notFoundMessage].
 */
internal suspend fun restoreLicense(
    model: TrialViewModel,
    owned: Boolean,
    notFoundMessage: String,
) {
    // Only a failed lookup writes message; a successful restore leaves any earlier message as it
    // is.
    if (owned) model.trial.setLicensed()
    else model._message.value = notFoundMessage
}
