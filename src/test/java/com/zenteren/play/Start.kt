/*
 * Walks the decor view tree depth-first and prints one line per view with its id name, its
 * visibility and, for web and text views, the requested URL or the text.
 */
package com.zenteren.play

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app: MainActivity under Robolectric, then prints what its screen holds. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("${activity.javaClass.simpleName} is showing:")
        show(activity.window.decorView, "  ")
    }

    private fun show(view: View, indent: String) {
        // A view is skipped only when it has no id, is neither a web nor a text view and its class
        // is in com.android.internal; its children keep the parent's indent.
        if (view.id == View.NO_ID && view !is WebView && view !is TextView && view.javaClass.name.startsWith("com.android.internal")) {
            (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { show(group.getChildAt(it), indent) } }
            return
        }
        // getResourceEntryName throws for NO_ID, so views without an id print "-".
        val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else "-"
        val state = if (view.visibility == View.VISIBLE) "shown" else "hidden"
        val extra = when (view) {
            is WebView -> " asked to load: ${shadowOf(view).lastLoadedUrl}"
            is TextView -> " \"${view.text}\""
            else -> ""
        }
        println("$indent${view.javaClass.simpleName} $name: $state$extra")
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { show(group.getChildAt(it), "$indent  ") } }
    }
}
