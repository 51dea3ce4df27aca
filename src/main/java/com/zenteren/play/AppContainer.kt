/*
 * Builds the billing data source, the game state and the manager that joins them. The manager gets
 * one background coroutine scope whose SupervisorJob keeps a failed child from cancelling the
 * others.
 */
package com.zenteren.play

import com.zenteren.play.billing.BillingDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import model.GameStateModel

/** The objects the whole application shares, made once by MainApplication. */
class AppContainer {
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val billingDataSource = BillingDataSource()
    val gameStateModel = GameStateModel()
    val billingProductManager = BillingProductManager(billingDataSource, gameStateModel, applicationScope)
}
