/*
 * Holds one test's ShopServer and resets the shared app state that an earlier test may have left.
 * The constructor starts the server on a free port and keeps its output in memory, points AppApi
 * at it, and clears status, log, key info, the VPN builder shadow and the chat flag. Tests then
 * use launch, signIn and admin. waitUntil pumps the main looper while the app's real threads make
 * progress. stop closes the launched activities, then the server, and drains the looper.
 */
package com.raltavik.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.raltavik.shop.ShopServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The shop stand-in for one test, and the waits a test needs for the app's background work. */
class TestHost {
    val output = ByteArrayOutputStream()
    /**
     * Port 0 lets the OS pick a free port; the server writes its log into output, which codeFor
     * searches.
     */
    val server = ShopServer(0, PrintStream(output, true, "UTF-8"), 300).also { it.start() }
    val context: Context get() = RuntimeEnvironment.getApplication()

    init {
        // Set before any API call, so every request of the app goes to this test's server.
        AppApi.baseUrl = server.url()
        VpnStatus.update(ConnectionState.DISCONNECTED)
        VpnStatus.reportError(null)
        VpnStatus.clearLog()
        VpnStatus.keyInfo.value = null
        ShadowVpnBuilder.reset()
        Notifier.chatVisible = false
        // Grants notification permission so the app may post the notifications that tests count.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The package manager makes its PackageInstaller on first use, unsynchronized: made here,
        // the app's install thread and the test's session checks share one installer.
        context.packageManager.packageInstaller
    }

    private val screens = mutableListOf<ActivityController<*>>()

    /** Starts an activity for this test; [stop] closes it, so none of its work outlives the test. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }

    fun stop() {
        // runCatching keeps one activity that a test already paused or destroyed from stopping the
        // rest from closing.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        // For 500 ms the main looper is idled every 20 ms, so callbacks from threads that end late
        // still run within this test.
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs the main looper until [cond] holds (the app's HTTP calls run on real threads). */
    fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The condition is tested after each idle and before the time check, so it is
            // evaluated at least once even when the timeout is zero.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            // On timeout, check throws IllegalStateException with this message.
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The last code the stand-in "mailed" or issued for [email]. */
    fun codeFor(email: String): String =
        Regex("code for $email: (\\d{6})").findAll(output.toString("UTF-8")).last().groupValues[1]

    /** An administrator's call to the stand-in. */
    fun admin(path: String, body: JSONObject): JSONObject {
        val conn = URL(server.url() + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // Parses the response body as JSON; a failing HTTP status makes HttpURLConnection's
        // inputStream throw an IOException instead.
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    /** Signs [email] in the way the account screen does, straight through the API. */
    fun signIn(email: String = "anna@example.com", name: String = "Анна"): String {
        // sendCode makes the server log the code, which codeFor then reads back from output.
        kotlinx.coroutines.runBlocking { AppApi.sendCode(name, email, "test-device") }
        val r = kotlinx.coroutines.runBlocking { AppApi.verifyCode(name, email, codeFor(email), "test-device") }
        // Saving the token, name and client code is what makes the app treat the account as signed
        // in.
        Account.save(context, r.getString("token"), r.getString("name"), r.getString("client_code"))
        return r.getString("token")
    }

    companion object {
        /**
         * One link that carries a ws transport, tls, a path, a Host header, an sni and a remark.
         */
        const val KEY = "vless://11111111-2222-3333-4444-555555555555@vpn.example.org:443" +
            "?type=ws&security=tls&path=%2Fws&host=cdn.example.org&sni=vpn.example.org#Work"
    }
}
