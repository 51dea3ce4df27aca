/*
 * Keeps Play billing's product details and purchases for BillingProductManager. Product ids go
 * into two lists, initializeSkuState copies them as keys of a per-type map, and refreshSkuDetails
 * fills those keys from Play. Lookups and launchBillingFlow read that map. Purchase updates from
 * Play are re-emitted as product id lists on productIdFlow, and every Play call goes through
 * readyClient.
 */
package com.zenteren.play.billing

import android.app.Activity
import android.util.Log
import androidx.lifecycle.LifecycleObserver
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import model.AugmentedSkuDetails

/**
 * Product details and purchases from Play billing, for BillingProductManager. MainActivity hands it
 * the BillingClient. Until that client is connected (or while billing is unavailable), its queries
 * end at once: no details, no purchases.
 */
class BillingDataSource : LifecycleObserver {
    private val TAG = "BillingDataSource"

    var activity: Activity? = null
    var billingClient: BillingClient? = null

    /**
     * Exposed as the live list through inAppSkus(), so callers add ids here; they reach skuDetails
     * only after initializeSkuState.
     */
    private val inAppSkus = mutableListOf<String>()
    private val subscriptionSkus = mutableListOf<String>()
    // Product type to (product id to its details, null until a refresh has found them)
    private val skuDetails = mapOf(ProductType.INAPP to mutableMapOf<String, ProductDetails?>(), ProductType.SUBS to mutableMapOf())
    /**
     * No replay: a list emitted while nobody collects is lost, and tryEmit drops the list once 16
     * undelivered lists fill the buffer.
     */
    private val productIds = MutableSharedFlow<List<String>>(extraBufferCapacity = 16)

    val purchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
        Log.i(TAG, "Purchases updated: ${result.responseCode}")
        // Runs whatever the response code is. A null purchase list, as on a cancelled flow, emits
        // nothing, and a purchase with two products emits one list of both.
        purchases?.forEach { productIds.tryEmit(it.products) }
    }

    fun startConnection() {
        // With no client set nothing connects. Both callbacks only log, and readiness is read
        // later from isReady.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                Log.i(TAG, "Billing setup finished: ${result.responseCode} ${result.debugMessage}")
            }

            override fun onBillingServiceDisconnected() {
                Log.i(TAG, "Billing service disconnected")
            }
        })
    }

    fun productIdFlow(): Flow<List<String>> = productIds

    fun inAppSkus(): MutableList<String> = inAppSkus

    fun subscriptionSkus(): MutableList<String> = subscriptionSkus

    fun initializeSkuState() {
        // putIfAbsent keeps details already fetched when this is called again, and a repeated id
        // stays one key.
        inAppSkus.forEach { skuDetails.getValue(ProductType.INAPP).putIfAbsent(it, null) }
        subscriptionSkus.forEach { skuDetails.getValue(ProductType.SUBS).putIfAbsent(it, null) }
    }

    suspend fun refreshSkuDetails() {
        // Not ready means no query at all, and the maps keep their current values.
        val client = readyClient() ?: return
        for ((type, details) in skuDetails) {
            // A type with no ids is skipped rather than queried with an empty list.
            if (details.isEmpty()) continue
            val products = details.keys.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
            }
            val result = client.queryProductDetails(QueryProductDetailsParams.newBuilder().setProductList(products).build())
            // Ids Play does not return keep their previous value, null or older details. A failed
            // query may give a null list and changes nothing.
            result.productDetailsList?.forEach { details[it.productId] = it }
        }
    }

    /**
     * Null both for an unknown id and for one whose details have not been fetched yet.
     */
    fun inAppSkuDetails(productId: String) = augmented(skuDetails.getValue(ProductType.INAPP)[productId])

    fun subscriptionSkuDetails(productId: String, isSubscription: Boolean) =
        augmented(skuDetails.getValue(if (isSubscription) ProductType.SUBS else ProductType.INAPP)[productId])

    suspend fun purchasesMap(productType: String): Map<String, Purchase> =
        queryPurchases(productType).flatMap { purchase -> purchase.products.map { it to purchase } }.toMap()

    // Acknowledges what has been bought, or Play refunds it
    suspend fun refreshPurchases() {
        for (type in skuDetails.keys) for (purchase in queryPurchases(type)) {
            // Pending purchases are skipped. Readiness is checked again for each acknowledgement.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                readyClient()?.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build())
            }
        }
    }

    suspend fun consumeInAppPurchase(productId: String) {
        // Asks Play afresh for owned in-app purchases. An id that is not owned returns without a
        // call.
        val purchase = purchasesMap(ProductType.INAPP)[productId] ?: return
        readyClient()?.consumePurchase(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build())
    }

    fun launchBillingFlow(activity: Activity, productId: String, offerToken: String? = null) {
        // Searches in-app details first, then subscriptions, since mapOf keeps that order. Without
        // fetched details the flow is not started and nothing is logged.
        val details = skuDetails.values.firstNotNullOfOrNull { it[productId] } ?: return
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // A subscription is bought through one of its offers: the first one unless a token is given
        (offerToken ?: details.subscriptionOfferDetails?.firstOrNull()?.offerToken)?.let { params.setOfferToken(it) }
        val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build()
        // Logs a null code when no client is set.
        Log.i(TAG, "Billing flow for $productId: ${billingClient?.launchBillingFlow(activity, flowParams)?.responseCode}")
    }

    private fun readyClient() = billingClient?.takeIf { it.isReady }

    private suspend fun queryPurchases(productType: String): List<Purchase> =
        readyClient()?.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build())
            ?.purchasesList ?: emptyList()

    private fun augmented(details: ProductDetails?) = details?.let {
        // Price comes from the one-time offer, else from the first pricing phase of the first
        // subscription offer. For example, a subscription with no one-time offer shows that
        // phase's price.
        AugmentedSkuDetails(it.productId, it.title, it.oneTimePurchaseOfferDetails?.formattedPrice
            ?: it.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice)
    }
}
