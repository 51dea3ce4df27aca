/*
 * Robolectric tests of AppJsBridge.instance, the object the page's JavaScript calls. They cover
 * store calls (product ids, product info JSON, purchase and consume), opening links, the text
 * field and keyboard, media actions with and without permissions, and pings. Results are checked
 * through the billing data source, started intents, logs and the last URL loaded into the game's
 * web view.
 */
package com.zenteren.play

import android.Manifest.permission.CAMERA
import android.Manifest.permission.MODIFY_AUDIO_SETTINGS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.MediaStore
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppJsBridgeTest {
    /**
     * JUnit makes a new test object for each test, so each test gets its own Launched app.
     */
    private val app = Launched()
    private val bridge = AppJsBridge.instance
    private val activity = shadowOf(app.activity)
    /**
     * The shadow records the last URL loaded, which includes javascript: calls sent to the page.
     */
    private val game = shadowOf(app.gameWebView)

    @Test
    fun addedProductIdsAreRegisteredAndTheirDetailsFetched() {
        app.store()
        bridge.addProductId(arrayOf("gem_pack", "sub_gold"))
        // gem_pack is found among in-app details and sub_gold among subscriptions, so addProductId
        // sorted them by the sub_ prefix and fetched their details.
        assertEquals("Gems", app.container.billingDataSource.inAppSkuDetails("gem_pack")?.title)
        // A subscription has no one-time offer, so its price is the first pricing phase's.
        assertEquals("€4.99", app.container.billingDataSource.subscriptionSkuDetails("sub_gold", true)?.price)
    }

    @Test
    fun productInfoListsEachItemAndMarksAPurchasedSubscription() {
        // Before app.store() no product has details, so even known ids give an empty list.
        assertEquals("{\"r\":[]}", bridge.getProductInfo(arrayOf("gem_pack", "sub_gold")))

        val store = app.store()
        // Forty days back. With 31-day renewal steps the end date lands 62 days after the start,
        // 22 days ahead, which the last assertion checks.
        val started = System.currentTimeMillis() - 40 * 86_400_000L
        store.recordPurchase("sub_gold", started)
        val items = JSONObject(bridge.getProductInfo(arrayOf("gem_pack", "sub_gold"))).getJSONArray("r")
        assertEquals(2, items.length())
        val gems = items.getJSONObject(0)
        // A product that is not owned still gets a start_date, 0, but no inCollection key.
        assertEquals(listOf("gem_pack", "Gems", "€1.99", 0L), listOf(gems["storeId"], gems["title"], gems["price"], gems.getLong("start_date")))
        assertTrue(!gems.has("inCollection"))
        val gold = items.getJSONObject(1)
        assertEquals(listOf("Gold", "PURCHASED", started), listOf(gold["title"], gold["inCollection"], gold.getLong("start_date")))
        assertTrue(gold.getLong("end_date") >= System.currentTimeMillis())
    }

    @Test
    fun aPurchaseStartsTheBillingFlowOfAKnownProductAndConsumeConsumes() {
        val store = app.store()
        // An id without details starts no flow, so only gem_pack is recorded.
        bridge.PurchaseProduct("nothing_sold")
        bridge.PurchaseProduct("gem_pack")
        assertEquals(listOf("gem_pack"), store.launchedFlows.map { it.first })

        store.recordPurchase("gem_pack")
        bridge.consumeProduct("gem_pack")
        // The purchase is still present when consumeProduct returns, so the test waits for it to
        // disappear.
        waitFor { store.purchase("gem_pack") == null }
        assertNull(store.purchase("gem_pack"))
    }

    @Test
    fun onlyWebLinksOpenAndTheSubscriptionsPageNamesTheStorePackage() {
        // ftp, javascript and scheme-less links must start nothing; the one activity started below
        // is the HTTPS link's.
        for (link in listOf("ftp://files.example/a", "javascript:alert(1)", "no-scheme")) bridge.openExternalWebPage(link)
        bridge.openExternalWebPage("HTTPS://news.example/a")
        idle()
        val opened = activity.nextStartedActivity
        // The upper-case scheme is accepted and the URL is passed on unchanged.
        assertEquals(listOf(Intent.ACTION_VIEW, "HTTPS://news.example/a"), listOf(opened.action, opened.dataString))
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))

        bridge.openSubscriptionsPage()
        idle()
        // The package named is com.zenteren.studio, not the com.zenteren.play package of this
        // code.
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.zenteren.studio", activity.nextStartedActivity.dataString)
        // Null shows that no call started a second activity.
        assertNull(activity.nextStartedActivity)
    }

    @Test
    fun textFieldFocusFillsTheFieldAndShowsTheKeyboardAndDeselectHidesIt() {
        // The activity's view with id container is the EditText the bridge fills.
        val field: EditText = app.activity.findViewById(R.id.container)
        val keyboard = shadowOf(app.activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        // Finishing the page first makes the container visible, as GameFragmentTest also asserts.
        game.webViewClient.onPageFinished(app.gameWebView, GAME_PAGE)
        bridge.setTextFieldFocus("hello")
        // Focus and keyboard work is posted to the main looper; advancing it 200 ms runs what is
        // due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("hello", field.text.toString())
        assertTrue(field.hasFocus())
        assertTrue(keyboard.isSoftInputVisible)
        // Filling the field echoes its text to the page as a SetTextEvent.
        assertEquals("javascript:callbackFromAndroid(\"SetTextEvent\", \"hello\" );", game.lastLoadedUrl)

        field.setText("say \"hi\"")
        // Typed quotes are escaped inside the JavaScript string: say "hi" is sent as say \"hi\".
        assertEquals("javascript:callbackFromAndroid(\"SetTextEvent\", \"say \\\"hi\\\"\" );", game.lastLoadedUrl)

        // DESELECT is a command rather than text: the keyboard hides and the field keeps its text.
        bridge.setTextFieldFocus("DESELECT")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("say \"hi\"", field.text.toString())
        assertTrue(!keyboard.isSoftInputVisible)
    }

    @Test
    fun mediaActionsAskForAMissingPermission() {
        // Each media action paired with the Android permissions it must request when none is
        // granted; recording asks for two.
        for ((action, asked) in listOf<Pair<() -> Unit, List<String>>>(bridge::choosePhoto to listOf(READ_EXTERNAL_STORAGE),
                bridge::chooseAudio to listOf(READ_EXTERNAL_STORAGE), bridge::takePhoto to listOf(CAMERA),
                bridge::recordAudio to listOf(RECORD_AUDIO, MODIFY_AUDIO_SETTINGS))) {
            action()
            idle()
            assertEquals(asked, activity.lastRequestedPermission.requestedPermissions.toList())
        }
        // generateSequence stops at the first null, so this drains every intent started for a
        // result. Only permission requests appear, never a picker or the camera.
        val started = generateSequence { activity.nextStartedActivityForResult?.intent?.action }.toSet()
        assertEquals(setOf("android.content.pm.action.REQUEST_PERMISSIONS"), started)
    }

    @Test
    fun withPermissionMediaActionsOpenThePickersTheCameraOrTheRecorder() {
        // With every permission granted the actions go straight to their intents.
        shadowOf(app.activity.application).grantPermissions(READ_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO, MODIFY_AUDIO_SETTINGS)
        val picked = listOf(bridge::choosePhoto, bridge::chooseAudio).map { it(); activity.nextStartedActivityForResult.intent }
        assertEquals(listOf(Intent.ACTION_PICK to "image/*", Intent.ACTION_GET_CONTENT to "audio/*"), picked.map { it.action to it.type })

        val camera = ComponentName("camera.example", "camera.example.Shoot")
        // The package manager gets an activity answering ACTION_IMAGE_CAPTURE, which takePhoto is
        // then expected to start.
        shadowOf(app.activity.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.activity.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        bridge.takePhoto()
        val shot = activity.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        // The photo goes to a file provider URI, and its last path segment becomes the file name
        // under /media/ in the callback.
        val output = shot.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.zenteren.studio.fileprovider", output.authority)
        // Result code 3 with RESULT_OK and no data reports the captured jpg to the page.
        app.fragment.onActivityResult(3, Activity.RESULT_OK, null)
        assertEquals("javascript:document.callbackFromAndroidMedia(\"image_captured_android\", {\"extension\": \"jpg\", " +
                "\"url\": \"https://www.learngames.example/media/${output.lastPathSegment}\" });", game.lastLoadedUrl)

        bridge.recordAudio()
        idle()
        // Granted recording starts in the page itself rather than through an intent.
        assertEquals("javascript:startRecordingAndroid();", game.lastLoadedUrl)
    }

    @Test
    fun pingsAndListingsLogOrFetchAsWritten() {
        app.store()
        bridge.addProductId(arrayOf("gem_pack"))
        bridge.pingFromApp()
        bridge.pingStore()
        bridge.getProductIds()
        bridge.getPurchaesInfo()
        assertTrue(ShadowLog.getLogsForTag("JSCommunication").any { it.msg == "Android pinged" })
        assertTrue(ShadowLog.getLogsForTag("BillingProductManager").any { it.msg == "getProductIds called" })
    }
}
