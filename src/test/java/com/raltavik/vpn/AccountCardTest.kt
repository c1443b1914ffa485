/*
 * Robolectric tests of the account card on MainActivity and of how KeyStore offers an automatic
 * key. Accounts, orders and subscriptions are set up through AppApi and TestHost's admin endpoints
 * before MainActivity launches. refreshAccount and waitUntil then let the card load from the
 * server. The tests cover the card text when signed out, signed in, expired, revoked or offline,
 * plus the key-ready banner. They also check that a subscription's key is put in the field once
 * but never overwrites a key the user chose. Writing "vless_link" in "raltavik_prefs" directly
 * stands for a key the user entered.
 */
package com.raltavik.vpn

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowIfaceTrafficStats::class])
class AccountCardTest {
    private val host = TestHost()
    /**
     * This is a getter, so it reads host.context each time it is used.
     */
    private val ctx get() = host.context

    @After
    fun tearDown() = host.stop()

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        host.launch(MainActivity::class.java, intent)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A paid subscription for the signed-in account: ordered, then approved by the administrator. */
    private fun buySubscription(token: String): JSONObject {
        // The result is the admin approval reply, whose "link" and "id" the tests compare against
        // the key field and the renewal extra.
        val order = runBlocking { AppApi.order(token, 1, "") }
        return host.admin("/admin/approve", JSONObject().put("order", order.getString("id")))
    }

    @Test
    fun signedOutCardShowsThePromoShortWhenAKeyIsPresent() {
        val activity = launch().get()
        // Signed out with an empty key field, the card shows the long promo.
        assertEquals(ctx.getString(R.string.account_promo), activity.text(R.id.accountText))
        assertEquals("Создать аккаунт", activity.text(R.id.accountButton))
        activity.findViewById<TextInputEditText>(R.id.keyInput).setText(TestHost.KEY)
        activity.refreshAccount()
        // Once the field holds a key, refreshing switches to the short promo.
        assertEquals(ctx.getString(R.string.account_promo_short), activity.text(R.id.accountText))
    }

