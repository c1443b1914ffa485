/*
 * Robolectric tests of MainActivity's main screen. They cover the welcome card and the layout's
 * views, connecting and disconnecting, rejected keys, saved-key chips, the clipboard offer and
 * paste button, locking of the key field, and the log screen. Robolectric records started
 * activities and services without running them. The tests therefore answer the VPN consent request
 * by hand, take the service intent from the application's shadow and feed it to a service they
 * build themselves. The screen learns of the connection only through VpnStatus, so the tests wait
 * on that before checking the UI.
 */
package com.raltavik.vpn

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowIfaceTrafficStats::class])
class MainScreenTest {
    private val host = TestHost()

    @After
    fun tearDown() = host.stop()

    private fun launch() =
        host.launch(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get()

    @Test
    fun launcherStartShowsWelcomeCardWithEveryViewInPlace() {
        val activity = launch()
        val ids = listOf(
            R.id.mainScroll, R.id.backToWelcome, R.id.versionText, R.id.accountButton, R.id.accountCard,
            R.id.accountText, R.id.checkUpdateButton, R.id.updateBanner, R.id.statusText, R.id.trafficView,
            R.id.pulseGrid, R.id.connectButton, R.id.keyInputLayout, R.id.keyInput, R.id.keyReadyBanner,
            R.id.pasteButton, R.id.keyInfoText, R.id.savedKeysScroll, R.id.savedKeysGroup, R.id.openLogButton,
            R.id.welcomeAppButton, R.id.welcomeBuyButton, R.id.welcomeCard, R.id.welcomeHaveKey, R.id.welcomeLogin,
        )
        // Each id must be found in the layout, so renaming or removing a view fails here.
        ids.forEach { assertNotNull(activity.findViewById<View>(it)) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.welcomeCard).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.accountCard).visibility)
        assertEquals("версия 1.0", activity.findViewById<TextView>(R.id.versionText).text.toString())
    }

    /**
     * Service starts are recorded on the application's shadow, so they are read from there rather
     * than from the activity.
     */
    private val app get() = host.context as android.app.Application
    private fun MainActivity.key() = findViewById<TextInputEditText>(R.id.keyInput)
    /**
     * Chips come in view order, and every child of the group is expected to be a Chip.
     */
    private fun MainActivity.chips() = findViewById<ChipGroup>(R.id.savedKeysGroup).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) as Chip }
    }

    /** The system's VPN consent screen answers OK; returns the service start it leads to. */
    private fun grantVpn(activity: Activity): Intent {
        // This takes the pending request started for a result and answers it with RESULT_OK. The
        // service start that follows is read after the main looper idles, and the result is null
        // if none was started.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        host.waitUntil { true }
        return shadowOf(app).nextStartedService
    }

    @Test
    fun typedKeyConnectsThroughPermissionAndServiceThenSameButtonDisconnects() {
        val activity = launch()
        activity.key().setText(TestHost.KEY)
        activity.findViewById<View>(R.id.connectButton).performClick()
        val start = grantVpn(activity)
        assertEquals(BisonVpnService.ACTION_CONNECT, start.action)
        assertEquals(TestHost.KEY, start.getStringExtra("vless_link"))
        // The service is built from the same intent and given start id 1, so it connects with the
        // key from the field.
        val service = Robolectric.buildService(BisonVpnService::class.java, start).create().startCommand(0, 1).get()
        host.waitUntil { VpnStatus.state.value == ConnectionState.CONNECTED }
        assertEquals("✅ Подключено", activity.findViewById<TextView>(R.id.statusText).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.trafficView).visibility)
        assertEquals("Отключиться", activity.findViewById<MaterialButton>(R.id.connectButton).text.toString())
        // Connecting saves the key, and its chip is named by the remark "Work" with ✓ marking the
        // active key.
        assertEquals(listOf("✓ Work"), activity.chips().map { it.text.toString() })
        assertEquals(TestHost.KEY, KeyStore.current(activity))
        // The key field stays disabled while connected.
        assertFalse(activity.key().isEnabled)

        activity.findViewById<View>(R.id.connectButton).performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(BisonVpnService.ACTION_DISCONNECT, stop.action)
        // The same service instance gets the disconnect intent as start id 2.
        service.onStartCommand(stop, 0, 2)
        host.waitUntil { activity.findViewById<TextView>(R.id.statusText).text.toString() == "Нажмите, чтобы подключиться" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.trafficView).visibility)
        assertTrue(activity.key().isEnabled)
    }

    @Test
    fun emptyOrMalformedKeyGivesItsToastAndStartsNothing() {
        val activity = launch()
        // An empty field gives a toast and starts nothing.
        activity.findViewById<View>(R.id.connectButton).performClick()
        assertEquals("Вставьте ключ", ShadowToast.getTextOfLatestToast())
        // The host has no port, which VlessLink.parse also rejects with "bad port".
        activity.key().setText("vless://no-port@host")
        activity.findViewById<View>(R.id.connectButton).performClick()
        assertEquals("Это не похоже на ключ vless://", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(shadowOf(app).nextStartedService)
        // A rejected key is never stored.
        assertEquals("", KeyStore.current(activity))
    }

    @Test
    fun savedKeyChipsListNewestFirstLoadRemoveAndMarkTheActiveOne() {
        val ctx = host.context
        // Three keys, each made distinct by its remark and by replacing "1111" with its own
        // letter.
        val keys = listOf("A", "B", "C").map { TestHost.KEY.replace("#Work", "#$it").replace("1111", it.repeat(4)) }
        // They are saved in the order A, B, C, and the list shows the newest first.
        keys.forEachIndexed { i, k -> SavedKeys.save(ctx, "ABC"[i].toString(), k) }
        ctx.getSharedPreferences("raltavik_prefs", Context.MODE_PRIVATE).edit().putString("vless_link", keys[1]).apply()
        val activity = launch()
        // B is marked because the stored current key is keys[1].
        assertEquals(listOf("C", "✓ B", "A"), activity.chips().map { it.text.toString() })
        // chips()[2] is A. Clicking it loads A into the field and moves the mark.
        activity.chips()[2].performClick()
        assertEquals(keys[0], activity.key().text.toString())
        assertEquals(listOf("C", "B", "✓ A"), activity.chips().map { it.text.toString() })
        // Closing C's chip removes it both from the screen and from SavedKeys.
        activity.chips()[0].performCloseIconClick()
        assertEquals(listOf("B", "✓ A"), activity.chips().map { it.text.toString() })
        assertEquals(listOf("B", "A"), SavedKeys.list(ctx).map { it.label })
    }

    @Test
    fun clipboardKeyIsOfferedOnceAndInsertAndConnectStartsTheConnection() {
        val activity = launch()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // The key sits inside other words, and the offer finds it there.
        clipboard.setPrimaryClip(ClipData.newPlainText("key", "ваш ключ: ${TestHost.KEY} спасибо"))
        activity.onWindowFocusChanged(true)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        activity.onWindowFocusChanged(true)
        // The second focus change shows no second dialog, because a clip is offered once.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // Accepting fills the field, stores the key, shows its "remark — host:port" line and goes
        // straight on to connect.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitUntil { true }
        assertEquals(TestHost.KEY, activity.key().text.toString())
        assertEquals(TestHost.KEY, KeyStore.current(activity))
        assertEquals("Work — vpn.example.org:443", activity.findViewById<TextView>(R.id.keyInfoText).text.toString())
        assertEquals(BisonVpnService.ACTION_CONNECT, grantVpn(activity).action)

        // The paste button takes the clip as it is.
        clipboard.setPrimaryClip(ClipData.newPlainText("key", "vless://x@y:1"))
        // Paste copies the clip unchecked, even a key this short.
        activity.findViewById<View>(R.id.pasteButton).performClick()
        assertEquals("vless://x@y:1", activity.key().text.toString())
    }

    @Test
    fun welcomeCardHaveKeyBackAndAccountButtons() {
        val activity = launch()
        activity.findViewById<View>(R.id.welcomeHaveKey).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.welcomeCard).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.backToWelcome).visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.welcomeCard).visibility)
        assertFalse(activity.isFinishing)

        activity.findViewById<View>(R.id.welcomeBuyButton).performClick()
        val buy = shadowOf(activity).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, buy.component!!.className)
        assertTrue(buy.getBooleanExtra(EXTRA_BUY, false))
        for (id in listOf(R.id.welcomeAppButton, R.id.welcomeLogin)) {
            activity.findViewById<View>(id).performClick()
            assertEquals(AccountActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun keyFieldLocksWithAKeyAndTheEditIconUnlocksIt() {
        val activity = launch()
        val layout = activity.findViewById<TextInputLayout>(R.id.keyInputLayout)
        val icon = activity.findViewById<View>(com.google.android.material.R.id.text_input_end_icon)
        // Each idle moves the main looper one second forward.
        val idle = { shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS) }  // past the icon's fade
        // «У меня есть ключ» with an empty clipboard leaves the field editable: typing shows the clear icon.
        activity.findViewById<View>(R.id.welcomeHaveKey).performClick()
        idle()
        // A non-empty field shows the clear-text end icon.
        activity.key().setText("vless://")
        idle()
        assertEquals(TextInputLayout.END_ICON_CLEAR_TEXT, layout.endIconMode)
        assertTrue(layout.isEndIconVisible)

        activity.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("key", TestHost.KEY))
        activity.findViewById<View>(R.id.pasteButton).performClick()
        // A valid pasted key locks the field: it is not focusable, and the end icon turns into a
        // fully opaque edit icon.
        idle()
        assertFalse(activity.key().isFocusable)
        assertTrue(layout.isEndIconVisible)
        assertEquals(1f, icon.alpha)
        assertEquals("Изменить ключ", icon.contentDescription)
        icon.performClick()
        // Clicking the edit icon makes the field focusable again.
        assertTrue(activity.key().isFocusable)

        // Connected, the field is disabled: unlocked, it gets no focus, and a new key locks it again.
        VpnStatus.update(ConnectionState.CONNECTED)
        idle()
        icon.performClick()
        activity.findViewById<View>(R.id.pasteButton).performClick()
        idle()
        // Even while connected, a newly pasted key locks the field again and the edit icon stays
        // fully opaque.
        assertEquals(1f, icon.alpha)
    }

    @Test
    fun logScreenShowsTheCoreLogAndCopiesIt() {
        // The service is connected straight from this intent before the main screen opens, so the
        // log already holds its lines.
        val start = Intent(host.context, BisonVpnService::class.java)
            .setAction(BisonVpnService.ACTION_CONNECT).putExtra("vless_link", TestHost.KEY)
        val service = Robolectric.buildService(BisonVpnService::class.java, start).create().startCommand(0, 1)
        val main = launch()
        main.findViewById<View>(R.id.openLogButton).performClick()
        // LogActivity is launched from the intent the log button started.
        val log = host.launch(LogActivity::class.java, shadowOf(main).nextStartedActivity).get()
        host.waitUntil { true }
        val text = log.findViewById<TextView>(R.id.logFullText).text.toString()
        // The whole text is the failure message, so a failing run shows the log it got.
        assertTrue(text, text.contains("outbound/vless[proxy]: vpn.example.org:443"))
        assertTrue(text.contains("sing-box started"))
        log.findViewById<View>(R.id.copyLogButton).performClick()
        val clip = log.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // Copying puts the entire VpnStatus log on the clipboard.
        assertEquals(VpnStatus.log.value, clip)
        assertEquals("Журнал скопирован", ShadowToast.getTextOfLatestToast())
        // The service is destroyed at the end so this test does not leave a running connection
        // behind.
        service.destroy()
    }
}
