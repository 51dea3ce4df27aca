/*
 * A singleton bridge that JavaScript in a WebView calls into, and that calls back into the page by
 * loading javascript: URLs. init must run before any other method, because it fills the lateinit
 * references and attaches a watcher that sends every edit of a native text field to the page.
 * Store methods delegate to BillingProductManager, and getProductInfo blocks on its calls to merge
 * product details with one-time and subscription purchases. Media methods check runtime
 * permissions, then either request them or start a picker or camera intent through the fragment,
 * with a distinct request code for each flow. JavaScript interface calls arrive off the UI thread,
 * so view and intent work is moved there with post, postDelayed or runOnUiThread.
 */
package com.zenteren.play

import android.Manifest.permission.CAMERA
import android.Manifest.permission.MODIFY_AUDIO_SETTINGS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Context.INPUT_METHOD_SERVICE
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.android.billingclient.api.Purchase
import com.zenteren.play.ui.GameFragment
import databinding.ActivityMainBinding
import ui.StoreItem
import ui.ViewIds
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat

public class AppJsBridge private constructor() {
    // Singleton
    private object BridgeHolder { val bridge = AppJsBridge() }
    companion object {
        /**
         * BridgeHolder is built on first access and lazy defers reading it, so instance always
         * returns the same object.
         */
        private val lazyInstance = lazy { BridgeHolder.bridge }

        val instance: AppJsBridge by lazyInstance
    }

    /**
     * Precondition for every other method: until this runs, touching repository, activity,
     * fragment or webView throws UninitializedPropertyAccessException.
     */
    fun init(argActivity: Activity,
             argFragment: GameFragment,
             argModel: BillingProductManager,
             argWebView: WebView,
             argTextField: TextView) {
        BridgeHolder.bridge.repository = argModel
        BridgeHolder.bridge.activity = argActivity
        BridgeHolder.bridge.fragment = argFragment
        BridgeHolder.bridge.webView = argWebView
        BridgeHolder.bridge.textField = argTextField

        // Reads webView, so it depends on the assignment above; if no view with ViewIds.container
        // is in the root hierarchy, the next line fails.
        val userInput = webView.rootView.findViewById<TextView>(ViewIds.container)
        // OR keeps the field's existing input type bits and adds no-suggestions and the filter
        // variation on top.
        userInput.inputType = userInput.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_FILTER
        // Each init call adds another watcher, so calling init twice would send every edit to the
        // page twice.
        userInput.addTextChangedListener(TextChangeWatcher(userInput))
    }

    // Properties
    var pageUrl: String? = null
    private val logTag = "JSCommunication"

