/*
 * Routes the web view's requests, navigation and load events into the shared WebController.
 * Requests go to its asset loader first. Navigation away from baseUrl is handed to Android. A
 * finished load swaps the splash and loading view for the web view.
 */
package app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/** Serves /media/ from the cache, keeps the game's own page in the web view and shows it once loaded. */
class AppWebViewClient(private val webController: WebController) : WebViewClient() {
    /**
     * A null from the asset loader lets the web view fetch the request over the network itself.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        webController.assetLoader.shouldInterceptRequest(request.url)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val target = request.url
        val base = Uri.parse(webController.baseUrl)
        // Only the page itself stays in the web view. Scheme and path must match exactly and the
        // host must match ignoring case, so another path or an http link opens outside. The query
        // is not compared.
        if (target.scheme == base.scheme && base.host.equals(target.host, ignoreCase = true) && target.path == base.path) {
            return false
        }
        try {
            webController.activity.startActivity(Intent(Intent.ACTION_VIEW, target))
        } catch (e: ActivityNotFoundException) {
            Log.i("AppWebViewClient", "No app opens $target")
        }
        // True keeps the web view from loading the link, even when no app could open it.
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        webController.isLoaded = true
        webController.myWebView.visibility = View.VISIBLE
        webController.imageView.visibility = View.INVISIBLE
        webController.loadingView.visibility = View.INVISIBLE
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failed subresources such as images are ignored; only a failed main page offers the play
        // button again.
        if (request.isForMainFrame) webController.showError()
    }
}
