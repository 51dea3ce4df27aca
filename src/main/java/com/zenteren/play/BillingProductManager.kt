package com.zenteren.play

import android.app.Activity
import android.util.Log
import androidx.lifecycle.LifecycleObserver
import com.android.billingclient.api.Purchase
import com.zenteren.play.billing.BillingDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import model.AugmentedSkuDetails
import model.GameStateModel

class BillingProductManager (val billingDataSource: BillingDataSource, private val gameStateModel: GameStateModel, private val defaultScope: CoroutineScope) {

    /**
     * <h3>updates: MutableSharedFlow&lt;Unit&gt;</h3>
     * <p>Shared flow exposed to callers. This class never emits into it.</p>
     */
    val updates = MutableSharedFlow<Unit>()

    /**
     * <h3>val lifecycleObserver: `BillingDataSource` <i>inherit LifecycleObserver</i></h3>
     * <p>The billing data source, exposed as its `androidx.lifecycle` type.</p>
     */
    val lifecycleObserver: LifecycleObserver get() = billingDataSource

    init {
        // Collection starts as soon as the manager is constructed, so defaultScope must still be
        // active at that point.
        collectPurchases()
    }

    companion object {
        private val TAG = BillingProductManager::class.simpleName
        /**
         * These lists live in the companion object, so every instance shares them. addProductId
         * uses them to avoid registering an ID twice.
         */
        val inAppProductIds = mutableListOf<String>()
        val subscriptionProductIds = mutableListOf<String>()
        val productIdBuffer = mutableListOf<String>()

        /**
         * <h3>fun getTag: String</h3>
         * <p>Returns the tag used by this class for the `Log` class.</p>
         * @return The simple name of this class.
         */
        val tag: String? get() = TAG
    }

    /**
     * <h3>private fun collectPurchases</h3>
     * <p>Launches a coroutine in `defaultScope` that collects the product ID flow of the billing data source
     * and logs when the collection has ended.</p>
     * <p>NOTE: This function does not consume any of the products.</p>
     * @see `ProductIdCollector`
     */
    private fun collectPurchases() {
        // Any Throwable from the flow, including cancellation, ends collection quietly. Both log
        // lines then run whether the flow completed or failed.
        defaultScope.launch {
            try {
                billingDataSource.productIdFlow().collect(ProductIdCollector(this@BillingProductManager))
            } catch (e: Throwable) { }
            Log.i(TAG, "Collection complete")
            Log.i(TAG, "Collection Coroutine Scope Exited")
        }
    }

    /**
     * <h3>fun addProductId(product_id: String, isSubscription: Boolean)</h3>
     * <p>Registers a product ID with the billing data source, as a subscription when `isSubscription` is set
     * or the ID starts with "sub_", otherwise as an in-app product, and then updates the product information.</p>
     * @see `inAppProductIds`
     * @see `subscriptionProductIds`
     * @see `updateProductInfo`
     */
    fun addProductId(product_id: String, isSubscription: Boolean = false) {
        Log.i(TAG, "addProductId called")
        Log.i(TAG, "product_id: $product_id")
        Log.i(TAG, "isSubscription: $isSubscription")
        // The "sub_" prefix routes an ID to subscriptions even when isSubscription is false. For
        // example, addProductId("sub_gold") registers a subscription.
        if (isSubscription || product_id.startsWith("sub_")) {
            if (!subscriptionProductIds.contains(product_id)) {
                subscriptionProductIds.add(product_id)
                // The local list records the ID even when the data source has no subscription
                // list. In that case the ID is only tracked here.
                if (billingDataSource.subscriptionSkus() != null) billingDataSource.subscriptionSkus()!!.add(product_id)
                Log.i(TAG, "Added subscription $product_id")
            } else { Log.i(TAG, "Subscription $product_id already present") }
        } else {
            if (!inAppProductIds.contains(product_id)) {
                inAppProductIds.add(product_id)
                if (billingDataSource.inAppSkus() != null) billingDataSource.inAppSkus()!!.add(product_id)
                Log.i(TAG, "Added product $product_id")
            } else { Log.i(TAG, "Product $product_id already present") }
        }
        // This runs after every call, including duplicates, and blocks the caller until the
        // details refresh returns.
        updateProductInfo()
    }

    /**
     * <h3>fun consumeProduct(product_id: String): Job</h3>
     * <p>Use this function to consume a product for making consumable purchases (e.g. ammo for an item in-game).</p>
     * <p>NOTE: If you use the `makePurchase` function, this function will automatically be called (using `runBlocking`)
     * when given a <b>non-subscription based</b> product.
     * @see fun makePurchase
     * @see `BillingDataSource.consumeInAppPurchase`
     */
    fun consumeProduct(product_id: String): Job {
        Log.i(TAG, "consumeProduct called")
        // This scope is separate from defaultScope, so cancelling defaultScope does not cancel the
        // consumption. Callers join the returned Job to wait for it.
        return CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { billingDataSource.consumeInAppPurchase(product_id) }
    }

    /**
     * <h3>fun getProductIds: Array&lt;String&gt;</h3>
     * <p>Returns the registered in-app product IDs.</p>
     * @see inAppProductIds
     */
    fun getProductIds(): Array<String> {
        Log.i(TAG, "getProductIds called")
        return inAppProductIds.toTypedArray()
    }

