/*
 * Hosts the app's web interface in a full-screen WebView and connects it to Android features.
 * onCreate binds billing, the shared WebController and the AppJsBridge singleton to the bound
 * views. It also exposes the bridge to page scripts as "Android" and sets up a WebViewAssetLoader
 * that maps the /media/ path on the app domain to a cache folder. When a camera, photo or audio
 * request returns, onActivityResult writes the content into that folder and passes its /media/ URL
 * to the page through document.callbackFromAndroidMedia. Permission results retry the matching
 * bridge action, and focus and resume events hide the system bars again.
 */
package com.zenteren.play

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings

import androidx.activity.addCallback
import androidx.fragment.app.FragmentActivity
import androidx.webkit.WebViewAssetLoader

import app.AppWebChromeClient
import app.AppWebViewClient
import app.PlayButtonListener
import app.UiHandler
import app.WebController

import com.android.billingclient.api.BillingClient
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

import databinding.ActivityMainBinding

import kotlinx.coroutines.runBlocking

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Most state is set up in onCreate, and binding and cacheDirectory are lateinit, so no other
 * method may run before it.
 */
class MainActivity : FragmentActivity() {
    private val logTag = MainActivity::class.java.simpleName
    private var reviewManager: ReviewManager? = null
    /**
     * Resolved on first use, which is in onCreate; the cast throws if the application is not a
     * MainApplication.
     */
    private val billing by lazy { (application as MainApplication).appContainer.billingDataSource }
    private val webController = WebController()
    /**
     * Used both for the asset loader and for the media URLs built in onActivityResult, so those
     * URLs only resolve while the two stay the same.
     */
    private val domain: String = "www.zenteren.com"
    private val baseUrl = "https://${domain}/site/html5/bin/ZenterenPlayApplication.php?store=Android"

    private lateinit var cacheDirectory: File

    /**
     * Passed to the page unchanged after a successful camera result; an empty string means no URL
     * and no callback is sent.
     */
    var cameraImageUrl: String = ""

    /**
     * Zoom percentage for the web view, computed in onCreate from the screen width against a
     * 1125-pixel reference.
     */
    var initialScale = 0

    /**
     * onWindowFocusChanged uses message code 0 on this handler.
     */
    private val uiHandler = UiHandler(this)

    private lateinit var binding: ActivityMainBinding

    /**
     * Requests sticky immersive full screen: both bars are hidden, layout extends beneath them,
     * and bars revealed by a swipe hide again on their own. Called from onCreate, from a runnable
     * posted there, and from onResume.
     */
    fun hideSystemUi() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Dispatches on the request codes declared at the end of the class. Each branch acts only on
     * RESULT_OK, so a cancelled camera or picker gets no page callback, and unknown codes are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(logTag, "onActivityResult")

        Log.i(logTag, "request code: $requestCode")
        Log.i(logTag, "result code: $resultCode")

