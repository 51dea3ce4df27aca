package com.zenteren.play

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.android.billingclient.api.BillingClient.ProductType
import com.zenteren.play.ui.GameFragment
import org.robolectric.Robolectric
import org.robolectric.fakes.BaseCursor
import org.robolectric.Shadows.shadowOf
import standin.PlayBillingStandIn

const val GAME_PAGE = "https://www.learngames.example/site/html5/bin/LearnGamesApp.php?store=Android"
const val MAIN_PAGE = "https://www.zenteren.com/site/html5/bin/ZenterenPlayApplication.php?store=Android"

/** The app as its launcher starts it, with the parts the tests look at. */
class Launched {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val fragment = activity.supportFragmentManager.findFragmentById(R.id.gameFragment) as GameFragment
    val container = (activity.application as MainApplication).appContainer
    // MainActivity's own views come before the fragment's in the layout
    val webView: WebView = activity.findViewById(R.id.webview)
    val gameView: View = fragment.requireView()
    val gameWebView: WebView = gameView.findViewById(R.id.webview)

    init {
        BillingProductManager.inAppProductIds.clear()
        BillingProductManager.subscriptionProductIds.clear()
    }

    /** Hands the container's data source a Play stand-in that sells gem_pack and sub_gold. */
    fun store() = PlayBillingStandIn().apply {
        addProduct("gem_pack", ProductType.INAPP, "Gems", "€1.99")
        addProduct("sub_gold", ProductType.SUBS, "Gold", "€4.99")
        container.billingDataSource.billingClient = this
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits up to 5 s for work on other threads (timers, billing coroutines) to bring [done] about. */
fun waitFor(done: () -> Boolean) {
    for (i in 0 until 50) if (!done()) { Thread.sleep(100); idle() }
}

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mutableMapOf<String, String>()
}

/** What the media store answers for a picked file: its path in the one column asked for. */
fun path(file: String) = object : BaseCursor() {
    override fun getColumnIndex(columnName: String) = 0
    override fun moveToFirst() = true
    override fun getString(columnIndex: Int) = file
    override fun close() {}
}