    /**
     * <h3>fun getProductInfo(product_id: String, isSubscription: Boolean): AugmentedSkuDetails?</h3>
     * <p>Returns the details of a single product, registering the product ID first when it is not yet known.</p>
     * @param product_id The product ID; IDs starting with "sub_" are treated as subscriptions.
     * @param isSubscription Whether the product is a subscription.
     * @see AugmentedSkuDetails
     */
    fun getProductInfo(product_id: String, isSubscription: Boolean = false): AugmentedSkuDetails? {
        Log.i(TAG, "getProductInfo called")
        if (isSubscription || product_id.startsWith("sub_")) {
            if (!subscriptionProductIds.contains(product_id)) {
                Log.i(TAG, "Product ID $product_id is not in the table. Fetching info from Google Play...");
                // The ID is registered and details are refreshed before the lookup below. Unknown
                // IDs therefore pay for a blocking refresh first.
                runBlocking { addProductId(product_id, true) }
                Log.i(TAG, "Information fetched.");
            }
            // The lookup is always made with true for subscriptions.
            return billingDataSource.subscriptionSkuDetails(product_id, true)
        } else {
            if (!inAppProductIds.contains(product_id)) {
                Log.i(TAG, "Product ID $product_id is not in the table. Fetching info from Google Play...");
                runBlocking { addProductId(product_id) }
                Log.i(TAG, "Information fetched.");
            }
            return billingDataSource.inAppSkuDetails(product_id);
        }
    }

    /**
     * <h3>fun getProductInfoList(products_id_list: Array&lt;String&gt;, isSubscription: Boolean): Array&lt;AugmentedSkuDetails&gt;</h3>
     * <p>Registers all given product IDs, updates the product information and returns the details
     * that are available; products without details are left out.</p>
     * @param products_id_list The product IDs; IDs starting with "sub_" are treated as subscriptions.
     * @param isSubscription Whether all given products are subscriptions.
     * @see AugmentedSkuDetails
     */
    fun getProductInfoList(products_id_list: Array<String>, isSubscription: Boolean = false): Array<AugmentedSkuDetails> {
        Log.i(TAG, "getProductInfo (array) called")
        // With isSubscription set, every ID is registered as a subscription whatever its prefix.
        if (isSubscription) {
            for (productId in products_id_list) {
                addProductId(productId, isSubscription = true)
            }
        } else {
            for (productId in products_id_list) {
                if (productId.startsWith("sub_")) {
                    addProductId(productId, isSubscription = true)
                } else {
                    addProductId(productId)
                }
            }
        }
        // This refresh runs once more after the per-ID refreshes triggered by addProductId.
        updateProductInfo()
        val productInfos = mutableListOf<AugmentedSkuDetails>()
        for (productId in products_id_list) {
            // getProductInfo is called with its default flag, so only the "sub_" prefix selects
            // subscription details here. Products with no details are dropped, so the result may
            // be shorter than the input.
            runBlocking { getProductInfo(productId) }?.also { productInfos += it }
        }
        return productInfos.toTypedArray()
    }

    /**
     * <h3>fun getPurchasesInfo(isSubscription: Boolean): Map&lt;String, Purchase&gt;</h3>
     * <p>Returns the purchases map that the billing data source reports for subscriptions or for in-app products.</p>
     * <p>NOTE: This function does not consume any of the products.
     * @see `BillingDataSource`
     * @see makePurchase
     */
    fun getPurchasesInfo(isSubscription: Boolean = false): Map<String, Purchase> = if (isSubscription) runBlocking { billingDataSource.purchasesMap("subs") } else runBlocking { billingDataSource.purchasesMap("inapp") }

    /**
     * <h3>fun makePurchase(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails, offerToken: String?)</h3>
     * <p>Starts the purchase of the given product, consuming it first when it is not a subscription.</p>
     * @see consumeProduct
     * @see `BillingDataSource.launchBillingFlow`
     */
    fun makePurchase(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails, offerToken: String? = null) {
        Log.i(TAG, "makePurchase called")
        // Only IDs in subscriptionProductIds are treated as subscriptions. An unregistered ID is
        // consumed like an in-app product.
        if (!subscriptionProductIds.contains(augmentedSkuDetails.productId)) {
            // Non-subscription products are consumed before a new purchase is started.
            runBlocking { consumeProduct(augmentedSkuDetails.productId).join() }
        }
        // The offer token is passed only when one is given.
        if (offerToken == null) billingDataSource.launchBillingFlow(activity, augmentedSkuDetails.productId) else billingDataSource.launchBillingFlow(activity, augmentedSkuDetails.productId, offerToken)
    }

    /**
     * <h3>fun updateProductInfo()</h3>
     * <p>Updates the product information held by the billing data source.</p>
     * @see `BillingDataSource.initializeSkuState`
     * @see `BillingDataSource.refreshSkuDetails`
     * @see AugmentedSkuDetails
     */
    fun updateProductInfo() {
        Log.i(TAG, "updateProductInfo called")
        // State is initialized before the blocking details refresh.
        billingDataSource.initializeSkuState()
        runBlocking { billingDataSource.refreshSkuDetails() }
    }

}