        if (requestCode == TAKE_PHOTO_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(logTag, "Result code OK")
                val mediaUrl = cameraImageUrl
                if (mediaUrl != "") {
                    Log.i(logTag, "file URL: $mediaUrl")

                    // Builds a javascript: call with the event name and an object literal; the
                    // extension is fixed to jpg and the URL is inserted as text.
                    val js = "javascript:document.callbackFromAndroidMedia(\"image_captured_android\", " +
                            "{\"extension\": \"jpg\", " +
                            "\"url\": \"${mediaUrl}\" });"
                    webController.runJavascript(js)
                } else {
                    Log.i(logTag, "file URL is null")
                }
            }
        } else if (requestCode == PICK_AUDIO_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(logTag, "Importing audio...")

                if (data != null) {
                    Log.i(logTag, "Data is not null")

                    // A result with no URI has nothing to import, so the method returns without
                    // notifying the page.
                    if (data.data == null) {
                        return
                    }

                    Log.i(logTag, "Data: ${data.data}")

                    val name: String
                    val url: String?
                    val extension: String
                    var outputFile: File
                    try {
                        // Reads the picked content into memory in 8192-byte chunks. The output
                        // buffer starts at the larger of 8192 and available(), and read returns -1
                        // at end of stream, which ends the loop.
                        val inputStream: InputStream? = contentResolver.openInputStream(data.data!!)
                        var byteBuff: ByteArray? = null
                        if (inputStream != null) inputStream.use {
                            val bos = ByteArrayOutputStream(Math.max(8192, inputStream.available()))
                            val buffer = ByteArray(8192)
                            var bytesRead: Int
                            while (inputStream.read(buffer).also { bytesRead = it } >= 0) {
                                bos.write(buffer, 0, bytesRead)
                            }
                            byteBuff = bos.toByteArray()
                        }

                        // The bytes are Base64 encoded here and decoded again before writing, so
                        // the file receives the same bytes that were read.
                        val baseEncoded = Base64.encodeToString(byteBuff, Base64.DEFAULT)

                        // createTempFile makes a new file with a generated name between prefix and
                        // suffix, so each import gets its own file, and that name becomes the
                        // /media/ path.
                        outputFile =
                            File.createTempFile("_eduStudio_", "tempAudio", cacheDirectory)

                        // Write the picked audio into the served media cache
                        runBlocking {
                            outputFile.writeBytes(Base64.decode(baseEncoded, Base64.DEFAULT))
                        }

                        // Audio gets a placeholder name and an empty extension, unlike photos,
                        // whose name and extension come from the media store path.
                        name = "Enter name"
                        extension = ""

                        url = "https://${domain}/media/${outputFile.name}"

                        Log.i(logTag, "url: $url")
                        Log.i(logTag, "absoluteFile: ${outputFile.absoluteFile}")

                    } catch (error: IOException) {
                        Log.d(logTag, "base64 encoding failed")

                        error.printStackTrace()
                        return
                    }

                    // Any exception from building or running the script is printed and swallowed,
                    // so it never leaves onActivityResult.
                    try {

                        val js = "javascript:document.callbackFromAndroidMedia(\"sound_picked_android\", " +
                                "{\"name\":\"${name}\", " +
                                "\"extension\": \"${extension}\", " +
                                "\"url\": \"${url}\" });"
                        webController.runJavascript(js)
                        Log.i(logTag, "event sent")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    Log.i(logTag, "Data is null")
                }
            }
        } else if (requestCode == PICK_PHOTO_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(logTag, "Importing photo...")

                if (data != null) {
                    Log.i(logTag, "Data is not null")
                    Log.i(logTag, "Data: ${data.data}")

                    if (data.data == null) {
                        return
                    }

                    val uri: Uri = data.data!!

                    val bitmap: Bitmap
                    // Asks the media store for the file-path column. If that column is absent,
                    // getColumnIndex returns -1 and imageTitle is null; an empty cursor also gives
                    // null.
                    val projection = arrayOf(MediaStore.Images.Media.DATA)
                    var cursor: Cursor? = null
                    val imageTitle: String? = try {
                        cursor = contentResolver.query(data.data!!, projection, null, null, null)
                        val column_index: Int = cursor?.getColumnIndex(MediaStore.Images.Media.DATA) ?: -1
                        if (column_index >= 0 && cursor!!.moveToFirst()) cursor.getString(column_index) else null
                    } finally {
                        cursor?.close()
                    }

                    var name = ""
                    var extension = ""
                    // Splits the path into name and extension. For /storage/pics/my.photo.png the
                    // last segment is my.photo.png, the extension is png and the name is my.photo.
                    // With no dot, the extension is the whole file name and the name is empty; a
                    // null path leaves both empty.
                    if (null != imageTitle) {
                        val ss = imageTitle.split("/", ignoreCase = true)
                        val titleEx: String = ss.last()
                        val imageTitleSplit = titleEx.split(".")
                        extension = imageTitleSplit.last()
                        if (imageTitleSplit.isNotEmpty()) {
                            // Joining all but the last part leaves a trailing separator
                            name = imageTitleSplit.joinToString(".", "", "", imageTitleSplit.size - 1, "")
                            name = name.dropLast(1)
                        }
                    }
                    Log.i(logTag, "name: $name")
                    Log.i(logTag, "extension: $extension")

                    var url: String?
                    try {
                        // Decodes the whole image and re-encodes it as JPEG at quality 100 into a
                        // new temp file. The file's content is therefore JPEG, while the extension
                        // sent to the page comes from the original file name.
                        bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                        var outStream: FileOutputStream
                        val outputFile: File = File.createTempFile("_eduStudio_",
                                "tempPhoto",
                                cacheDirectory)
                        outStream = FileOutputStream(outputFile)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                        outStream.flush()
                        outStream.close()

                        url = "https://${domain}/media/${outputFile.name}"

                        Log.i(logTag, "url: $url")
                        Log.i(logTag, "absoluteFile: ${outputFile.absoluteFile}")

                    } catch (error: IOException) {
                        Log.d(logTag, "Failed copying the image to the cache")

                        error.printStackTrace()
                        return
                    }

                    try {
                        val js = "javascript:document.callbackFromAndroidMedia(\"image_picked_android\", " +
                                "{\"name\":\"$name\", " +
                                "\"extension\": \"$extension\", " +
                                "\"url\": \"$url\" });"
                        webController.runJavascript(js)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    Log.i(logTag, "Data is null")
                }
            }
        }
    }

    /**
     * The binding is inflated first because billing, the controller, the bridge and the listeners
     * below all take views from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(logTag, "START")

        super.onCreate(savedInstanceState)

        // Set the content view to what's created with data binding
        binding = ActivityMainBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // The billing source keeps this activity and a new client whose purchase updates go to its
        // own listener; startConnection runs only after the client is assigned.
        billing.activity = this
        billing.billingClient = BillingClient.newBuilder(this)
            .setListener(billing.purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        billing.startConnection()

        webController.context = this
        webController.activity = this
        webController.binding = binding
        webController.myWebView = binding.webview
        webController.imageView = binding.imageView2
        webController.play_button = binding.playButton
        webController.baseUrl = baseUrl
        webController.isLoaded = false
        webController.hasError = false

        // The bridge is a shared singleton, so each onCreate rebinds it to the current activity,
        // binding and views.
        webController.jsCommunication = AppJsBridge.instance
        val jsCommunication = AppJsBridge.instance
        jsCommunication.activity = this
        jsCommunication.binding = binding
        jsCommunication.storePackage = jsCommunication.activity.getString(R.string.app_package)
        jsCommunication.repository = (application as MainApplication).appContainer.billingProductManager
        jsCommunication.webView = jsCommunication.binding.webview
        jsCommunication.textField = jsCommunication.binding.editText
        // Adds the no-suggestions and filter flags to the field's existing input type, then
        // attaches the bridge's watcher to that same field.
        jsCommunication.textField.inputType = (jsCommunication.textField.inputType
                or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                or InputType.TYPE_TEXT_VARIATION_FILTER)
        jsCommunication.textField.addTextChangedListener(
            jsCommunication.TextChangeWatcher(jsCommunication.textField)
        )

        // Page scripts reach the bridge object as window.Android.
        webController.myWebView.addJavascriptInterface(webController.jsCommunication, "Android")

        // Create the cache directory when the application is created, and allow for serving the files later
        webController.cacheDir = File(cacheDir, "media")
        if (!webController.cacheDir.exists()) {
            webController.cacheDir.mkdirs()
        }

        // Maps requests for /media/ on the app domain to files in the cache folder; the URLs built
        // in onActivityResult point into this mapping.
        webController.assetLoader = WebViewAssetLoader.Builder()
            .setDomain(domain)
            .addPathHandler(
                "/media/",
                WebViewAssetLoader.InternalStoragePathHandler(this, webController.cacheDir)
            )
            .build()

        webController.myWebView.visibility = View.INVISIBLE
        webController.myWebView.setPadding(0, 0, 0, 0)

        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val width = wm.defaultDisplay.width
        // Sizes a 1125-pixel-wide page to the screen; for example, a 1080-pixel display gives 1080
        // / 1125 * 100 = 96 percent.
        val initialFactor = width.toDouble() / 1125.0 * 100.0
        initialScale = initialFactor.toInt()
        webController.myWebView.setInitialScale(initialScale)

        val web_settings = webController.myWebView.settings

        web_settings.pluginState = WebSettings.PluginState.ON

        web_settings.domStorageEnabled = true

        web_settings.databaseEnabled = true

        web_settings.allowContentAccess = true

        web_settings.allowFileAccessFromFileURLs = true
        web_settings.allowUniversalAccessFromFileURLs = true
        web_settings.allowFileAccess = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, HTTP resources are blocked on HTTPS pages.
            web_settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        web_settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        web_settings.javaScriptEnabled = true

        // Lets the page start audio or video without a tap.
        web_settings.mediaPlaybackRequiresUserGesture = false

        web_settings.setSupportMultipleWindows(true)

        // The page is laid out at its declared viewport width and zoomed out to fit, while user
        // zoom stays off.
        web_settings.useWideViewPort = true
        web_settings.loadWithOverviewMode = true
        web_settings.builtInZoomControls = false
        web_settings.setSupportZoom(false)
        web_settings.defaultZoom = WebSettings.ZoomDensity.FAR

        // for forms
        web_settings.saveFormData = true

        webController.myWebView.webChromeClient = AppWebChromeClient(webController)
        webController.myWebView.webViewClient = AppWebViewClient(webController)

        webController.myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Touching the text field moves focus to the web view; returning false lets the field
        // still handle the touch.
        binding.editText.setOnTouchListener { _, _ ->
            webController.myWebView.requestFocus()
            false
        }

        webController.loadingView = binding.loadingView

        // handle back button
        webController.activity.onBackPressedDispatcher.addCallback {
            if (webController.myWebView.canGoBack()) {
                webController.myWebView.goBack()
            } else {
                // No history left: the press goes on, so back leaves the app
                isEnabled = false
                webController.activity.onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }

        webController.play_button.setOnClickListener(PlayButtonListener(webController))

        // Same path as webController.cacheDir; onActivityResult writes its temp files here.
        this.cacheDirectory = File(cacheDir, "media")

        // Create the cache directory when the application is created, and allow for serving the files later
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs()
        }

        WebViewAssetLoader.Builder()
            .setDomain(domain)
            .addPathHandler(
                "/media/",
                WebViewAssetLoader.InternalStoragePathHandler(this, this.cacheDirectory)
            )
            .build()

        // Created here and stored for later review requests.
        reviewManager = ReviewManagerFactory.create(this)

        Log.i(logTag, "Review Manager Created")

        hideSystemUi()

        val handler = Handler(Looper.getMainLooper())
        // Repeats the call from the main looper queue after onCreate returns.
        handler.post { hideSystemUi() }

        // hide keyboard
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // Enables hardware acceleration for the window, alongside the hardware layer set on the
        // web view.
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // On gaining focus, any pending message 0 is dropped and a new one is sent 300 ms later,
        // so rapid focus changes leave one message; losing focus cancels it.
        if (hasFocus) {
            uiHandler.removeMessages(0)
            uiHandler.sendEmptyMessageDelayed(0, 300)
        } else {
            uiHandler.removeMessages(0)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.i(logTag, "onRequestPermissionResult")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The flag starts true and is combined with every result. Any denial makes it false, and
        // an empty grantResults array counts as all granted.
        var allGranted = true
        for (r in grantResults) {
            allGranted = allGranted && (r == PackageManager.PERMISSION_GRANTED)
        }

        if (allGranted) {
            // When everything is granted, the bridge action with the same request code is retried.
            if (requestCode == TAKE_PHOTO_REQUEST) {
                AppJsBridge.instance.takePhoto()
            } else if (requestCode == PICK_AUDIO_REQUEST) {
                AppJsBridge.instance.chooseAudio()
            } else if (requestCode == PICK_PHOTO_REQUEST) {
                AppJsBridge.instance.choosePhoto()
            } else if (requestCode == RECORD_AUDIO_REQUEST) {
                AppJsBridge.instance.recordAudio()
            }
        } else {
            Log.i(logTag, "Permission denied")

            // On denial, only audio recording reports an error to the bridge; the other requests
            // end silently.
            if (requestCode == RECORD_AUDIO_REQUEST) {
                AppJsBridge.instance.recordAudioError()
            }
        }
    }

    /**
     * Hides the system bars again each time the activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()

        hideSystemUi()
    }

    /**
     * Request codes used both for permission results and for activity results; a given value names
     * the same action in both handlers.
     */
    private val PICK_PHOTO_REQUEST = 1
    private val PICK_AUDIO_REQUEST = 2
    private val TAKE_PHOTO_REQUEST = 3
    private val RECORD_AUDIO_REQUEST = 4
}
