/*
 * Robolectric tests of GameFragment's web view wiring: its web view client and chrome client, the
 * retry button and splash, and permission requests from the page. They also cover full-screen
 * views, activity and permission results, the review flow and the JavaScript interface. Each test
 * drives the shadowed web view's callbacks by hand, then checks visibility, started intents, logs
 * and the last URL loaded.
 */
package com.zenteren.play

import android.Manifest.permission.CAMERA
import android.Manifest.permission.MODIFY_AUDIO_SETTINGS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameFragmentTest {
    private val app = Launched()
    private val view = app.gameWebView
    private val web = shadowOf(view)
    /**
     * Taken from the shadow, so tests call the fragment's own client objects directly.
     */
    private val client = web.webViewClient
    private val chrome = web.webChromeClient
    private val button: Button = app.gameView.findViewById(R.id.playButton)
    private val splash: View = app.gameView.findViewById(R.id.imageView2)

    /**
     * Retry means button and splash both visible and the button labelled RETRY; otherwise both are
     * invisible.
     */
    private fun assertRetryShown(shown: Boolean) {
        idle()
        assertEquals(if (shown) View.VISIBLE else View.INVISIBLE, button.visibility)
        assertEquals(if (shown) View.VISIBLE else View.INVISIBLE, splash.visibility)
        if (shown) assertEquals("RETRY", button.text)
    }

    @Test
    fun aFinishedPageShowsTheWebViewAndTextFieldsAndAHostLookupErrorOffersARetry() {
        // The https game page may never load mixed http content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.settings.mixedContentMode)
        client.onPageStarted(view, GAME_PAGE, null)
        client.onPageFinished(view, GAME_PAGE)
        assertRetryShown(false)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(View.VISIBLE, app.gameView.findViewById<View>(R.id.editText).visibility)
        assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.container).visibility)

        client.onPageStarted(view, GAME_PAGE, null)
        // A host lookup failure during a load hides the web view and offers retry.
        @Suppress("DEPRECATION") client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", GAME_PAGE)
        assertRetryShown(true)
        assertEquals(View.INVISIBLE, view.visibility)

        // A successful load's callbacks run before the click, clearing the failed state.
        web.performSuccessfulPageLoadClientCallbacks()
        button.performClick()
        // The click disables the button and loads GAME_PAGE again.
        assertFalse(button.isEnabled)
        assertEquals(GAME_PAGE, web.lastLoadedUrl)
        assertRetryShown(false)
    }

    @Test
    fun anErrorTitleNoNetworkOrTheTimeoutOfferARetry() {
        // A title containing an error word counts as a failed page.
        chrome.onReceivedTitle(view, "Error 500")
        assertRetryShown(true)

        client.onPageFinished(view, GAME_PAGE)
        val connectivity = shadowOf(app.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // With no active network, merely starting a load offers retry.
        connectivity.setDefaultNetworkActive(false)
        client.onPageStarted(view, GAME_PAGE, null)
        assertRetryShown(true)

        client.onPageFinished(view, GAME_PAGE)
        connectivity.setDefaultNetworkActive(true)
        client.onPageStarted(view, GAME_PAGE, null)
        // After 2.5 s of a load that never finishes nothing is offered yet; waitFor then sees
        // retry appear once the load times out.
        Thread.sleep(2500)
        assertRetryShown(false)
        waitFor { button.visibility == View.VISIBLE }
        assertRetryShown(true)
    }

    @Test
    fun itsOwnPageStaysOtherLinksOpenOutsideAndMediaComesFromTheCache() {
        // The game page stays in the web view (false). The same path on another host returns true
        // and leaves through an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(view, request(GAME_PAGE)))
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/LearnGamesApp.php")))
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://elsewhere.example/LearnGamesApp.php", opened.dataString)

        // A file under the cache's media folder is served for the matching /media/ URL.
        File(app.activity.cacheDir, "media/clip.txt").writeText("cached")
        val response = client.shouldInterceptRequest(view, request("https://www.learngames.example/media/clip.txt"))
        assertEquals("cached", response!!.data.reader().readText())
    }

    /**
     * Records what the fragment grants; deny does nothing, so an ungranted request keeps granted
     * null.
     */
    private class Asked(private vararg val resources: String) : PermissionRequest() {
        var granted: Array<String>? = null
        override fun getOrigin(): Uri = Uri.parse(GAME_PAGE)
        override fun getResources() = arrayOf(*resources)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() {}
    }

    @Test
    fun thePagesPermissionRequestsAreGrantedOrAskedOfAndroid() {
        // With CAMERA already granted, a video capture request is granted at once.
        shadowOf(app.activity.application).grantPermissions(CAMERA)
        val camera = Asked(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(camera)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), camera.granted)

        // Each other resource is not granted. Instead Android is asked for matching permissions:
        // audio capture for two, and an unknown resource name as it stands.
        for ((resource, asked) in listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE to listOf(RECORD_AUDIO, MODIFY_AUDIO_SETTINGS),
                READ_EXTERNAL_STORAGE to listOf(READ_EXTERNAL_STORAGE), "android.webkit.resource.MIDI_SYSEX" to listOf("android.webkit.resource.MIDI_SYSEX"))) {
            val request = Asked(resource)
            chrome.onPermissionRequest(request)
            idle()
            assertNull(request.granted)
            assertEquals(asked, shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        }
    }

    @Test
    fun aFullScreenViewShowsInTheToolbarContainerAndHidesAgain() {
        // Full-screen content goes into the toolbar FrameLayout while the web view hides.
        val toolbar: FrameLayout = app.gameView.findViewById(R.id.toolbar)
        val video = View(app.activity)
        var hidden = false
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertEquals(video, toolbar.getChildAt(0))
        assertEquals(View.INVISIBLE, view.visibility)

        chrome.onHideCustomView()
        assertEquals(View.INVISIBLE, toolbar.visibility)
        assertEquals(0, toolbar.childCount)
        assertEquals(View.VISIBLE, view.visibility)
        // Hiding also calls the view's callback so the page learns full screen ended.
        assertTrue(hidden)
    }

    @Test
    fun itsOwnActivityAndPermissionResultsReachThePage() {
        val uri = Uri.parse("content://picker/photo/8")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The cursor gives the picked file's path, from which the name drawing and extension png
        // are taken.
        shadowOf(app.activity.contentResolver).setCursor(uri, path("/sdcard/Download/drawing.png"))
        shadowOf(app.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        app.fragment.onActivityResult(1, Activity.RESULT_OK, Intent().setData(uri))
        val copy = File(app.activity.cacheDir, "media").listFiles { f -> f.name.endsWith("tempPhoto") }!!.single()
        assertEquals(0xFF.toByte(), copy.readBytes()[0])
        assertEquals("javascript:document.callbackFromAndroidMedia(\"image_picked_android\", {\"name\":\"drawing\", " +
                "\"extension\": \"png\", \"url\": \"https://www.learngames.example/media/${copy.name}\" });", web.lastLoadedUrl)
        // With no cursor for the URI, name and extension are sent empty but the copy still gets a
        // URL.
        val noPath = Uri.parse("content://picker/photo/9")
        shadowOf(app.activity.contentResolver).registerInputStream(noPath, ByteArrayInputStream(png.toByteArray()))
        app.fragment.onActivityResult(1, Activity.RESULT_OK, Intent().setData(noPath))
        assertTrue(web.lastLoadedUrl.contains("{\"name\":\"\", \"extension\": \"\", \"url\""))

        // Granting storage for request 1 reloads the page once.
        app.fragment.onRequestPermissionsResult(1, arrayOf(READ_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED))
        assertEquals(1, web.reloadInvocations)
        // Denying recording for request 4 reports a recording error to the page.
        app.fragment.onRequestPermissionsResult(4, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_DENIED))
        idle()
        assertEquals("javascript:sendRecordingErrorAndroid();", web.lastLoadedUrl)
    }

    @Test
    fun aReviewRequestRunsTheReviewFlowOfTheLibrary() {
        // Under Robolectric the review task does not succeed, and the logged result shows the flow
        // ran to its end.
        AppJsBridge.instance.leaveReview()
        idle()
        assertTrue(ShadowLog.getLogsForTag("GameFragment").any { it.msg == "Task successful: false" })
    }

    @Test
    fun theJavaScriptInterfaceGoesWithTheFragment() {
        assertNotNull(web.getJavascriptInterface("Android"))
        // Pausing, stopping and destroying the activity removes the interface named Android from
        // the web view.
        app.controller.pause().stop().destroy()
        assertNull(web.getJavascriptInterface("Android"))
    }
}
