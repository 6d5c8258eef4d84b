/*
 * Exposes trial status, the stored admin PIN and a user-facing message as StateFlows, and starts a
 * Play in-app purchase. Status and PIN are shared eagerly in viewModelScope, so they hold values
 * before any screen collects them. buy needs Licensing's connected client, queries details for
 * Licensing.PRODUCT_ID and passes them to Licensing.onProductDetails with an error callback that
 * writes message.
 */
package com.dorvivio.apptv.ui.trial

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.dorvivio.apptv.billing.Licensing
import com.dorvivio.apptv.data.repository.SettingsStore
import com.dorvivio.apptv.data.repository.TrialManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Backs the paywall. Surfaces trial status from [TrialManager] plus a Play
 * [BillingClient] purchase flow.
 */
@HiltViewModel
class TrialViewModel @Inject constructor(
    store: SettingsStore,
    val trial: TrialManager,
) : ViewModel() {

    /**
     * Eager sharing keeps the latest stored value; the literal is only what readers get before the
     * store first emits.
     */
    val adminPin: StateFlow<String> = store.adminPin
        .stateIn(viewModelScope, SharingStarted.Eagerly, "1010")

    val status: StateFlow<TrialStatus?> = trial.status
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Public and mutable because restoreLicense also posts its not-found text here, so purchase
     * and restore share one message.
     */
    val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    // Queries the in-app product from Play before launching the purchase;
    // problems are reported through [message].
    fun buy(activity: Activity) {
        val onError: (String) -> Unit = { _message.value = it }
        val client = Licensing.client
        // Without a client nothing can be queried, so the user is told and no query starts.
        if (client == null) {
            onError("Billing not connected")
            return
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(Licensing.PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            )
            .build()
        client.queryProductDetailsAsync(params) { result, details ->
            Licensing.onProductDetails(result, details, client, activity, onError)
        }
    }

}