    lateinit var repository: BillingProductManager
    lateinit var activity : Activity
    lateinit var fragment : GameFragment
    lateinit var webView: WebView
    lateinit var textField: TextView
    lateinit var binding: ActivityMainBinding

    
    /**
     * Inner so it can reach the bridge's webView; textView is the field it was built for, not
     * necessarily the Editable passed in.
     */
    inner class TextChangeWatcher(myTextView: TextView) : TextWatcher {
        private var textView: TextView = myTextView

        /**
         * Sends the whole current text after each change, not the delta; typing "a" then "b" sends
         * "a" and then "ab".
         */
        override fun afterTextChanged(s: Editable?) { 
            System.out.println("TEXTFIELD 4")
            if (textView.text != null ) {
                // The typed text is passed as a quoted and escaped JS string literal
                webView.loadUrl("""javascript:callbackFromAndroid("SetTextEvent", ${JSONObject.quote(textView.text.toString())} );""")
            } else {
                webView.loadUrl("""javascript:callbackFromAndroid("SetTextEvent", "" );""")
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { /* Do nothing */
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            /* Do nothing */
        }
    }

    @JavascriptInterface
    fun pingFromApp() {
        println("HTML >> Android App >> hello")
    }

    @JavascriptInterface
    fun updateProductInfo() {
        repository.updateProductInfo()
    }

    /**
     * Each id is registered with the flag false, then product info is refreshed once after the
     * loop rather than once per id; an empty array still triggers the refresh.
     */
    @JavascriptInterface
    fun addProductId(id_list: Array<String>) {
        for (id in id_list) {
            println("Added ID: $id")
            repository.addProductId(id, false)
        }
        repository.updateProductInfo()
    }

    @JavascriptInterface
    fun getPurchaesInfo() {
        repository.getPurchasesInfo()
    }

    @JavascriptInterface
    fun getProductIds() {
        // The ids are only printed; the JavaScript caller receives nothing back.
        val list = repository.getProductIds()
        for (l in list) {
            println("Found product: ${l}")
        }
    }

    @JavascriptInterface
    fun getProductInfo(id_list: Array<String>): String {
        println("GameFragment: getProductInfo")
        println("Tracing all the IDs")
        for (id in id_list) {
            println("id: $id")
        }
        println("...done!")

        // runBlocking holds the calling bridge thread until each call finishes, and the three
        // calls run one after another.
        val productList = runBlocking { repository.getProductInfoList(id_list) }
        // Both results are read by product id below: this map for one-time products, the next for
        // subscriptions.
        val purchases = runBlocking { repository.getPurchasesInfo() }
        val subscriptions = runBlocking { repository.getPurchasesInfo(isSubscription = true) }

        val items = mutableListOf<StoreItem>()

        for (detail in productList) {
            val item = StoreItem(detail.productId)
            item.setTitle(detail.title)
            item.setPrice(detail.price)

            var purchaseDetail : Purchase? = null

            // Membership in subscriptionProductIds picks the map; an id listed there is looked up
            // only among subscriptions, even if it also appears in purchases.
            if (BillingProductManager.subscriptionProductIds.contains(detail.productId)) {
                purchaseDetail = subscriptions[detail.productId]
            } else {
                purchaseDetail = purchases[detail.productId]
            }
            
            // 0 stays as the start date whenever no purchase is found for the product.
            var startDateValue : Long = 0;
            val simpleDateFormat = SimpleDateFormat("dd/M/yyyy hh:mm:ss")
            
            if (purchaseDetail != null) {
                Log.i(logTag,"Found purchase for product ${detail.productId}")
                Log.i(logTag, purchaseDetail.toString())

                Log.i(logTag, "Is Autorenewing? ${purchaseDetail.isAutoRenewing}")
                Log.i(logTag, "Date ${purchaseDetail.purchaseTime}")
                Log.i(logTag, "Date (readable)${simpleDateFormat.format(purchaseDetail.purchaseTime)}")

                if (detail.productId.startsWith("sub_") || BillingProductManager.subscriptionProductIds.contains(detail.productId)) {
                    // The renewal state is read but does not change the reported state
                    val sub_is_active = purchaseDetail.isAutoRenewing
                }
                // Any matching purchase marks the item PURCHASED, whatever its renewal state.
                item.setInCollection("PURCHASED")
                startDateValue = purchaseDetail.purchaseTime
            }

            item.setStartDate(startDateValue)
            items.add(item)

            println("${items}")
        }

        // Splices the list's toString into the reply: two items give {"r":[item1, item2]} and no
        // products give {"r":[]}, so valid JSON depends on StoreItem's string form.
        return "{\"r\":${items}}"
    }

    @JavascriptInterface
    fun PurchaseProduct(product_id: String) {
        // When the manager returns null for the id, nothing is launched and the page gets no
        // signal.
        val productDetails = repository.getProductInfo(product_id)
        Log.d(logTag, "${(if (productDetails == null) "Product details are null" else "Products details are not null")}")

        if (productDetails != null) {
            // The activity is passed because the purchase flow is launched from it.
            repository.makePurchase(activity, productDetails)
            Log.d(logTag, "starting purchase flow for SkuDetail:\n $productDetails"
            )
        }
    }

    @JavascriptInterface
    fun consumeProduct(productId: String) {
        println("3: ${productId}")
        repository.consumeProduct(productId);
    }

    @JavascriptInterface
    fun openExternalWebPage(link: String) {
        Log.i(logTag, "JSCommunication: opening external link")
        val uri = Uri.parse(link)
        val scheme = uri.scheme
        if (scheme == null || !(scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true))) {
            Log.w(logTag, "JSCommunication: ignoring link that is not a web page")
            return
        }
        // startActivity runs on the UI thread via the web view's queue instead of the JavaScript
        // bridge thread.
        webView.post(Runnable {
            Log.i(logTag, "runnable")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // BROWSABLE restricts the match to activities that accept links opened from a browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            activity.startActivity(intent)
        })
    }

    /**
     * Inserted as the package parameter of the store subscriptions page opened below.
     */
    var storePackage : String = "com.zenteren.studio"
    @JavascriptInterface
    fun openSubscriptionsPage() {
        Log.i(logTag, "JSCommunication: opening Subscriptions Page")
        webView.post(Runnable {
            Log.i(logTag, "runnable")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=$storePackage"))
            activity.startActivity(intent)
        })
    }

    @JavascriptInterface
    fun pingStore() {
        Log.i(logTag, "Android pinged")
    }

    @JavascriptInterface
    fun setTextFieldFocus(message: String) {
        System.out.println("TEXTFIELD 3")
        System.out.println("Show Keyboard: " + message)
        val userInput = webView.rootView.findViewById<EditText>(ViewIds.container)

        // "DESELECT" is the one message that hides the keyboard; any other message becomes the
        // field's text, with the cursor moved to its end.
        if (message != "DESELECT") {
            activity.runOnUiThread {
                userInput.setText(message)
                userInput.setSelection(userInput.length())
                userInput.requestFocus()
            }

            // The 200 ms delay lets the focus request posted above take effect before the keyboard
            // is forced open.
            Handler().postDelayed(Runnable {
                val inputMethodManager =
                        activity.applicationContext.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(userInput, InputMethodManager.SHOW_FORCED)
            }, 200)

            // These logs run at once, before the posted focus change, so they can still report the
            // previous focus.
            System.out.println("editText has focus: ${activity.getCurrentFocus() == userInput}")
            System.out.println(activity.getCurrentFocus())
        } else {
            // Posting through the field's own queue runs the hide on the UI thread after 200 ms,
            // using the field's window token.
            userInput.postDelayed({
                val inputMethodManager =
                        activity.applicationContext.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                
                inputMethodManager.hideSoftInputFromWindow(userInput.getWindowToken(), 0)
            }, 200)
        }
    }

    @JavascriptInterface
    fun leaveReview() {
        Log.i(logTag, "leaveReview")
        fragment.requestReview()
    }

    /**
     * Codes 1 to 4 are distinct so the fragment's permission and activity-result callbacks can
     * tell the flows apart; each flow uses the same code for its permission request and its
     * intent.
     */
    private val PHOTO_REQUEST_CODE = 1
    private val STORAGE_REQUEST_CODE = 2
    @JavascriptInterface
    fun choosePhoto() {
        // Only read storage is checked, so the list below holds zero or one entry.
        val hasStoragePermission: Int = ContextCompat.checkSelfPermission(fragment.requireContext(), READ_EXTERNAL_STORAGE)

        val permissions = ArrayList<String>()
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) permissions.add(READ_EXTERNAL_STORAGE)

        if (!permissions.isEmpty()) {
            Log.i(logTag, "Asking for storage permission")
            for (permission in permissions) {
                Log.i(logTag, permission)
            }
            // This call ends after the request; no picker is opened in the same call.
            this.fragment.requestPermissions(permissions.toTypedArray(), PHOTO_REQUEST_CODE)
        } else {
            val pickPhoto = Intent(Intent.ACTION_PICK)
            pickPhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            pickPhoto.setType("image/*")

            fragment.startActivityForResult(pickPhoto, PHOTO_REQUEST_CODE)
        }
    }

