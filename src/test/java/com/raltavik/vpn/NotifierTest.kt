/*
 * Tests how the background check turns account events on the test shop server into system
 * notifications, and where tapping those notifications leads. Each test gets a fresh TestHost, and
 * tearDown stops it. Admin calls to the server create messages, approvals, expiries and
 * revocations. check() then runs Notifier.check, and the assertions read what the shadow
 * NotificationManager holds. Notifications are judged against state that an earlier check
 * recorded, so several tests run check once before the event they assert on.
 */
package com.raltavik.vpn

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.widget.TextView
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowIfaceTrafficStats::class])
class NotifierTest {
    private val host = TestHost()
    private val ctx get() = host.context
    private val email = "anna@example.com"
    /**
     * This is a getter, so every access fetches the shadow of the current application's
     * NotificationManager again.
     */
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = host.stop()

    /**
     * Posts an administrator message into the signed-in account's chat, which later checks and the
     * long poll can see.
     */
    private fun message(text: String) = host.admin("/admin/message", JSONObject().put("email", email).put("text", text))
    /** Runs the check off the main thread: another screen's check may need the main looper to finish. */
    private fun check() {
        // waitUntil keeps idling the main looper while the worker runs, so main-thread work posted
        // by the check still completes; it fails after 10 seconds.
        val worker = thread { runBlocking { Notifier.check(ctx) } }
        host.waitUntil { !worker.isAlive }
    }
    /**
     * Joins each notification's title and text as "title: text", so one list comparison checks
     * both fields and their count.
     */
    private fun texts() = notifications.allNotifications.map { it.extras.getString("android.title") + ": " + it.extras.getString("android.text") }
    /**
     * Returns the Intent stored in the content PendingIntent of the notification with the given
     * id, which is what a tap would start.
     */
    private fun opened(id: Int): Intent = shadowOf(notifications.getNotification(id).contentIntent).savedIntent

    @Test
    fun scheduledJobRunsTheCheckAndAMessageNotificationOpensTheChat() {
        host.signIn()
        // The pending job must exist after onResume, and the !! fails the test if it does not.
        host.launch(MainActivity::class.java)   // onResume schedules the job
        val job = ctx.getSystemService(JobScheduler::class.java).getPendingJob(4201)!!
        assertEquals(MessageCheckJob::class.java.name, job.service.className)
        // 15 * 60_000 ms is 900 000 ms, a fifteen-minute period.
        assertEquals(15 * 60_000L, job.intervalMillis)
        assertTrue(job.isPersisted)

        message("Ваш ключ обновлён")
        val service = Robolectric.buildService(MessageCheckJob::class.java).create().get()
        // Unsafe.allocateInstance creates a JobParameters without running any constructor; the
        // service only receives it, and the test needs nothing from its fields.
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        // A true result means the job carries on asynchronously, so the notification is awaited
        // below rather than asserted at once.
        assertTrue(service.onStartJob(unsafe.allocateInstance(JobParameters::class.java) as JobParameters))
        host.waitUntil { notifications.size() == 1 }
        assertEquals(listOf("RaltaVik · Администратор: Ваш ключ обновлён"), texts())
        val open = notifications.allNotifications.single().contentIntent
        val intent = shadowOf(open).savedIntent
        assertEquals(AccountActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra(EXTRA_OPEN_CHAT, false))
    }

    @Test
    fun firstRunOnlyRecordsTheMarkAndFreshSkipsClientAndVisibleChat() {
        val token = host.signIn()
        message("старое")
        // Without the stored mark the next check counts as a first run: it records the mark and
        // posts nothing, not even for the message already waiting.
        ctx.getSharedPreferences("raltavik_prefs", Context.MODE_PRIVATE).edit().remove("account_notified_ts").apply()
        check()
        assertEquals(0, notifications.size())
        assertTrue(Account.notifiedTs(ctx) > 0)

        // A message the client sends itself must not notify.
        runBlocking { AppApi.sendMessage(token, "вопрос от клиента") }
        check()
        assertEquals(0, notifications.size())
        // While the chat is marked visible, a new administrator reply is not posted either.
        Notifier.chatVisible = true
        message("ответ, пока чат открыт")
        check()
        assertEquals(0, notifications.size())
        Notifier.chatVisible = false
        message("ответ")
        check()
        assertEquals(listOf("RaltaVik · Администратор: ответ"), texts())

        // After the account is revoked on the server, a check clears the stored token.
        host.admin("/admin/revoke", JSONObject().put("email", email))
        check()
        assertNull(Account.token(ctx))
    }

    @Test
    fun paymentConfirmationInsertsTheKeyAndPostsKeyReadyAlone() {
        val token = host.signIn()
        // This first check only records the subscription state, so that the approval below shows
        // up as a change.
        check() // the subscription snapshot is taken
        val order = runBlocking { AppApi.order(token, 1, "") }
        val approved = host.admin("/admin/approve", JSONObject().put("order", order.getString("id")))
        check()
        assertEquals(approved.getString("link"), KeyStore.current(ctx))
        assertEquals(listOf("🔑 Ваш ключ RaltaVik готов: Оплата подтверждена. Нажмите, чтобы открыть приложение и подключиться."), texts())
        val intent = opened(2001)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra(EXTRA_KEY_READY, false))
    }

    @Test
    fun subscriptionThatEndsPostsItsNotificationAndARenewalIsToldByItsConfirmation() {
        val token = host.signIn()
        val order = runBlocking { AppApi.order(token, 1, "") }
        host.admin("/admin/approve", JSONObject().put("order", order.getString("id")))
        check()
        // Clears the key-ready notification from the approval, so only the expiry notification is
        // counted next.
        ctx.getSystemService(NotificationManager::class.java).cancelAll()

        host.admin("/admin/expire", JSONObject().put("email", email))
        check()
        assertEquals(listOf("⛔ Подписка закончилась: Продлите её в «Моём кабинете» — ключ останется тем же."), texts())
        assertEquals(AccountActivity::class.java.name, opened(2200).component!!.className)

        val renew = runBlocking { AppApi.order(token, 1, order.getString("id")) }
        host.admin("/admin/approve", JSONObject().put("order", renew.getString("id")))
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        // In a batch with the payment confirmation the renewal is told by that message alone.
        check()
        assertEquals(listOf("RaltaVik: Оплата подтверждена: заказ №${renew.getString("id")}. Ключ готов."), texts())
    }

    @Test
    fun liveLongPollBringsANewMessageToTheMainScreen() {
        host.signIn()
        val main = host.launch(MainActivity::class.java).get()
        val account = main.findViewById<TextView>(R.id.accountText)
        // Waits until the screen shows its initial no-subscription text, so the message is posted
        // only after the screen has loaded.
        host.waitUntil { account.text.startsWith("Подписки нет") }
        message("Привет!")
        // The message arrives through the live long poll alone, with no call to check, and it also
        // posts a notification.
        host.waitUntil { account.text.contains("💬 Новых сообщений: 1") }
        assertEquals(listOf("RaltaVik · Администратор: Привет!"), texts())
    }
}
