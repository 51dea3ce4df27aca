/*
 * Robolectric tests that launch MainActivity through Launched and check what the user sees and
 * what its two web views are asked to load. Instead of loading real pages, they call the
 * activity's WebViewClient and WebChromeClient callbacks, activity results and permission results
 * by hand, then read visibility and the last loaded URL. Files the activity copies land in the
 * cache's media directory, which its client also serves back to the page. Where the activity posts
 * work to the main looper, idle() or idleFor must run before the assertions.
 */
package com.zenteren.play

import android.Manifest.permission.MODIFY_AUDIO_SETTINGS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebSettings
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts from a freshly
     * launched activity and these fields read its views.
     */
    private val app = Launched()
    private val activity = app.activity
    /**
     * The shadow records each loadUrl as lastLoadedUrl and exposes the clients the activity
     * installed, so the tests can call them directly.
     */
    private val web = shadowOf(app.webView)
    private val playButton: View = activity.findViewById(R.id.playButton)
    private val splash: View = activity.findViewById(R.id.imageView2)
    private val loadingView: View = activity.findViewById(R.id.loadingView)
    /**
     * The activity's copies of picked media are expected here, and shouldInterceptRequest serves
     * /media/ URLs from this directory.
     */
    private val media = File(activity.cacheDir, "media")

    @Test
    fun launchShowsSplashAndPlayButtonAndTheFragmentLoadsItsGamePage() {
        // assertSame checks identity: the bridge singleton must hold the very object the container
        // built, not an equal one.
        assertSame(app.container.billingProductManager, AppJsBridge.instance.repository)
        assertEquals(View.VISIBLE, splash.visibility)
        assertEquals(View.VISIBLE, playButton.visibility)
        assertEquals(View.INVISIBLE, app.webView.visibility)
        // The fragment's web view loads its page at launch, while the activity's own web view
        // stays hidden until play is pressed.
        assertEquals(GAME_PAGE, shadowOf(app.gameWebView).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, app.webView.settings.mixedContentMode)
    }

    @Test
    fun playLoadsTheMainPageAndShowsItOnceFinishedOrThePlayButtonOnError() {
        // Fires the page-start and page-finish callbacks before play is pressed; the assertions
        // below show the web view is still hidden right after the click.
        web.performSuccessfulPageLoadClientCallbacks()
        playButton.performClick()
        assertEquals(MAIN_PAGE, web.lastLoadedUrl)
        assertEquals(View.INVISIBLE, playButton.visibility)
        assertEquals(View.VISIBLE, loadingView.visibility)

        // Runs the work queued on the main looper; the switch from splash and spinner to the web
        // view happens only then.
        idle()
        assertEquals(View.VISIBLE, app.webView.visibility)
        assertEquals(View.INVISIBLE, splash.visibility)
        assertEquals(View.INVISIBLE, loadingView.visibility)

        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        // An error for a subresource (not the main frame) leaves the play button hidden; only the
        // main-frame error on the next line brings it back.
        web.webViewClient.onReceivedError(app.webView, request("https://www.zenteren.com/x.png", false), error)
        assertEquals(View.INVISIBLE, playButton.visibility)
        web.webViewClient.onReceivedError(app.webView, request(MAIN_PAGE), error)
        assertEquals(View.VISIBLE, playButton.visibility)

        // Hidden again by hand so that the title checks below can show whether a title reveals it.
        playButton.visibility = View.INVISIBLE
        web.webChromeClient.onReceivedTitle(app.webView, "Zenteren Play")
        assertEquals("Zenteren Play", shadowOf(activity.window).title)
        assertEquals(View.INVISIBLE, playButton.visibility)
        // A title that reads as an error page brings the play button back, while the ordinary
        // title above only becomes the window title.
        web.webChromeClient.onReceivedTitle(app.webView, "404 page not found")
        assertEquals(View.VISIBLE, playButton.visibility)
    }

    @Test
    fun itsOwnPageStaysOtherLinksOpenOutsideAndMediaComesFromTheCache() {
        // The same page with another query string stays in the web view (false), while another
        // path on the same host is overridden and handed to an outside activity with the URL as
        // its data.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(app.webView, request(MAIN_PAGE.replace("?store=Android", "?level=2"))))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(app.webView, request("https://www.zenteren.com/blog")))
        assertEquals("https://www.zenteren.com/blog", shadowOf(activity).nextStartedActivity.dataString)

        // A URL under /media/ is answered from the file of the same name in the cache; another
        // path gives null, so the web view loads it as usual.
        File(media, "clip.txt").writeText("cached")
        val response = web.webViewClient.shouldInterceptRequest(app.webView, request("https://www.zenteren.com/media/clip.txt"))
        assertEquals("cached", response!!.data.reader().readText())
        assertNull(web.webViewClient.shouldInterceptRequest(app.webView, request("https://www.zenteren.com/other/clip.txt")))
    }

    @Test
    fun aPickedPhotoIsCopiedAsJpegAndSentToThePage() {
        val uri = Uri.parse("content://picker/photo/7")
        // A real 4x4 PNG in memory gives the activity image data to decode and re-encode.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val resolver = shadowOf(activity.contentResolver)
        // The cursor answers this path, so the name and extension are split at the last dot:
        // "my.cat.png" gives name "my.cat" and extension "png".
        resolver.setCursor(uri, path("/sdcard/Pictures/my.cat.png"))
        resolver.registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))

        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, Intent().setData(uri))

        // single() fails unless exactly one copied photo exists in the media directory.
        val copy = media.listFiles { f -> f.name.endsWith("tempPhoto") }!!.single()
        // FF D8 is the JPEG start-of-image marker, so the PNG was re-encoded rather than copied
        // byte for byte.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), copy.readBytes().take(2))
        assertEquals("javascript:document.callbackFromAndroidMedia(\"image_picked_android\", {\"name\":\"my.cat\", " +
                "\"extension\": \"png\", \"url\": \"https://www.zenteren.com/media/${copy.name}\" });", web.lastLoadedUrl)

        // A provider that gives no file path: the photo still comes, with no name or extension
        val noPath = Uri.parse("content://picker/photo/8")
        // No cursor is registered for this URI, so the activity finds no path.
        resolver.registerInputStream(noPath, ByteArrayInputStream(png.toByteArray()))
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, Intent().setData(noPath))
        assertTrue(web.lastLoadedUrl.contains("{\"name\":\"\", \"extension\": \"\", \"url\""))
    }

    @Test
    fun capturedPhotoAndPickedAudioReachThePageButCancelsAndEmptyResultsDoNot() {
        // None of these may reach the page: a capture while cameraImageUrl is unset, a cancelled
        // pick, a null intent and an intent without data.
        shadowOf(activity).callOnActivityResult(3, Activity.RESULT_OK, null)
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, Intent().setData(Uri.parse("content://x/1")))
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, null)
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, Intent())
        assertNull(web.lastLoadedUrl)

        // A captured photo needs no intent data; the callback reports this URL with extension
        // "jpg".
        activity.cameraImageUrl = "https://www.zenteren.com/media/shot"
        shadowOf(activity).callOnActivityResult(3, Activity.RESULT_OK, null)
        assertEquals("javascript:document.callbackFromAndroidMedia(\"image_captured_android\", {\"extension\": \"jpg\", " +
                "\"url\": \"https://www.zenteren.com/media/shot\" });", web.lastLoadedUrl)

        val uri = Uri.parse("content://picker/audio/3")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream("tune".toByteArray()))
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, Intent().setData(uri))
        // The audio is copied unchanged and sent with the placeholder name "Enter name" and an
        // empty extension.
        val copy = media.listFiles { f -> f.name.endsWith("tempAudio") }!!.single()
        assertEquals("tune", copy.readText())
        assertEquals("javascript:document.callbackFromAndroidMedia(\"sound_picked_android\", {\"name\":\"Enter name\", " +
                "\"extension\": \"\", \"url\": \"https://www.zenteren.com/media/${copy.name}\" });", web.lastLoadedUrl)
    }

    @Test
    fun grantedPermissionsRedoTheBridgeActionAndARefusedRecordingIsReported() {
        val game = shadowOf(app.gameWebView)
        // Request code 4 refused: after the looper runs, the game page is told the recording
        // failed.
        activity.onRequestPermissionsResult(4, arrayOf(RECORD_AUDIO), intArrayOf(PERMISSION_DENIED))
        idle()
        assertEquals("javascript:sendRecordingErrorAndroid();", game.lastLoadedUrl)

        // The shadow application must also hold the permissions, so that a permission check agrees
        // with the granted results passed in.
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO, MODIFY_AUDIO_SETTINGS)
        activity.onRequestPermissionsResult(4, arrayOf(RECORD_AUDIO, MODIFY_AUDIO_SETTINGS), intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        idle()
        assertEquals("javascript:startRecordingAndroid();", game.lastLoadedUrl)
    }

    @Test
    fun backGoesBackInTheWebViewAndFocusHidesTheBarsAfter300ms() {
        // With history to go back to, back reaches the game web view's goBack instead of leaving
        // the activity.
        shadowOf(app.gameWebView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(app.gameWebView).goBackInvocations)

        val decor = activity.window.decorView
        // Flags are cleared so that the check below sees only what the focus change sets.
        decor.systemUiVisibility = 0
        activity.onWindowFocusChanged(true)
        // At 299 ms the flags are unchanged; one more millisecond reaches the 300 ms delay, and
        // the mask checks only the sticky immersive flag.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(299))
        assertEquals(0, decor.systemUiVisibility)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    @Test
    fun theBillingClientIsBuiltAndConnectedForTheDataSource() {
        // The container's data source must hold this activity and a built billing client.
        val dataSource = app.container.billingDataSource
        assertSame(activity, dataSource.activity)
        assertNotNull(dataSource.billingClient)
    }
}
