package app

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.webkit.WebViewAssetLoader
import com.zenteren.play.AppJsBridge
import databinding.ActivityMainBinding
import java.io.File

/** What MainActivity's web view, its clients and its play button share. */
class WebController {
    lateinit var context: Context
    lateinit var activity: ComponentActivity
    lateinit var binding: ActivityMainBinding
    lateinit var myWebView: WebView
    lateinit var imageView: ImageView
    lateinit var play_button: Button
    lateinit var loadingView: View
    lateinit var baseUrl: String
    lateinit var jsCommunication: AppJsBridge
    lateinit var cacheDir: File
    lateinit var assetLoader: WebViewAssetLoader
    var isLoaded = false
    var hasError = false

    fun runJavascript(js: String) {
        activity.runOnUiThread { myWebView.loadUrl(js) }
    }

    // A page that failed to load offers the play button again
    fun showError() {
        hasError = true
        play_button.visibility = View.VISIBLE
    }
}
