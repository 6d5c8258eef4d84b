/*
 * Tracks the one-time full-licence purchase through Play Billing. init builds a client whose
 * purchase listener and owned-purchase query both feed onPurchases. onPurchases acknowledges each
 * unacknowledged paid licence and then calls licensedCallback. client becomes non-null only after
 * setup succeeds, and goes back to null on disconnect. onProductDetails takes the result of a
 * product query and either starts the billing flow or reports the failure through onError.
 */
package com.dorvivio.apptv.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams

/** The full licence, bought once through Google Play Billing. */
object Licensing {
    /** The in-app product of the full licence. */
    const val PRODUCT_ID = "apptv_full_license"

    /** Called when a purchase of [PRODUCT_ID] is seen. */
    @Volatile var licensedCallback: (() -> Unit)? = null

    /** The connected client; null until the connection to Play succeeds. */
    @Volatile var client: BillingClient? = null
        /**
         * Only init's connection callbacks assign it.
         */
        private set

    /**
     * Each call builds and connects a new client. The application context keeps this singleton
     * from holding an Activity.
     */
    fun init(context: Context) {
        // The listener hears purchases made through the billing flow. A non-OK result, such as a
        // cancelled purchase, is ignored, and a null list counts as empty.
        val billing = BillingClient.newBuilder(context.applicationContext)
            .setListener { result, purchases ->
                if (result.responseCode == BillingResponseCode.OK) onPurchases(purchases.orEmpty())
            }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        billing.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // After a failed setup, client stays null and nothing here tries to reconnect.
                if (result.responseCode != BillingResponseCode.OK) return
                client = billing
                // Owned purchases are queried on every successful connection, so a licence already
                // bought is reported again at each start.
                billing.queryPurchasesAsync(ownedPurchases()) { queried, owned ->
                    if (queried.responseCode == BillingResponseCode.OK) onPurchases(owned)
                }
            }

            override fun onBillingServiceDisconnected() {
                // Acknowledgements are skipped through client?. until init connects again.
                client = null
            }
        })
    }

    fun ownedPurchases(): QueryPurchasesParams =
        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()

    /** The purchases that hold the licence: [PRODUCT_ID], paid (not pending). */
    fun licences(purchases: List<Purchase>): List<Purchase> = purchases.filter {
        // Pending purchases fail this filter, so a pending payment is neither counted nor
        // acknowledged until Play reports it as PURCHASED.
        PRODUCT_ID in it.products && it.purchaseState == Purchase.PurchaseState.PURCHASED
    }

    private fun onPurchases(purchases: List<Purchase>) {
        val licences = licences(purchases)
        // With no licence in the list, the callback is not called and the stored licensed state
        // stays as it is.
        if (licences.isEmpty()) return
        // Play refunds a purchase that is never acknowledged.
        licences.filterNot { it.isAcknowledged }.forEach {
            // The acknowledgement result is ignored. A licence still unacknowledged shows up again
            // in the next owned-purchase query and is retried then.
            client?.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) {}
        }
        // The callback runs even when an acknowledgement failed or client was null.
        licensedCallback?.invoke()
    }

    /** Launches the purchase when the product query succeeded and found the licence. */
    fun onProductDetails(
        result: BillingResult,
        details: List<ProductDetails>,
        client: BillingClient,
        activity: Activity,
        onError: (String) -> Unit,
    ) {
        val product = details.firstOrNull { it.productId == PRODUCT_ID }
        // The response code is checked first, so a failed query reports the billing error even
        // when details holds the product.
        if (result.responseCode != BillingResponseCode.OK) {
            onError("Billing error ${result.responseCode}: ${result.debugMessage}")
            return
        }
        if (product == null) {
            onError("Product $PRODUCT_ID not found")
            return
        }
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build())
            )
            .build()
        // This only opens the purchase screen. The outcome arrives later through the purchase
        // listener set in init.
        val launched = client.launchBillingFlow(activity, params)
        if (launched.responseCode != BillingResponseCode.OK) {
            onError("Billing error ${launched.responseCode}: ${launched.debugMessage}")
        }
    }
}