    @Test
    fun signedInCardShowsSubscriptionPendingOrderAndUnreadAndOffersTheKeyOnce() {
        val token = host.signIn()
        val approved = buySubscription(token)
        // This second order stays unpaid, which produces the "Заказ ожидает оплаты" line.
        runBlocking { AppApi.order(token, 2, "") }
        host.admin("/admin/message", JSONObject().put("email", "anna@example.com").put("text", "Здравствуйте!"))
        val activity = launch().get()
        host.waitUntil { activity.text(R.id.accountText).contains("Новых") }
        val me = runBlocking { AppApi.me(token) }.getJSONArray("subscriptions").getJSONObject(0)
        // The expiry is in epoch milliseconds and is shown as dd.MM.yyyy in the Russian locale. A
        // fresh approval leaves 30 days.
        val until = SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(me.getLong("expiry")))
        assertEquals(
            "Подписка до $until · осталось дней: 30\nЗаказ ожидает оплаты\n💬 Новых сообщений: 2",
            activity.text(R.id.accountText),
        )
        // The subscription's key was put in the field, with the key-ready banner.
        assertEquals(approved.getString("link"), activity.text(R.id.keyInput))
        assertEquals(ctx.getString(R.string.key_ready_banner), activity.text(R.id.keyReadyBanner))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.keyReadyBanner).visibility)

        // The user's own key is not replaced by the same automatic key again.
        activity.findViewById<TextInputEditText>(R.id.keyInput).setText(TestHost.KEY)
        // Storing the user's key in preferences makes it the current key that KeyStore must keep.
        ctx.getSharedPreferences("raltavik_prefs", Context.MODE_PRIVATE).edit().putString("vless_link", TestHost.KEY).apply()
        activity.refreshAccount()
        // This waits until the card has finished loading, so any second offer would already have
        // run.
        host.waitUntil { !activity.text(R.id.accountText).contains("загружаем") }
        assertEquals(TestHost.KEY, KeyStore.current(ctx))
    }

    @Test
    fun expiredSubscriptionShowsItsBannerAndBlocksConnectingWithTheRenewalDialog() {
        val token = host.signIn()
        val order = buySubscription(token)
        host.admin("/admin/expire", JSONObject().put("email", "anna@example.com"))
        val activity = launch().get()
        // The card switches to its expired form, marked by the ⛔ prefix, only after the server
        // reply.
        host.waitUntil { activity.text(R.id.accountText).startsWith("⛔") }
        assertEquals("⛔ Подписка закончилась", activity.text(R.id.accountText).lines().first())
        assertTrue(activity.text(R.id.keyReadyBanner).startsWith("⛔ Подписка закончилась."))
        assertEquals("Продлить", activity.text(R.id.accountButton))

        activity.findViewById<View>(R.id.connectButton).performClick()
        // With an expired subscription, Connect starts no VPN consent request. It shows a renewal
        // dialog instead.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.waitUntil { true }
        val renew = shadowOf(activity).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, renew.component!!.className)
        // The dialog's positive button opens AccountActivity to renew the same order, passing the
        // id from the approval reply.
        assertEquals(order.getString("id"), renew.getStringExtra(EXTRA_RENEW))

        // An expired subscription counts only while its own key (or none) is in the field.
        activity.findViewById<TextInputEditText>(R.id.keyInput).setText(TestHost.KEY)
        activity.refreshAccount()
        host.waitUntil { activity.text(R.id.accountText).lines().first() == "Подписки нет — оформите в «Мой кабинет»" }
        // With the user's own key in the field, the expired banner is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.keyReadyBanner).visibility)
    }

    @Test
    fun unauthorizedTokenSignsOutAndAServerThatIsDownSaysSo() {
        host.signIn()
        // After a revoke the stored token is refused, so launching signs out and returns the card
        // to the promo.
        host.admin("/admin/revoke", JSONObject().put("email", "anna@example.com"))
        val activity = launch().get()
        host.waitUntil { Account.token(ctx) == null }
        host.waitUntil { activity.text(R.id.accountText) == ctx.getString(R.string.account_promo) }

        host.signIn()
        // With the server stopped, the card keeps the signed-in name and reports no connection.
        host.server.stop()
        activity.refreshAccount()
        host.waitUntil { activity.text(R.id.accountText) == "Анна · нет связи с сервером" }
    }

    @Test
    fun keyReadyBannerFromTheExtraFromNewIntentAndFromAnInsertedKey() {
        // The banner shows when the launch intent carries EXTRA_KEY_READY.
        val extra = launch(Intent(Intent.ACTION_MAIN).putExtra(EXTRA_KEY_READY, true)).get()
        assertEquals(View.VISIBLE, extra.findViewById<View>(R.id.keyReadyBanner).visibility)

        val controller = launch()
        val activity = controller.get()
        ctx.getSharedPreferences("raltavik_prefs", Context.MODE_PRIVATE).edit().putString("vless_link", TestHost.KEY).apply()
        // A new intent with the extra reloads the stored key into the field and shows the banner
        // again.
        controller.newIntent(Intent(ctx, MainActivity::class.java).putExtra(EXTRA_KEY_READY, true))
        assertEquals(TestHost.KEY, activity.text(R.id.keyInput))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.keyReadyBanner).visibility)

        activity.findViewById<View>(R.id.connectButton).performClick() // hides the banner
        assertEquals(View.GONE, activity.findViewById<View>(R.id.keyReadyBanner).visibility)
        val other = TestHost.KEY.replace("#Work", "#Paid")
        // A key set through KeyStore.use while the screen is open reaches the field and brings the
        // banner back.
        KeyStore.use(ctx, other, "RaltaVik")
        host.waitUntil { activity.text(R.id.keyInput) == other }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.keyReadyBanner).visibility)
    }

    @Test
    fun keyStoreOffersAnAutomaticKeyOnceUnlessForced() {
        val sub = TestHost.KEY.replace("#Work", "#Sub")
        // offer returns true when it puts the key in place. It also saves the key under the label
        // and sets keyInfo as "label: remark — host:port".
        assertTrue(KeyStore.offer(ctx, sub, "RaltaVik"))
        assertEquals(sub, KeyStore.current(ctx))
        assertEquals("RaltaVik: Sub — vpn.example.org:443", VpnStatus.keyInfo.value)
        assertEquals(listOf("RaltaVik"), SavedKeys.list(ctx).map { it.label })
        assertFalse(KeyStore.offer(ctx, sub, "RaltaVik"))          // already in place
        ctx.getSharedPreferences("raltavik_prefs", Context.MODE_PRIVATE).edit().putString("vless_link", TestHost.KEY).apply()
        assertFalse(KeyStore.offer(ctx, sub, "RaltaVik"))          // offered before: the user's key stays
        assertEquals(TestHost.KEY, KeyStore.current(ctx))
        // force puts the offered key back even after it was offered before.
        assertTrue(KeyStore.offer(ctx, sub, "RaltaVik", force = true))
        assertEquals(sub, KeyStore.current(ctx))
    }
}
