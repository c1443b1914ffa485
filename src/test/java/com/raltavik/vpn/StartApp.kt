/*
 * Launches MainActivity with the launcher's intent against a fresh TestHost. show() prints every
 * visible text in the view tree and renders the decor view to a PNG. For each button, the click
 * only records an Intent on the shadow; that Intent is used to build the next activity by hand,
 * which is then shown in the same way.
 */
package com.raltavik.vpn

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start as its host here gives it (README: `mvn -Pstart test`): the shop stand-in runs,
 * MainActivity is launched the way the launcher does, what the screen shows is printed and saved
 * as PNG files in target/screenshots; then the log and account screens are opened from their buttons.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp-xhdpi", shadows = [ShadowVpnBuilder::class, ShadowIfaceTrafficStats::class])
class StartApp {

    @Test
    fun start() {
        val host = TestHost()
        println("shop stand-in: ${host.server.url()}")
        val main = Robolectric.buildActivity(
            MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ).setup().visible().get()
        // A condition that is already true idles the main looper once and returns, so posted work
        // has run before the screen is captured.
        host.waitUntil { true }
        show("main", main)
        for ((button, name) in listOf(R.id.openLogButton to "log", R.id.welcomeLogin to "account")) {
            main.findViewById<View>(button).performClick()
            // Robolectric records the started Intent instead of starting the activity, so the
            // component's class is loaded by name and built from that same Intent.
            val next = shadowOf(main).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            val screen = Robolectric.buildActivity(cls, next).setup().visible().get()
            host.waitUntil { true }
            show(name, screen)
        }
        // Stops the server, then keeps idling the looper for half a second so late callbacks still
        // run inside this test.
        host.stop()
    }

    private fun show(name: String, activity: Activity) {
        println("== $name screen (${activity.javaClass.simpleName}) ==")
        activity.title?.let { println("[title] $it") }
        print(activity.window.decorView)
        val root = activity.window.decorView
        // The bitmap takes the decor view's size after layout, which follows the screen qualifiers
        // in @Config.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png")
        file.parentFile.mkdirs()
        // Quality 100 does not matter here, since PNG is lossless and ignores it.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun print(view: View) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("[${view.javaClass.simpleName}] ${view.text}")
        // Visits the children depth-first, in child order, so the printout follows the layout.
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
