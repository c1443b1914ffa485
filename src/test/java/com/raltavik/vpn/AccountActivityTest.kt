/*
 * Robolectric tests that drive AccountActivity against the test server in TestHost. They cover
 * sign-up by a mailed or administrator-issued code, field checks and the resend countdown,
 * ordering and renewing a plan, and the support chat. Views are found by walking the window's
 * whole view tree and matching shown text, button prefixes or field hints, so the tests depend on
 * the exact Russian UI strings. Server-side steps go through host.admin, and the server's log is
 * read from host.output. host.waitUntil waits for asynchronous replies, and idleFor on the main
 * looper moves timers and polling forward.
 */
package com.raltavik.vpn

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowIfaceTrafficStats::class])
class AccountActivityTest {
    private val host = TestHost()
    /**
     * The admin calls in the chat and renewal tests target the account by this address after
     * host.signIn.
     */
    private val email = "anna@example.com"

    @After
    fun tearDown() = host.stop()

    private fun open(intent: Intent = Intent()) =
        host.launch(AccountActivity::class.java, intent).get()

    /**
     * Depth-first, parent before children, and it ignores visibility. Because of that, shows also
     * matches text in hidden views.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    private fun Activity.views() = all(window.decorView)
    private fun Activity.shows(text: String) = views().any { it is TextView && it.text.toString().contains(text) }
    /**
     * Matches by prefix, so "Отправить ещё раз" finds the button while its text still carries the
     * countdown. It throws NoSuchElementException when nothing matches.
     */
    private fun Activity.button(text: String) = views().filterIsInstance<Button>().first { it.text.toString().startsWith(text) }
    /**
     * The hint must match exactly, and the first match wins.
     */
    private fun Activity.field(hint: String) = views().filterIsInstance<TextInputLayout>().first { it.hint == hint }
    private fun Activity.type(hint: String, text: String) = field(hint).editText!!.setText(text)

    private fun register(activity: Activity, name: String, mail: String) {
        activity.type("Имя", name)
        activity.type("E-mail", mail)
        activity.button("Получить код").performClick()
    }

    @Test
    fun registerWithTheMailedCodeLandsInTheCabinetAndTheSameMailSignsInAgain() {
        // The test signs up, signs in with the mailed code, signs out, then signs up again with
        // the same address and checks it gets the same account back.
        val activity = open()
        register(activity, "Анна", email)
        // The text changes only after the server answers the code request, so the test waits for
        // it.
        host.waitUntil { activity.shows("Мы отправили 6-значный код на $email") }
        activity.type("Код", host.codeFor(email))   // six digits submit by themselves
        host.waitUntil { activity.shows("Код клиента:") }
        assertNotNull(Account.token(activity))
        val code = Account.code(activity)!!
        assertTrue(activity.shows("Код клиента: $code"))
        // Signing in leaves a job with this id pending in JobScheduler.
        assertNotNull(activity.getSystemService(JobScheduler::class.java).getPendingJob(4201))

        activity.button("Выйти из аккаунта").performClick()
        // Signing out clears the stored token at once, without a server round trip.
        assertNull(Account.token(activity))
        register(activity, "Другое имя", email)
        // Signing up again with a known address is treated as signing in.
        host.waitUntil { activity.shows("С возвращением!") }
        activity.type("Код", host.codeFor(email))
        host.waitUntil { activity.shows("Код клиента:") }
        // The same client code comes back, and the name stays the one from the first sign-up
        // rather than the new one just typed.
        assertEquals(code, Account.code(activity))
        assertEquals("Анна", Account.name(activity))
    }

