/*
 * Robolectric tests of BillingProductManager, BillingDataSource and the billing view models, each
 * against its own Launched app's container. They check how ids are sorted into in-app and
 * subscription lists and which ids reach product info. They also cover what a purchase consumes
 * and launches, how purchase updates lead to refreshes and acknowledgement, the view model
 * factories, and the end date StoreItem JSON gives a subscription.
 */
package com.zenteren.play

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.PlayBillingStandIn
import ui.BillingViewModel
import ui.PurchasesViewModel
import ui.StoreItem

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val app = Launched()
    private val manager = app.container.billingProductManager
    private val dataSource = app.container.billingDataSource

    @Test
    fun idsGoToSubscriptionsBySubPrefixOrFlagAndNeverTwice() {
        // Each id is added twice but must be stored once, and the sub_ prefix alone makes sub_gold
        // a subscription.
        for (id in listOf("gem_pack", "sub_gold", "gem_pack", "sub_gold")) manager.addProductId(id)
        // vip has no prefix, so only the flag files it under subscriptions.
        manager.addProductId("vip", isSubscription = true)
        assertEquals(listOf("gem_pack"), dataSource.inAppSkus())
        assertEquals(listOf("sub_gold", "vip"), dataSource.subscriptionSkus())
        // Product ids come back as the in-app list only.
        assertEquals(listOf("gem_pack"), manager.getProductIds().toList())
    }

    @Test
    fun theProductInfoListDropsIdsWithoutDetails() {
        app.store()
        // unsold has no details and is dropped, while the rest keep the requested order.
        assertEquals(listOf("gem_pack", "sub_gold"), manager.getProductInfoList(arrayOf("gem_pack", "unsold", "sub_gold")).map { it.productId })
    }

    @Test
    fun aPurchaseConsumesOnlyInAppProductsFirstAndPassesAGivenOfferToken() {
        val store = app.store()
        store.recordPurchase("gem_pack")
        store.recordPurchase("sub_gold")
        val gold = manager.getProductInfo("sub_gold")!!
        // gem_pack is owned and in-app, so it is consumed before its flow starts; the owned
        // sub_gold is never consumed.
        manager.makePurchase(app.activity, manager.getProductInfo("gem_pack")!!)
        manager.makePurchase(app.activity, gold)
        manager.makePurchase(app.activity, gold, "offer-chosen")
        assertNull(store.purchase("gem_pack"))
        assertNotNull(store.purchase("sub_gold"))
        assertEquals(listOf("gem_pack", "sub_gold", "sub_gold"), store.launchedFlows.map { it.first })
        // Without a token the first offer's token, offer-sub_gold, is used; a given token replaces
        // it.
        assertEquals(listOf("offer-sub_gold", "offer-chosen"), store.launchedFlows.drop(1).map { it.second })
    }

    @Test
    fun aPurchaseUpdateRefreshesPurchasesOncePerProductIdAndAcknowledgesThem() {
        var queries = 0
        // Counts every purchase query while still answering it.
        val store = object : PlayBillingStandIn() {
            override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
                queries++
                super.queryPurchasesAsync(params, listener)
            }
        }
        dataSource.billingClient = store
        // One list of three ids counts as three refreshes.
        runBlocking { ProductIdCollector(manager).emit(listOf("a", "b", "c")) }
        assertEquals(3 * 2, queries) // each refresh asks for in-app products and subscriptions

        val paid = app.store().apply { recordPurchase("sub_gold") }
        val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        // A PURCHASED, unacknowledged sub_gold arrives as an update. The refresh it triggers
        // acknowledges it after the call returns, hence waitFor.
        dataSource.purchasesUpdatedListener.onPurchasesUpdated(ok, listOf(paid.purchase("sub_gold")))
        waitFor { paid.purchase("sub_gold")!!.isAcknowledged }
        assertTrue(paid.purchase("sub_gold")!!.isAcknowledged)
    }

    @Test
    fun viewModelFactoriesCreateTheirModelOrASupertypeAndRejectOthers() {
        val billing = BillingViewModel.BillingViewModelFactory(manager)
        val purchases = PurchasesViewModel.PurchasesViewModelFactory(manager)
        // A supertype such as ViewModel is accepted and still yields a BillingViewModel, while the
        // other model's class throws IllegalArgumentException.
        assertTrue(billing.create(ViewModel::class.java, MutableCreationExtras()) is BillingViewModel)
        assertTrue(purchases.create(PurchasesViewModel::class.java, MutableCreationExtras()) is PurchasesViewModel)
        assertThrows(IllegalArgumentException::class.java) { billing.create(PurchasesViewModel::class.java) }
        assertThrows(IllegalArgumentException::class.java) { purchases.create(BillingViewModel::class.java) }
    }

    @Test
    fun purchasesViewModelGivesTheDataSourceAndTheUpdatesAsLiveData() {
        val model = PurchasesViewModel(manager)
        // The model exposes the manager's data source itself, not a copy.
        assertSame(dataSource, model.billingState)
        model.productsLiveData.observeForever {}
        idle()
        // Observing the LiveData subscribes to the manager's updates flow exactly once.
        assertEquals(1, manager.updates.subscriptionCount.value)
    }

    @Test
    fun storeItemJsonRollsTheEndDateOfAPurchasedSubscriptionIn31DaySteps() {
        val day = 86_400_000L
        // Forty days ago: 31 days stop short of now but 62 pass it, so a purchased subscription
        // ends at start + 62 days.
        val start = System.currentTimeMillis() - 40 * day
        fun json(id: String, collection: String?) =
            JSONObject(StoreItem(id).apply { setTitle("T"); setPrice("1"); setStartDate(start); setInCollection(collection) }.toString())
        // Without a collection state the JSON has neither inCollection nor end_date.
        assertEquals(setOf("storeId", "title", "price", "start_date"), json("sub_gold", null).keys().asSequence().toSet())
        assertEquals(start + 62 * day, json("sub_gold", "PURCHASED").getLong("end_date"))
        // An in-app id gets end_date 0 even when purchased.
        assertEquals(0L, json("gem_pack", "PURCHASED").getLong("end_date"))
    }
}
