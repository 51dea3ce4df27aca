package app

import android.webkit.WebChromeClient
import android.webkit.WebView

/** Shows the play button again when the page's title tells of an error, else makes the title the window's. */
class AppWebChromeClient(private val webController: WebController) : WebChromeClient() {
    private val errorWords = listOf("404", "500", "Error", "page not found", "not available", " The webpage cannot be opened")

    override fun onReceivedTitle(view: WebView, title: String) {
        super.onReceivedTitle(view, title)
        if (errorWords.any { title.contains(it) }) {
            webController.showError()
        } else {
            webController.activity.window.setTitle(title)
        }
    }
}
