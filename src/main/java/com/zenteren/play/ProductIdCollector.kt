package com.zenteren.play

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the product ID lists emitted by the billing data source. <b>THIS DOES NOT CONSUME ANY PRODUCTS!</b>
 *
 * @param billingProductManager The `BillingProductManager` whose billing data source is refreshed.
 */
internal class ProductIdCollector(private val billingProductManager: BillingProductManager): FlowCollector<List<String>> {

    /**
     * Calls `BillingDataSource.refreshPurchases` once for every product ID in the emitted list.
     *
     * @param value The list of Product IDs collected as a Flow
     */
    override suspend fun emit(value: List<String>) {
        // The data source refreshes once per element of the list, so three IDs mean three calls.
        // An empty list triggers no refresh.
        value.forEach { billingProductManager.billingDataSource.refreshPurchases() }
    }

}