    @JavascriptInterface
    fun chooseAudio() {
        val hasStoragePermission: Int = ContextCompat.checkSelfPermission(this.fragment.requireContext(), READ_EXTERNAL_STORAGE)

        val permissions = ArrayList<String>()
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) permissions.add(READ_EXTERNAL_STORAGE)

        if (!permissions.isEmpty()) {
            Log.i(logTag, "Asking for storage permission")
            for (permission in permissions) {
                Log.i(logTag, permission)
            }
            this.fragment.requestPermissions(permissions.toTypedArray(), STORAGE_REQUEST_CODE)
        } else {
            val pickFile = Intent(Intent.ACTION_GET_CONTENT)
            pickFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            pickFile.setType("audio/*")

            fragment.startActivityForResult(pickFile, STORAGE_REQUEST_CODE);
        }
    }

    private val CAMERA_REQUEST_CODE = 3
    @JavascriptInterface
    fun takePhoto() {
        Log.i(logTag, "Take Photo")

        val hasCameraPermission: Int = ContextCompat.checkSelfPermission(this.fragment.requireContext(), CAMERA)

        val permissions = ArrayList<String>()
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) permissions.add(CAMERA)

        if (!permissions.isEmpty()) {
            Log.i(logTag, "Asking for camera permission")
            for (permission in permissions) {
                Log.i(logTag, permission)
            }
            this.fragment.requestPermissions(permissions.toTypedArray(), CAMERA_REQUEST_CODE)

        } else {
            Log.i(logTag, "Permissions already granted. Proceeding with Intent")
            val takePhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // Without an app that handles image capture, the method ends silently.
            if (takePhoto.resolveActivity(fragment.requireContext().packageManager) != null) {
                Log.i(logTag, "Camera found")
                
                val mediaDir = File(fragment.requireContext().cacheDir, "media")

                // The result of mkdirs is not checked; a failure shows up as the IOException
                // caught below.
                if (!mediaDir.exists()) mediaDir.mkdirs()

                Log.i(logTag, "Created directory")

                var imageFile: File?

                try {
                    val photoFileName = "_eduStudio_"
                    // createTempFile adds random characters between the prefix and "tempPhoto", so
                    // repeated photos do not overwrite each other.
                    imageFile = File.createTempFile(photoFileName, "tempPhoto", mediaDir)
                } catch (exception: IOException) {
                    Log.e(logTag, "Error creating temp file to store photo from camera")
                    imageFile = null
                }

                Log.i(logTag, "Created file")

                if (imageFile != null) {
                    // The page will reach the photo through this https path on fragment.host,
                    // built from the same file name the camera writes to.
                    val newUrl = "https://" + fragment.host + "/media/" + imageFile.name
                    // The authority must match a FileProvider declared in the manifest; the
                    // content URI lets the camera app write into the app's private cache file.
                    val createdPhotoUri = FileProvider.getUriForFile(fragment.requireContext(), "com.zenteren.studio.fileprovider", imageFile)

                    takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, createdPhotoUri)
                    // The URL is handed to the fragment before the camera starts, so it is already
                    // there when the result arrives.
                    this.fragment.setPendingFileUrl(newUrl)

                    this.fragment.startActivityForResult(takePhoto, CAMERA_REQUEST_CODE)
                }
            }
        }
    }

    private val AUDIO_REQUEST_CODE = 4
    @JavascriptInterface
    fun recordAudio() {
        Log.i(logTag, "Android.recordAudio()")

        // Both permissions are checked, so the list can hold zero, one or two entries; with both
        // missing, they are requested together under code 4.
        var hasAudioPermission: Int = ContextCompat.checkSelfPermission(this.fragment.requireContext(), RECORD_AUDIO)
        var hasModifyAudioPermission: Int = ContextCompat.checkSelfPermission(this.fragment.requireContext(), MODIFY_AUDIO_SETTINGS)

        val permissions = ArrayList<String>()
        if (hasAudioPermission != PackageManager.PERMISSION_GRANTED) permissions.add(RECORD_AUDIO)
        if (hasModifyAudioPermission != PackageManager.PERMISSION_GRANTED) permissions.add(MODIFY_AUDIO_SETTINGS)

        if (!permissions.isEmpty()) {
            Log.i(logTag, "Requesting permissions for audio recording")
            for (permission in permissions) {
                Log.i(logTag, permission)
            }

            this.fragment.requestPermissions(permissions.toTypedArray(), AUDIO_REQUEST_CODE);
        } else {
            // With both granted, recording is started by the page's own function, and Android only
            // signals it on the UI thread.
            webView.post(Runnable {
                webView.loadUrl("javascript:startRecordingAndroid();")
            })
        }
    }

    @JavascriptInterface
    fun recordAudioError() {
        Log.i(logTag, "Android.recordAudioError()")

        // The page's error handler is called on the UI thread, the same way as for a successful
        // start.
        webView.post(Runnable {
             webView.loadUrl("javascript:sendRecordingErrorAndroid();")
        })
    }
}