    @Test
    fun fieldErrorsWrongCodeResendCountdownAndCodeWait() {
        val activity = open()
        register(activity, "А", email)
        // A one-letter name is rejected, and any error text counts.
        host.waitUntil { activity.field("Имя").error != null }
        register(activity, "Анна", "not-an-email")
        host.waitUntil { activity.field("E-mail").error == "Проверьте адрес почты" }
        // Submitting again clears the name error once the name passes.
        assertNull(activity.field("Имя").error)

        register(activity, "Анна", email)
        host.waitUntil { activity.shows("Введите код из письма") }
        activity.type("Код", "000000")
        host.waitUntil { activity.field("Код").error == "Неверный код" }
        // A wrong code empties the field for the next attempt.
        assertEquals("", activity.field("Код").editText!!.text.toString())
        val resend = activity.button("Отправить ещё раз")
        // The resend button counts down from 60 seconds on the main looper clock. After 1 second
        // it reads 59, and after 61 seconds in total it is enabled.
        assertFalse(resend.isEnabled)
        assertEquals("Отправить ещё раз через 60 сек.", resend.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Отправить ещё раз через 59 сек.", resend.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(resend.isEnabled)

        // Asking again within the minute: the code step opens with the server's reason.
        activity.button("Изменить имя или почту").performClick()
        register(activity, "Анна", email)
        host.waitUntil { activity.shows("Код уже отправлен на $email") }
        // The server's refusal also comes as a toast giving the wait time.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Код уже отправлен. Новый можно запросить через"))
    }

    @Test
    fun codeIssuedByTheAdministratorIsFilledInBySelf() {
        // With mail turned off, the server leaves the code to the administrator.
        host.admin("/admin/mail", JSONObject().put("on", false))
        val activity = open()
        register(activity, "Анна", email)
        host.waitUntil { activity.shows("Код выдаст администратор") }
        // The request id is taken from the server's log line "code request <id> for".
        val rid = Regex("code request (\\w+) for").find(host.output.toString("UTF-8"))!!.groupValues[1]
        host.admin("/admin/code", JSONObject().put("rid", rid))
        // Up to 20 rounds of 3 seconds of looper time, plus a short real sleep for the network
        // reply, until the screen picks up the issued code by itself. The assertion after the loop
        // reports a failure.
        for (i in 0 until 20) {
            if (activity.shows("Код клиента:")) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            host.waitUntil { true }
            Thread.sleep(100)
        }
        assertNotNull(Account.token(activity))
    }

    /** Polls as the order view does, every 8 s, until the activity leaves. */
    private fun pollUntilFinished(activity: Activity) {
        // 20 rounds of 8 seconds each give the order view up to 160 seconds of looper time to see
        // the approval and finish.
        for (i in 0 until 20) {
            if (activity.isFinishing) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
            Thread.sleep(150)
            host.waitUntil { true }
        }
        throw AssertionError("order was never approved")
    }

    @Test
    fun orderAPlanSayPaidAndTheApprovedKeyOpensTheMainScreen() {
        // The returned token is used later to query the account through AppApi.me.
        val token = host.signIn()
        val activity = open(Intent().putExtra(EXTRA_BUY, true))
        host.waitUntil { activity.shows("3 месяца") }
        (activity.views().first { it is TextView && it.text == "3 месяца" }.parent as View).performClick()
        activity.button("Перейти к оплате").performClick()
        host.waitUntil { activity.shows("Реквизиты для оплаты") }
        // currentOrder is the order JSON the activity holds after creating it.
        val order = (activity as AccountActivity).currentOrder!!
        assertEquals("unpaid", order.getString("status"))
        assertEquals(2, order.getInt("plan"))
        activity.button("Я оплатил(а)").performClick()
        host.waitUntil { ShadowToast.getTextOfLatestToast() == "Администратор получил сообщение и проверит оплату" }
        // The server logs the "paid" report together with the order id.
        assertTrue(host.output.toString("UTF-8").contains("client says order ${order.getString("id")} is paid"))

        // Unpaid until the administrator approves it; then the next poll inserts the key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        host.waitUntil { activity.shows("Проверяем оплату") }
        assertFalse(activity.isFinishing)
        // The approval reply carries the subscription link, which must become the stored key.
        val approved = host.admin("/admin/approve", JSONObject().put("order", order.getString("id")))
        pollUntilFinished(activity)
        // Finishing after approval starts MainActivity with EXTRA_KEY_READY set.
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra(EXTRA_KEY_READY, false))
        assertEquals(approved.getString("link"), KeyStore.current(activity))

        // RENEW: the expired subscription is renewed, keeping its key.
        host.admin("/admin/expire", JSONObject().put("email", email))
        // EXTRA_RENEW carries the id of the first order. The screen opens in renewal mode with its
        // plan shown.
        val renew = open(Intent().putExtra(EXTRA_RENEW, order.getString("id")))
        host.waitUntil { renew.shows("Продление подписки") && renew.shows("1 месяц") }
        renew.button("Перейти к оплате").performClick()
        host.waitUntil { renew.shows("Реквизиты для оплаты") }
        host.admin("/admin/approve", JSONObject().put("order", (renew as AccountActivity).currentOrder!!.getString("id")))
        pollUntilFinished(renew)
        // After the renewal there is still one subscription: it is no longer expired and keeps its
        // original link.
        val subs = runBlocking { AppApi.me(token) }.getJSONArray("subscriptions")
        assertEquals(1, subs.length())
        assertFalse(subs.getJSONObject(0).getBoolean("expired"))
        assertEquals(approved.getString("link"), subs.getJSONObject(0).getString("link"))
    }

    @Test
    fun chatShowsMessagesSendsOneShowsTheReplyAndSignOutReturnsToRegistration() {
        host.signIn()
        // This message is posted before the screen opens, so it must arrive with the first load of
        // the chat.
        host.admin("/admin/message", JSONObject().put("email", email).put("text", "Добрый день!"))
        val activity = open(Intent().putExtra(EXTRA_OPEN_CHAT, true))
        host.waitUntil { activity.shows("Добрый день!") }
        assertTrue(activity.shows("Администратор ·"))
        // The flag is set while the chat is on screen, and reading the messages advances the count
        // of seen ones.
        assertTrue(Notifier.chatVisible)
        assertTrue(Account.messagesSeen(activity) > 0)

        activity.type("Сообщение", "Не работает ключ")
        activity.button("Отправить").performClick()
        // The "Отправлено" toast confirms the send. The message then shows under "Вы ·".
        host.waitUntil { ShadowToast.getTextOfLatestToast() == "Отправлено" }
        assertTrue(activity.shows("Вы ·"))
        assertTrue(activity.shows("Не работает ключ"))
        host.admin("/admin/message", JSONObject().put("email", email).put("text", "Уже исправили"))
        // An administrator reply posted after sending appears in the open chat without any action
        // from the user.
        host.waitUntil { activity.shows("Уже исправили") }

        activity.button("Выйти из аккаунта").performClick()
        // Signing out from the chat returns to the sign-in form, clears the chat flag and clears
        // the token.
        assertTrue(activity.shows("Вход и регистрация"))
        assertFalse(Notifier.chatVisible)
        assertNull(Account.token(activity))
    }
}
