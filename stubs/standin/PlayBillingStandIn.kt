/*
 * Stand-in for the Play billing service, which can't run here: a BillingClient that answers only
 * for the products its caller put into its catalogue, answers unpaid (no purchase) unless a test's
 * own call records one, consumes and acknowledges recorded purchases, and notes a launched billing
 * flow without paying. Its other abstract members do nothing. It reads the request parameters
 * through billing 7.1.1's own accessors (zza, zzb, zzh), the only ones the library offers.
 */
package standin

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ExternalOfferAvailabilityListener
import com.android.billingclient.api.ExternalOfferInformationDialogListener
import com.android.billingclient.api.ExternalOfferReportingDetailsListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import org.json.JSONArray
import org.json.JSONObject

open class PlayBillingStandIn : BillingClient() {
    private val catalogue = mutableMapOf<String, ProductDetails>()
    // Purchase token to purchase
    private val purchases = mutableMapOf<String, Purchase>()
    /** The product id and offer token of each billing flow launched, in order. */
    val launchedFlows = mutableListOf<Pair<String, String?>>()

    fun addProduct(productId: String, productType: String, title: String, price: String) {
        val json = JSONObject().put("productId", productId).put("type", productType).put("title", title).put("name", title)
        val priceJson = JSONObject().put("formattedPrice", price)
        if (productType == ProductType.SUBS) {
            val offer = JSONObject().put("basePlanId", "base").put("offerIdToken", "offer-$productId")
                .put("pricingPhases", JSONArray().put(priceJson.put("billingPeriod", "P1M")))
            json.put("subscriptionOfferDetails", JSONArray().put(offer))
        } else {
            json.put("oneTimePurchaseOfferDetails", priceJson)
        }
        val constructor = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
        constructor.isAccessible = true
        catalogue[productId] = constructor.newInstance(json.toString())
    }

    /** A purchase of a catalogue product, as a test records it. */
    fun recordPurchase(productId: String, purchaseTime: Long = System.currentTimeMillis()) {
        val token = "token-$productId"
        purchases[token] = purchase(JSONObject().put("orderId", "order-$productId").put("productIds", JSONArray().put(productId))
            .put("purchaseTime", purchaseTime).put("purchaseState", 0).put("purchaseToken", token).put("acknowledged", false)
            .put("autoRenewing", catalogue[productId]?.productType == ProductType.SUBS))
    }

    fun purchase(productId: String): Purchase? = purchases["token-$productId"]

    private fun purchase(json: JSONObject) = Purchase(json.toString(), "")

    private fun ok() = result(BillingResponseCode.OK)

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * Reports ready before any connection, unlike the real client, which is not ready until
     * startConnection succeeds.
     */
    override fun isReady() = true

    override fun getConnectionState() = ConnectionState.CONNECTED

    /**
     * Answers OK at once on the calling thread; the real client binds to the Play Store service
     * and answers later.
     */
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok())

    override fun endConnection() {}

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = (params.zza() as List<*>).map { it as QueryProductDetailsParams.Product }
            .mapNotNull { product -> catalogue[product.zza()]?.takeIf { it.productType == product.zzb() } }
        listener.onProductDetailsResponse(ok(), found)
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(ok(), purchases.values.filter { catalogue[it.products[0]]?.productType == params.zza() })
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val consumed = purchases.remove(params.purchaseToken)
        listener.onConsumeResponse(result(if (consumed != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken)
    }

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = purchases[params.purchaseToken]
        if (purchase != null) purchases[params.purchaseToken] = purchase(JSONObject(purchase.originalJson).put("acknowledged", true))
        listener.onAcknowledgePurchaseResponse(result(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED))
    }

    /**
     * Records each product and offer and returns OK without opening any purchase screen, so the
     * PurchasesUpdatedListener is never called, whereas the real client starts the Play purchase
     * flow.
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        for (product in params.zzh() as List<*>) {
            product as BillingFlowParams.ProductDetailsParams
            launchedFlows += product.zza().productId to product.zzb()
        }
        return ok()
    }

    /**
     * Every feature is reported unsupported, whatever the device's Play Store offers.
     */
    override fun isFeatureSupported(feature: String) = result(BillingResponseCode.FEATURE_NOT_SUPPORTED)

    override fun showAlternativeBillingOnlyInformationDialog(activity: Activity, listener: AlternativeBillingOnlyInformationDialogListener) =
        result(BillingResponseCode.FEATURE_NOT_SUPPORTED)

    override fun showExternalOfferInformationDialog(activity: Activity, listener: ExternalOfferInformationDialogListener) =
        result(BillingResponseCode.FEATURE_NOT_SUPPORTED)

    override fun showInAppMessages(activity: Activity, params: InAppMessageParams, listener: InAppMessageResponseListener) =
        result(BillingResponseCode.FEATURE_NOT_SUPPORTED)

    /**
     * This and the empty overrides below never call their listener, whereas the real client
     * answers each of these requests through it.
     */
    override fun createAlternativeBillingOnlyReportingDetailsAsync(listener: AlternativeBillingOnlyReportingDetailsListener) {}

    override fun createExternalOfferReportingDetailsAsync(listener: ExternalOfferReportingDetailsListener) {}

    override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) {}

    override fun isAlternativeBillingOnlyAvailableAsync(listener: AlternativeBillingOnlyAvailabilityListener) {}

    override fun isExternalOfferAvailableAsync(listener: ExternalOfferAvailabilityListener) {}

    override fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) {}

    override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {}

    override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {}

    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {}
}
