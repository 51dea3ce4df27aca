/*
 * Hides the play button, shows the loading view and loads baseUrl; AppWebViewClient swaps the
 * views back when the page finishes.
 */
package app

import android.view.View

/** Starts MainActivity's game page. */
class PlayButtonListener(private val webController: WebController) : View.OnClickListener {
    override fun onClick(view: View?) {
        webController.play_button.visibility = View.INVISIBLE
        webController.loadingView.visibility = View.VISIBLE
        webController.myWebView.loadUrl(webController.baseUrl)
    }
}
