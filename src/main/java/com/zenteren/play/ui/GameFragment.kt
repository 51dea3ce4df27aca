/*
 * Hosts an HTML5 game page in a WebView, tracks whether the page loaded, and links the page to
 * device features such as permissions, media picking, full-screen views and in-app review.
 * onViewCreated sets up the WebView, its two clients and the JavaScript bridge, then starts the
 * first load. PageListener watches load events: a 5-second timer, network checks and error titles
 * lead to a splash screen with a RETRY button. Picked or captured media goes to temp files in the
 * cache "media" folder, and the page gets an https URL on the game host for each one. The asset
 * loader serves that URL from the cache folder.
 */
package com.zenteren.play.ui

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.webkit.WebViewAssetLoader
import ui.BillingViewModel
import app.R
import com.zenteren.play.AppJsBridge
import com.zenteren.play.BillingProductManager
import com.zenteren.play.MainActivity
import com.zenteren.play.MainApplication
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import databinding.FragmentGameBinding
import im.delight.android.webview.AdvancedWebView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class GameFragment : Fragment() {

    /**
     * Log tag used by every Log call in the fragment and in PageListener.
     */
    private val tag = "GameFragment"
    private lateinit var viewModel: BillingViewModel
    private lateinit var manager: ReviewManager
    /**
     * Null until onCreateView inflates the layout; the !! uses in onViewCreated and the WebView
     * client need that order.
     */
    private var binding: FragmentGameBinding? = null
    private lateinit var backgroundImage: ImageView
    private lateinit var play_button: Button
    private lateinit var myWebView: AdvancedWebView
    /**
     * When true, startGame adds "&test_premium=true" to the start URL; it starts false.
     */
    private var testPremium = false
    private lateinit var repository: BillingProductManager
    /**
     * When true, onReceivedSslError proceeds past certificate errors instead of using the default
     * handling; it starts false.
     */
    private var ignoreSslErrors = false
    /**
     * The full-screen view the page currently shows, if any; non-null also means a second
     * onShowCustomView request is turned away.
     */
    private var customView: View? = null
    private var customViewContainer: FrameLayout? = null
    private lateinit var webChromeClient: WebChromeClient
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private lateinit var jsCommunication: AppJsBridge
    /**
     * Set true by PageListener.onPageFinished and false by onPageStarted; it decides whether a
     * timeout or error hides the page behind the splash image.
     */
    private var pageFinished = false
    /**
     * Guards every use of the lateinit retryTimer, so cancelRetryTimeout never reads it before
     * scheduleRetryTimeout has assigned it.
     */
    private var retryScheduled = false
    private lateinit var cm: ConnectivityManager
    private val listener = PageListener()
    @JvmField val host = "www.learngames.example"
    /**
     * Start page of the game; startGame may add a test flag to it.
     */
    private val baseUrl = "https://" + host + "/site/html5/bin/LearnGamesApp.php?store=Android"
    private lateinit var retryTimer: Timer
    private lateinit var assetLoader: WebViewAssetLoader
    private lateinit var cacheDir: File
    private lateinit var webViewClient: WebViewClient
    /**
     * URL of a camera capture target stored by setPendingFileUrl; the empty string means none, and
     * onActivityResult checks for it after REQUEST_CAPTURE_IMAGE.
     */
    private var pendingFileUrl = ""

    // For onActivityResult(...)
    private val REQUEST_PICK_PHOTO = 1
    /**
     * Request codes for onActivityResult and onRequestPermissionsResult; they differ from the
     * 111–114 codes used for WebView permission requests.
     */
    private val REQUEST_PICK_AUDIO = 2
    private val REQUEST_CAPTURE_IMAGE = 3
    private val REQUEST_RECORD_AUDIO = 4


    /**
     * Reloads the page when every result is a grant, so the page can run its feature again now
     * that permission is held. The loop ANDs every result, so an empty grantResults array counts
     * as all granted and also reloads. On a denial, only REQUEST_RECORD_AUDIO reports an error
     * back to the page through the bridge.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray) {
        Log.i(tag, "onRequestPermissionResult")
        var allGranted = true
        for (r in grantResults) {
            allGranted = allGranted && r == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) {
            myWebView.reload()
        } else {
            Log.i(tag, "permission denied")
            if (requestCode == REQUEST_RECORD_AUDIO) {
                AppJsBridge.instance.recordAudioError()
            }
        }
    }

    /**
     * Builds the whole screen. It gets the view model and billing manager from the application
     * container, makes the media cache folder and asset loader, sets up the WebView, both clients,
     * the bridge and back handling, then either starts the game or restores the WebView. It must
     * run after onCreateView, because every binding!! here needs the inflated layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.v(tag, "onViewCreated")


        val application = requireActivity().application as MainApplication

        val billingProductManager = application.appContainer.billingProductManager
        val viewModelFactory = BillingViewModel.BillingViewModelFactory(billingProductManager)
        viewModel = ViewModelProvider(this, viewModelFactory).get(BillingViewModel::class.java)
        binding!!.setViewModel(viewModel)
        binding!!.setFragment(this)

        // The same billingProductManager instance as above; the bridge gets this reference in
        // init.
        repository = (requireActivity().application as MainApplication).appContainer.billingProductManager

        // create ReviewManager
        manager = ReviewManagerFactory.create(requireContext())
        Log.i(tag, "Review Manager Created")

        // In case there are uploads
        val cacheDirBase = requireContext().cacheDir

        // Photos and audio picked in onActivityResult are written here, and the asset loader
        // serves them from this folder.
        cacheDir = File(cacheDirBase, "media")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        assetLoader = WebViewAssetLoader.Builder().setDomain(host).addPathHandler(
                "/media/", WebViewAssetLoader.InternalStoragePathHandler(requireContext(), cacheDir)).build()


        cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        backgroundImage = binding!!.imageView2
        play_button = binding!!.playButton
        myWebView = binding!!.webview
        // Stays hidden behind the splash image until a page finishes loading; both onPageFinished
        // handlers make it visible.
        myWebView.setVisibility(View.INVISIBLE)

        val settings = myWebView.getSettings()
        settings.setPluginState(WebSettings.PluginState.ON)

        settings.setSaveFormData(true)
        settings.setDomStorageEnabled(true)
        settings.setDatabaseEnabled(true)

        settings.setAllowContentAccess(true)
        settings.setAllowFileAccessFromFileURLs(true)

        settings.setAllowUniversalAccessFromFileURLs(true)
        settings.setAllowFileAccess(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MIXED_CONTENT_NEVER_ALLOW makes the https page refuse http subresources; the setting
            // exists only from Lollipop on.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        }
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH)

        settings.setJavaScriptEnabled(true)

        myWebView.settings.mediaPlaybackRequiresUserGesture = false

        settings.setSupportMultipleWindows(true)
        settings.setUseWideViewPort(true)
        settings.setLoadWithOverviewMode(true)

        settings.setBuiltInZoomControls(false)
        settings.setSupportZoom(false)

        // Should show the page zoomed out
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR)

        // Handles full-screen video, WebView permission prompts and page titles.
        webChromeClient = object : WebChromeClient() {

            override fun onShowCustomView(
                    view: View?, requestedOrientation: Int,
                    callback: WebChromeClient.CustomViewCallback?
            ) {
                super.onShowCustomView(view, requestedOrientation, callback)
            }

            // Swaps the WebView for the page's full-screen view inside customViewContainer. Only
            // one custom view is shown at a time: if one is already up, the new request's callback
            // is told at once that it was hidden.
            override fun onShowCustomView(
                    view: View?,
                    callback: WebChromeClient.CustomViewCallback?
            ) {
                Log.i(tag, "onShowCustomView called")

                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }

                if (view != null) {
                    customView = view

                    view.setVisibility(View.VISIBLE)
                    myWebView.setVisibility(View.INVISIBLE)
                    customViewContainer?.setVisibility(View.VISIBLE)
                    customViewContainer?.addView(view)
                    customViewCallback = callback

                    Log.i(tag, "View visible? " + (view.getVisibility() == View.VISIBLE))
                    Log.i(tag, "WebView visible? " + (myWebView.getVisibility() == View.VISIBLE))
                    Log.i(tag, "CustomViewContainer visible? "
                            + ((customViewContainer != null && customViewContainer!!.getVisibility() == View.VISIBLE)))


                } else {
                    Log.i(tag, "View is null")
                }
            }

            // Reverses onShowCustomView and tells the page its view is gone; the early return
            // skips this when nothing is shown.
            override fun onHideCustomView() {
                super.onHideCustomView()
                if (customView == null) return
                myWebView.setVisibility(View.VISIBLE)
                customViewContainer?.setVisibility(View.INVISIBLE)

                customView?.setVisibility(View.INVISIBLE)
                customViewContainer?.removeView(customView)
                customViewCallback?.onCustomViewHidden()

                customView = null
            }

            // For each resource the page asks for, it checks the matching Android permission. If
            // the permission is missing, it asks the user with a 111–114 code, and
            // onRequestPermissionsResult reloads the page once all are granted. If it is already
            // held, it grants every resource in the request at once. The camera branch does
            // nothing below Android M.
            override fun onPermissionRequest(request: PermissionRequest?) {
                Log.i(tag, "Permission Request: " + request)

                val PERMISSION_REQUEST_CAMERA = 112
                val PERMISSION_REQUEST_AUDIO_RECORDING = 111
                val PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 113
                val PERMISSION_REQUEST_OTHER = 114
                val resources = request!!.getResources()
                for (r in resources) {
                    when (r) {

                        PermissionRequest.RESOURCE_VIDEO_CAPTURE, Manifest.permission.CAMERA -> {
                            Log.i(tag, "Asking for camera permission")
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                val cameraPermissionCheck = ContextCompat.checkSelfPermission(this@GameFragment.context!!, Manifest.permission.CAMERA)
                                val videoCapturePermissionCheck = ContextCompat.checkSelfPermission(this@GameFragment.context!!, PermissionRequest.RESOURCE_VIDEO_CAPTURE)

                                val permission = mutableListOf<String>()
                                if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                                    permission.add(Manifest.permission.CAMERA)
                                }
                                if (!permission.isEmpty()) {
                                    for (p in permission) {
                                        Log.i(tag, p)
                                    }
                                    requestPermissions(permission.toTypedArray(), PERMISSION_REQUEST_CAMERA)
                                } else {
                                    request.grant(request.getResources())
                                }
                            }
                        }

                        PermissionRequest.RESOURCE_AUDIO_CAPTURE, Manifest.permission.RECORD_AUDIO -> {
                            Log.i(tag, "Asking for audio permission")
                            val recordAudioPermissionCheck = ContextCompat.checkSelfPermission(this@GameFragment.context!!, Manifest.permission.RECORD_AUDIO)
                            val modifyAudioSettingsPermissionCheck = ContextCompat.checkSelfPermission(this@GameFragment.context!!, Manifest.permission.MODIFY_AUDIO_SETTINGS)
                            val audioCapturePermissionCheck = ContextCompat.checkSelfPermission(this@GameFragment.context!!, PermissionRequest.RESOURCE_AUDIO_CAPTURE)

                            val permission = mutableListOf<String>()
                            if (recordAudioPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                                permission.add(Manifest.permission.RECORD_AUDIO)
                            }
                            if (modifyAudioSettingsPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                                permission.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
                            }

                            if (!permission.isEmpty()) {
                                Log.i(tag, "Requesting permissions for audio recording")
                                for (p in permission) {
                                    Log.i(tag, p)
                                }
                                requestPermissions(permission.toTypedArray(), PERMISSION_REQUEST_AUDIO_RECORDING)
                            } else {
                                request.grant(request.getResources())
                            }
                        }

                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION" -> {
                            Log.i(tag, "Asking for storage permission")
                            val readStoragePermissionCheck = ContextCompat.checkSelfPermission(this@GameFragment.context!!, Manifest.permission.READ_EXTERNAL_STORAGE)
                            val permission = mutableListOf<String>()
                            if (readStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                                permission.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                            }

                            if (!permission.isEmpty()) {
                                for (p in permission) {
                                    Log.i(tag, p)
                                }
                                requestPermissions(permission.toTypedArray(), PERMISSION_REQUEST_READ_EXTERNAL_STORAGE)
                            } else {
                                request.grant(request.getResources())
                            }
                        }
                        else -> {
                            Log.i(tag, "Asking for other permission")
                            val otherPermissionCheck = ContextCompat.checkSelfPermission(this@GameFragment.context!!, r)
                            val permission = mutableListOf<String>()
                            if (otherPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                                permission.add(r)
                            }
                            if (!permission.isEmpty()) {
                                for (p in permission) {
                                    Log.i(tag, p)
                                }
                                requestPermissions(permission.toTypedArray(), PERMISSION_REQUEST_OTHER)
                            } else {
                                request.grant(request.getResources())
                            }
                        }
                    }
                }
            }

            // Treats the page as failed when its title contains any of these substrings anywhere.
            // For example, "Error 404" or any title with "500" in it calls showErrorState. Any
            // other title becomes the window title.
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                if (title.contains("404") || title.contains("500") || title.contains("Error") || title.contains("page not found") || title.contains("not available") || title.contains(" The webpage cannot be opened")) {
                    listener.showErrorState()

                } else {
                    var activity = activity
                    if (activity != null) {
                        activity.getWindow()?.setTitle(title)
                    }
                }
            }

        }

        myWebView.setWebChromeClient(webChromeClient)
        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)


        // JavaScript call backs to Android
        jsCommunication = AppJsBridge.instance
        // The bridge is a shared singleton; init gives it this fragment, the WebView and the
        // on-screen text field that the page drives.
        val activity = activity as Activity
        jsCommunication.init(activity, this, repository, myWebView, binding!!.editText)
        // Returning true uses up every touch on the text field, so touches never reach the field's
        // own handling.
        jsCommunication.textField.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return true
            }
        })
        // The view with id toolbar serves as the container for full-screen custom views.
        customViewContainer = requireView().findViewById<FrameLayout>(R.id.toolbar)

        val dispatcher = requireActivity().onBackPressedDispatcher
        // Back moves through the WebView history first. When there is none, it turns itself off
        // and runs dispatcher.onBackPressed again, so the next handler or the activity default
        // gets the press. It turns itself back on afterward, ready for the next press.
        dispatcher.addCallback(this) {
            Log.i(tag, "Back button pressed")
            if (myWebView.canGoBack()) {
                Log.i(tag, "Going back in WebView")
                myWebView.goBack()
            } else {
                // No history left: the press goes on, so back leaves the app
                isEnabled = false
                dispatcher.onBackPressed()
                isEnabled = true
            }
        }

        // Exposes the bridge to page scripts as window.Android; onDestroyView removes it again.
        myWebView.addJavascriptInterface(jsCommunication, "Android")
        // First click target; showErrorState may later replace it with the retry handler.
        play_button.setOnClickListener { listener.startGame() }

        // Routes requests through the asset loader and keeps navigation on the game page. Other
        // addresses go to outside apps.
        webViewClient = object: WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                return assetLoader.shouldInterceptRequest(request.getUrl())
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return shouldOverrideUrlLoading(view, request.getUrl().toString())
            }

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                return assetLoader.shouldInterceptRequest(Uri.parse(url))
            }

            // The WebView keeps the load only for https on the game host, with the host matched
            // case-insensitively, and a path containing LearnGamesApp.php. Anything else, such as
            // an http link to the same host, goes to an ACTION_VIEW intent and is blocked in the
            // WebView; if no app can open it, the load is just dropped.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.i(tag, "shouldOverrideUrlLoading")
                val target = Uri.parse(url.toString())
                if (target.scheme == "https" && host.equals(target.host, ignoreCase = true)
                        && target.path?.contains("LearnGamesApp.php") == true) {
                    return false
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Log.i(tag, "No app opens " + url)
                    }
                    return true
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                myWebView.setVisibility(View.VISIBLE)
                AppJsBridge.instance.textField.setVisibility(View.VISIBLE)
                binding!!.imageView2.setVisibility(View.INVISIBLE)
            }

            // With ignoreSslErrors false, the base class handles the error.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, sslError: SslError?) {
                if(ignoreSslErrors) {
                    handler?.proceed()
                } else {
                    super.onReceivedSslError(view, handler, sslError)
                }
            }
        }
        myWebView.setWebViewClient(webViewClient)
        myWebView.setListener(listener)

        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // If the fragment is re-created with a saved state, restore the web view from it
        if (savedInstanceState == null) {
            myWebView.setPadding(0, 0, 0, 0)
            val mainActivity = activity as MainActivity
            val initialScale = mainActivity.initialScale
            myWebView.setInitialScale(initialScale)
            listener.startGame()
        } else {
            myWebView.restoreState(savedInstanceState)
        }

    }

    /**
     * Finds a file path for a content Uri by querying the media DATA column: the audio column when
     * type is "audio", otherwise the image column. It returns null when the query gives no cursor,
     * the column is missing or no row exists, and the finally block closes any cursor it opened.
     */
    fun getRealPathFromUri(context: Context, contentUri: Uri, type: String = "image"): String? {
        var cursor: Cursor? = null
        try {
            val column = if (type == "audio") {
                arrayOf(MediaStore.Audio.Media.DATA)
            } else {
                arrayOf(MediaStore.Images.Media.DATA)
            }
            cursor = context.contentResolver.query(contentUri,  column, null, null, null)
            val columnIndex = cursor?.getColumnIndex(column[0]) ?: -1
            return if (columnIndex >= 0 && cursor!!.moveToFirst()) cursor.getString(columnIndex) else null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Gives the result of a capture or pick to the page by running
     * document.callbackFromAndroidMedia through a javascript: URL. Each call passes an event name
     * and an object with an https URL that the asset loader resolves to a file in cacheDir.
     * Results that are not RESULT_OK are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, returnedIntent: Intent?) {
        Log.i(tag, "onActivityResult in GameFragment")
        Log.i(tag, "request code: " + requestCode)
        Log.i(tag, "result code: " + resultCode)
        if (requestCode == REQUEST_CAPTURE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(tag, "Result code OK")
                if (pendingFileUrl != "") {
                    val url: String = pendingFileUrl
                    Log.i(tag, "file URL: " + url)
                    // The pending URL is passed as it is, with "jpg" as the extension.
                    myWebView.loadUrl("javascript:document.callbackFromAndroidMedia(\"image_captured_android\", {\"extension\": \"jpg\", \"url\": \"" + url + "\" });")
                } else {
                    Log.i(tag, "file URL is null")
                }
            }
        } else if (requestCode == REQUEST_PICK_AUDIO) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(tag, "Importing audio...")
                if (returnedIntent != null) {
                    Log.i(tag, "Data is not null")
                    if (returnedIntent.data != null) {
                        Log.i(tag, "Data: " + returnedIntent.data)
                        try {
                            val inputStream = this.requireActivity().contentResolver.openInputStream(
                                returnedIntent.data!!
                            )

                            // Reads the whole picked audio file into memory, then base64-encodes
                            // it; the cache file holds that text, not the raw audio.
                            val content = inputStream?.use { it.readBytes() }
                            val base64 = Base64.encodeToString(content, Base64.DEFAULT)

                            val tempFile =
                                File.createTempFile("_eduStudio_", "tempAudio", cacheDir)
                            runBlocking {
                                tempFile.writeText(base64)
                            }

                            val url = "https://" + host + "/media/" + tempFile.name
                            Log.i(tag, "url: " + url)
                            Log.i(tag, "absoluteFile: " + tempFile.absoluteFile)

                            try {
                                // Audio has no name lookup: the page gets the fixed "Enter name"
                                // and an empty extension.
                                val name = "Enter name"
                                myWebView.loadUrl("javascript:document.callbackFromAndroidMedia(\"sound_picked_android\", {\"name\":\""
                                        + name + "\", \"extension\": \"" + "" + "\", \"url\": \"" + url + "\" });")
                                Log.i(tag, "event sent")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        } catch (e: IOException) {
                            Log.d(tag, "base64 encoding failed")
                            e.printStackTrace()
                        }
                    }
                } else {
                    Log.i(tag, "Data is null")
                }
            }
        } else if (requestCode == REQUEST_PICK_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i(tag, "Importing photo...")
                if (returnedIntent != null) {
                    Log.i(tag, "Data is not null")
                    Log.i(tag, "Data: " + returnedIntent.data)
                    if (returnedIntent.data != null) {
                        try {

                            val imageUri: Uri = returnedIntent.data!!

                            // Takes the display name and extension from the file path when the
                            // media store has one; with no path, both stay empty.
                            val originalFilePath = getRealPathFromUri(this.requireContext(), returnedIntent.data!!)
                            val (name, extension) = if (originalFilePath != null) {
                                val nameExt = originalFilePath.split("/").last().split(".")
                                /*
                                When a file is selected from the Downloads folder, the original extension is still included
                                in the path even if the picture was saved to a different file format (for example PNG) in
                                the drawing app. Take the last piece of this path as the extension

                                Filenames can contain dots other than the one separating name from extension, and can be
                                entirely devoid of dots, so after collecting extension as the last item, whatever is between
                                the first and the last dot must remain unaltered in the name.
                                 */
                                val extension = nameExt.last()
                                // joinToString keeps the first size-1 parts, each followed by a
                                // dot, and dropLast takes off the final dot. "my.photo.png" gives
                                // ["my","photo","png"], then "my.photo.", then name "my.photo"
                                // with extension "png".
                                val name = if (nameExt.size > 0) {
                                    nameExt.joinToString(".", "","", nameExt.size - 1,"").dropLast(1)
                                } else {
                                    ""
                                }
                                // Return this pair
                                Pair(name, extension)
                            } else {
                                // Return an empty pair
                                Pair("", "")
                            }

                            Log.i(tag, "name: " + name)
                            Log.i(tag, "extension: " + extension)

                            // Decodes the picked image and writes it back out as a quality-100
                            // JPEG. The cache file is always JPEG, whatever extension the path
                            // showed.
                            val bitmap = MediaStore.Images.Media.getBitmap(this.requireActivity().contentResolver, imageUri)

                            /* Save the picked photo to the cache as a temp file, and get a URL for it */
                            val tempFile =
                                File.createTempFile("_eduStudio_", "tempPhoto", cacheDir)

                            val tempImageOutputStream = FileOutputStream(tempFile)

                            // write the bitmap to the OutputStream
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, tempImageOutputStream)
                            // flush and close the OutputStream ...

                            tempImageOutputStream.flush()
                            tempImageOutputStream.close()

                            val url = "https://" + host + "/media/" + tempFile.name
                            Log.i(tag, "url: " + url)
                            Log.i(tag, "absoluteFile: " + tempFile.absoluteFile)


                            try {
                                // JSONObject.quote escapes name and extension into JSON string
                                // literals, so quotes or backslashes in a file name keep the
                                // script valid.
                                myWebView.loadUrl("javascript:document.callbackFromAndroidMedia(\"image_picked_android\", {\"name\":"
                                        + JSONObject.quote(name) + ", \"extension\": " + JSONObject.quote(extension) + ", \"url\": \"" + url + "\" });")
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } catch (e: IOException) {
                            Log.d(tag, "Failed copying the image to the cache")
                            e.printStackTrace()
                        }
                    }
                } else {
                    Log.i(tag, "Data is null")
                }
            }
        }
    }

    /**
     * Asks Play's review manager for a ReviewInfo and launches the review flow with it when that
     * works. The final listener runs whether or not a review was left.
     */
    fun requestReview() {
        Log.i(tag, "leaveReview")
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            Log.i(tag, "Task successful: " + task.isSuccessful)
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
                Log.i(tag, reviewInfo.toString())
                val flow = manager.launchReviewFlow(requireActivity(), reviewInfo)
                flow.addOnCompleteListener { _ ->
                    // The flow has finished, whatever the user did
                    Log.i(tag, "Finished")
                }
            } else {
                val ex = task.exception
                (ex as ReviewException).errorCode
            }
        }
    }

    /**
     * Stores the URL used once REQUEST_CAPTURE_IMAGE comes back with RESULT_OK.
     */
    fun setPendingFileUrl(url: String) {
        pendingFileUrl = url
    }


    /**
     * Inflates the data-bound layout and ties bindings to this fragment's lifecycle; onViewCreated
     * relies on binding being set here.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
           savedInstanceState: Bundle?
    ): View {
        Log.v(tag, "onCreateView")
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_game, container, false)
        binding!!.setLifecycleOwner(this)
        return binding!!.root
    }

    /**
     * Removes the page's access to the bridge and stops any pending timeout, so the timer does not
     * post error handling to a view being torn down.
     */
    override fun onDestroyView() {
        myWebView.removeJavascriptInterface("Android")
        listener.cancelRetryTimeout()
        super.onDestroyView()
    }


    /**
     * Drives the load state: it starts loads, runs a 5-second timeout after each page start, and
     * switches between the game page and the splash-plus-RETRY screen. Timer callbacks come on a
     * background thread and are posted back to the WebView's thread.
     */
    inner class PageListener : AdvancedWebView.Listener {

        // Call when the page fails to load, or when the
        // page times out while waiting for data
        private fun showRetryButton() {
            play_button.setText("RETRY")
            play_button.setEnabled(true)
            Log.i(tag, "Show the button")
            play_button.setVisibility(View.VISIBLE)
            play_button.setAlpha(1.0F)
        }

        private fun showBackgroundAndStopLoading() {
            backgroundImage.setImageResource(R.drawable.splash_icon)
            backgroundImage.setVisibility(View.VISIBLE)
            myWebView.setVisibility(View.INVISIBLE)
            myWebView.stopLoading()
        }

        /**
         * Disables and dims the button so one click starts one reload, then loads the WebView's
         * current URL again.
         */
        private fun onRetryClicked(view: View) {
            play_button.setOnClickListener(null)
            play_button.setEnabled(false)
            play_button.setAlpha(0.5F)
            loadGameUrl(myWebView.url!!)
        }

        /**
         * Hides and disables the play button, then loads the start URL. With testPremium set, the
         * URL ends in "&test_premium=true".
         */
        fun startGame() {
            play_button.setOnClickListener(null)
            play_button.setEnabled(false)
            play_button.setVisibility(View.INVISIBLE)
            val url = if (!testPremium) baseUrl else baseUrl + "&test_premium=true"
            loadGameUrl(url)
        }

        fun loadGameUrl(url: String) {
            myWebView.loadUrl(url)
        }

        /**
         * Each page start replaces any earlier timer with a fresh Timer, because a cancelled Timer
         * cannot take new tasks. If the page has not finished after 5000 ms, showErrorState runs
         * on the WebView's thread.
         */
        fun scheduleRetryTimeout() {
            // Allow 5 seconds to retrieve the game's start page
            // Else display a "Retry" button
            // Schedule the retries anew each time the page is asked for
            if (pageFinished) return
            if (retryScheduled) {
                // Cancel out any previously created timer
                retryTimer.cancel()
                retryTimer.purge()
            }
            retryTimer = Timer()

            retryTimer.schedule(object : TimerTask() {
                override fun run() {
                    myWebView.post { showErrorState() }
                }

            }, 5000)
            retryScheduled = true
        }

        /**
         * Only touches retryTimer when one was scheduled, so it is harmless to call before any
         * load or more than once.
         */
        fun cancelRetryTimeout() {
            if (retryScheduled) {
                retryTimer.cancel()
                retryTimer.purge()
                retryScheduled = false
            }
        }

        /**
         * Stops the timeout and shows RETRY. Only when the page has not finished does it also show
         * the splash image, stop the load and point the button at onRetryClicked; otherwise the
         * loaded page stays visible.
         */
        fun showErrorState() {
            cancelRetryTimeout()

            myWebView.post({
                showRetryButton()
            })
            if (!pageFinished) {
                myWebView.post({
                    showBackgroundAndStopLoading()
                })
                play_button.setOnClickListener { v ->
                    onRetryClicked(v)
                }
            }
        }

        /**
         * Each new load clears pageFinished. With the default network reported inactive it fails
         * at once; otherwise the 5-second timeout starts.
         */
        override fun onPageStarted(url: String?, favicon: Bitmap?) {
            pageFinished = false

            if (!cm.isDefaultNetworkActive) {
                showErrorState()
            } else {
                scheduleRetryTimeout()
            }
        }

        /**
         * Only host-lookup failures end the load here; other errors are left to the timeout or the
         * title check.
         */
        override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                showErrorState()
            }
        }

        // Handle the scenario where a link to an external site is clicked inside a web page
        override fun onExternalPageRequest(url: String?) {
            Log.i(tag, "External page requested: " + url)
            // Of external links, only the two prefixes below open inside the WebView; null, blank
            // and any other URL are dropped.
            if (url.isNullOrBlank()) return
            // Only the Google Play link and the privacy policy may be loaded in the web view.
            // Any other request is ignored.
            if (url.startsWith("https://play.google.com/") || url.startsWith("https://www.learngames.example/privacypolicy_app_play.php")) {
                myWebView.loadUrl(url)
            }
        }

        // Called after a web page is loaded
        override fun onPageFinished(url: String?) {
            // Marks success and stops the timeout, then shows the page and the bridge's text
            // field, and hides the splash image and the button.
            pageFinished = true
            cancelRetryTimeout()

            myWebView.setVisibility(View.VISIBLE)
            AppJsBridge.instance.textField.setVisibility(View.VISIBLE)
            val container = (activity!!).findViewById<EditText>(R.id.container)
            container.setVisibility(View.VISIBLE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // setFocusable with an int flag exists only from Android O.
                AppJsBridge.instance.textField.setFocusable(View.FOCUSABLE)
            }


            Log.i(tag, "Show the image, hide the button")
            backgroundImage.setVisibility(View.INVISIBLE)
            play_button.setVisibility(View.INVISIBLE)
        }

        // Request to download a file from the web page, or save the page locally
        override fun onDownloadRequested(url: String?, userAgent: String?, contentDisposition: String?, contentLength: Long, mimeType: String?, suggestedFilename: String?) {
            // Download requests are only logged; nothing is saved.
            Log.i(tag, "Dowload Request")
        }
    }
}
