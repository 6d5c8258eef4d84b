package com.dorvivio.apptv.ui.trial

import com.android.billingclient.api.BillingClient
import com.dorvivio.apptv.billing.Licensing
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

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

/**
 * Looks for an owned licence through Licensing's client, then restores it; with no connected
 * client nothing is owned.
 */
internal suspend fun restorePurchases(model: TrialViewModel, notFoundMessage: String) {
    val client = Licensing.client
    val owned = client != null && suspendCoroutine { cont ->
        client.queryPurchasesAsync(Licensing.ownedPurchases()) { result, purchases ->
            cont.resume(result.responseCode == BillingClient.BillingResponseCode.OK && Licensing.licences(purchases).isNotEmpty())
        }
    }
    restoreLicense(model, owned, notFoundMessage)
}
