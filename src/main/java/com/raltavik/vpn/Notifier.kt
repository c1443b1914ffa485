/*
 * Polls the server for chat messages and subscription changes and turns them into local
 * notifications and key updates. MessageCheckJob calls check directly, and the foreground loop in
 * MainActivity reaches it through live; a mutex keeps their runs from overlapping. check compares
 * messages with a stored time mark and subscriptions with a stored snapshot. It may offer a new
 * key through KeyStore, posts notifications through post, and emits on keyReady, which the main
 * screen collects. The extras below are the flags that the notification intents and the screens
 * exchange.
 */
package com.raltavik.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * These are boolean flags read by the receiving screens. EXTRA_RENEW is the exception:
 * MainActivity fills it with an order id string, which may be null.
 */
const val EXTRA_OPEN_CHAT = "com.raltavik.vpn.OPEN_CHAT"

const val EXTRA_KEY_READY = "com.raltavik.vpn.KEY_READY"

const val EXTRA_UPDATE = "com.raltavik.vpn.UPDATE"

const val EXTRA_BUY = "com.raltavik.vpn.BUY"

const val EXTRA_RENEW = "com.raltavik.vpn.RENEW"

/**
 * Локальные уведомления пользователю:
 * - готов ключ после оплаты («ваш ключ готов, откройте приложение»);
 * - новое сообщение от администратора (показываем текст полностью);
 * - изменения подписок.
 *
 * Проверка идёт периодической фоновой задачей (см. [MessageCheckJob]).
 */
object Notifier {

    private const val CHANNEL = "raltavik_messages"
    private const val ID_KEY_READY = 2001
    /**
     * Message notifications use three ids, from this base up to base + 2, picked by ts % 3.
     * cancelMessages clears exactly those three.
     */
    private const val ID_MSG_BASE = 2100
    /**
     * A single id, so a newer subscription notice replaces the older one.
     */
    private const val ID_SUB = 2200

    /**
     * Lives in this object, so it only serializes checks within one process.
     */
    private val mutex = Mutex()

    /** Чат сейчас открыт на экране — check тогда не показывает уведомления о сообщениях. */
    @Volatile
    var chatVisible: Boolean = false

    /** Испускает ссылку текущего ключа, когда подставился свежий ключ. */
    private val _keyReady = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * No replay: a collector that subscribes later misses earlier values; the one-slot buffer lets
     * tryEmit succeed from non-suspending code while one value is pending.
     */
    val keyReady: SharedFlow<String> = _keyReady

    /**
     * Проверяет новые сообщения относительно отметки `notified_ts`:
     *  - первый заход: только запоминает отметку, старые сообщения не показывает;
     *  - при новом сообщении от `system` подставляет ключ из подписок и при замене
     *    шлёт «ключ готов»;
     *  - если чат не открыт, уведомляет о последних трёх новых сообщениях (не от `client`).
     */
    suspend fun check(context: Context) {
        // A signed-out user leaves nothing to check.
        val token = Account.token(context) ?: return
        // Сериализуем параллельные проверки, чтобы не уведомлять дважды.
        mutex.withLock {
            val data = try {
                AppApi.messages(token)
            } catch (e: ApiException) {
                // Other API errors end the check without touching the stored mark, so the same
                // messages are retried next time.
                if (e.code == "unauthorized") Account.signOut(context)
                // Returning inside withLock still releases the mutex.
                return
            }
            // A response without a messages array ends the check and leaves the mark unchanged.
            val msgs = data.optJSONArray("messages") ?: return
            // Профиль с подписками; его ошибка не мешает проверке сообщений
            val me = try { AppApi.me(token) } catch (_: ApiException) { null }
            val list = (0 until msgs.length()).map { msgs.getJSONObject(it) }
            // This is 0 when there are no messages.
            val maxTs = list.maxOfOrNull { it.optLong("ts") } ?: 0L

            val notified = Account.notifiedTs(context)
            // Example: an empty history gives maxTs 0, so 1 is stored. The mark is never left at
            // 0, so the next check is not mistaken for a first run.
            if (notified == 0L) {
                // Первый запуск: старые сообщения не показываем, только запоминаем
                // отметку и снимок подписок.
                Account.setNotifiedTs(context, maxOf(maxTs, 1L))
                // The snapshot is recorded without a notification, so only later subscription
                // changes are reported.
                if (me != null) subscriptionChanges(context, me, notify = false)
                return
            }
            // Messages without ts read as 0 and are never fresh.
            val fresh = list.filter { it.optString("from") != "client" && it.optLong("ts") > notified }
            // A payment confirmation is recognized only by this text inside a system message.
            val confirmedThisBatch = fresh.any {
                it.optString("from") == "system" && it.optString("text").contains("Оплата подтверждена")
            }
            // Если в пачке есть подтверждение оплаты, изменения подписки отдельным уведомлением не показываем.
            val subNotified = me != null && subscriptionChanges(context, me, notify = !confirmedThisBatch)
            // subNotified means the snapshot changed, not that a notice was posted.
            if (fresh.isEmpty()) {
                // Новых сообщений нет, но подписки изменились — подставляем ключ.
                if (subNotified && me != null && applyKey(context, me)) {
                    // Emits KeyStore.current so that keyReady collectors learn of the new key. No
                    // notification is posted on this path.
                    _keyReady.tryEmit(KeyStore.current(context))
                }
                return
            }
            // The mark advances only when there is something fresh; it takes the maximum over all
            // messages, client ones included.
            Account.setNotifiedTs(context, maxTs)
            // applyKey has a side effect, so the short-circuit order keeps it from running unless
            // a fresh system message arrived.
            val keyChanged = me != null &&
                fresh.any { it.optString("from") == "system" } &&
                applyKey(context, me)
            if (keyChanged) notifyKeyReady(context)
            // A payment confirmation refreshes listeners even if the offered key was not replaced.
            if (keyChanged || confirmedThisBatch) {
                _keyReady.tryEmit(KeyStore.current(context))
            }
            // Example of ids: fresh messages with ts 1000, 1001 and 1002 get ids 2101, 2102 and
            // 2100. Two messages whose ts differ by a multiple of 3 share an id, and the later one
            // replaces the earlier. keyChanged is passed on so the payment text is not repeated as
            // a message.
            if (!chatVisible) {
                // Последние три новых сообщения.
                fresh.takeLast(3).forEach { msg -> notifyMessage(context, msg, keyChanged) }
            }
        }
    }

    /**
     * Долгий опрос сервера: ждёт изменений в сообщениях, при изменении запускает [check]
     * и вызывает [onChange]. При ошибке — пауза 5 с; без токена или при `unauthorized`
     * завершается.
     */
    suspend fun live(context: Context, onChange: (() -> Unit)? = null) {
        // Empty key starts the wait from scratch; the server's key is carried into the next
        // request, and kept if a response lacks it.
        var key = ""
        // Stops when the coroutine is cancelled, which onPause does through foregroundChecks.
        while (coroutineContext.isActive) {
            // The token is read on every round, so signing out ends the poll.
            val token = Account.token(context) ?: return
            try {
                val data = AppApi.waitMessages(token, key)
                key = data.optString("key", key)
                if (data.optBoolean("changed")) {
                    // check takes the mutex, so it waits for any run from the background job.
                    // onChange follows only after check finishes.
                    check(context)
                    onChange?.invoke()
                }
            } catch (e: ApiException) {
                // Короткая пауза перед повтором
                if (e.code == "unauthorized") return
                // Only errors pause; a successful response loops straight back.
                delay(5_000)
            }
        }
    }

    /**
     * Сравнивает подписки из `/me` со снимком `order_id → [expiry, expired, trial]` в
     * [Account.subsSnapshot] и сохраняет новый снимок. Первый снимок только запоминается.
     *
     * При [notify] шлёт уведомление о первом заметном изменении: новая подписка,
     * окончание, бессрочность, продление, смена срока или пропавшая подписка.
     *
     * Возвращает, изменились ли подписки относительно прежнего снимка.
     */
    private fun subscriptionChanges(context: Context, me: JSONObject, notify: Boolean): Boolean {
        // A missing array counts as no subscriptions, so every earlier one then looks removed.
        val arr = me.optJSONArray("subscriptions") ?: JSONArray()
        val snapshot = JSONObject()
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            // Each entry is [expiry, expired, trial], keyed by order id. For example, [0, false,
            // true] is an active trial with no end.
            snapshot.put(
                s.getString("order_id"),
                JSONArray()
                    .put(s.optLong("expiry"))
                    .put(s.optBoolean("expired"))
                    .put(s.optBoolean("trial"))
            )
        }
        val prev = Account.subsSnapshot(context)
        // The new snapshot is saved before comparing, even when notify is false, so each change is
        // reported at most once.
        Account.setSubsSnapshot(context, snapshot.toString())
        // The very first snapshot reports no change.
        if (prev == null) return false
        // An unreadable snapshot is treated as empty, so every active subscription then looks new.
        val old = try { JSONObject(prev) } catch (_: Exception) { JSONObject() }
        if (old.toString() == snapshot.toString()) return false
        // Without notify, the change is still reported to the caller, which uses it when deciding
        // whether to apply a key.
        if (!notify) return true

        val fmt = SimpleDateFormat("dd.MM.yyyy", Locale("ru"))
        // An expiry of 0 or less reads as «без срока».
        fun until(ts: Long) = if (ts > 0) "до ${fmt.format(Date(ts))}" else "без срока"
        var title: String? = null
        var body = ""
        // Only the first notable change, in snapshot order, is reported; the branch order sets
        // priority, with expiry checked first.
        for (key in snapshot.keys()) {
            val cur = snapshot.getJSONArray(key)
            val expiry = cur.getLong(0)
            val expired = cur.getBoolean(1)
            val name = if (cur.getBoolean(2)) "Пробный период" else "Подписка"
            val prevSub = old.optJSONArray(key)
            // A new subscription that is already expired matches no branch and is passed over.
            if (prevSub == null && !expired) {
                title = "🔑 Новая подписка RaltaVik"
                body = "$name активна ${until(expiry)}."
                break
            } else if (prevSub != null) {
                if (expired && !prevSub.getBoolean(1)) {
                    title = "⛔ $name закончилась"
                    body = "Продлите её в «Моём кабинете» — ключ останется тем же."
                    break
                } else if (expiry == 0L && prevSub.getLong(0) != 0L) {
                    title = "♾ $name теперь без срока"
                    body = "Ключ работает без ограничения по времени."
                    break
                } else if (expiry > prevSub.getLong(0) && prevSub.getLong(0) != 0L) {
                    title = "✅ $name продлена"
                    body = "Теперь действует ${until(expiry)}."
                    break
                } else if (expiry != prevSub.getLong(0)) {
                    title = "📅 Срок подписки изменён"
                    body = "$name действует ${until(expiry)}."
                    break
                }
            }
        }
        // Vanished subscriptions are mentioned only when no other change was found.
        if (title == null && old.keys().asSequence().any { !snapshot.has(it) }) {
            title = "🔑 Подписки обновлены"
            body = "Откройте «Мой кабинет», чтобы посмотреть подробности."
        }
        // Opens the account screen and posts under ID_SUB.
        if (title != null) post(
            context, ID_SUB, title, body,
            Intent(context, AccountActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        )
        // True means the snapshot differs, even when no branch produced a notification title.
        return true
    }

    /**
     * Подставляет в [KeyStore] ключ первой неистёкшей подписки из ответа `/me`.
     *
     * Возвращает результат [KeyStore.offer]; false, если активной подписки нет.
     */
    fun applyKey(context: Context, me: JSONObject): Boolean {
        // Takes the first non-expired subscription in server order and ignores any later ones.
        val subs = me.optJSONArray("subscriptions") ?: return false
        val active = (0 until subs.length())
            .map { subs.getJSONObject(it) }
            .firstOrNull { !it.optBoolean("expired") } ?: return false
        val key = active.getString("link")
        val name = if (active.optBoolean("trial")) "RaltaVik · пробный" else "RaltaVik"
        // The result tells the caller whether KeyStore took the key. check uses it to decide on
        // the key-ready notification.
        return KeyStore.offer(context, key, name)
    }

    /** Сообщает подписчикам [keyReady] о вставленном ключе. */
    fun keyInserted(link: String) {
        // tryEmit never suspends. If a collector still holds one undelivered value, it returns
        // false and this link is dropped; the result is ignored.
        _keyReady.tryEmit(link)
    }

    /** Убирает уведомление «ключ готов». */
    fun cancelKeyReady(context: Context) {
        NotificationManagerCompat.from(context).cancel(ID_KEY_READY)
    }

    /** Убирает все уведомления о сообщениях. */
    fun cancelMessages(context: Context) {
        val mgr = NotificationManagerCompat.from(context)
        repeat(3) { mgr.cancel(ID_MSG_BASE + it) }
    }

    private fun notifyKeyReady(context: Context) {
        // CLEAR_TOP together with SINGLE_TOP hands the intent to a MainActivity already in the
        // task through onNewIntent, instead of creating a new one.
        val open = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_KEY_READY, true)
        post(
            context, ID_KEY_READY,
            "🔑 Ваш ключ RaltaVik готов",
            "Оплата подтверждена. Нажмите, чтобы открыть приложение и подключиться.",
            open
        )
    }

    private fun notifyMessage(context: Context, msg: JSONObject, skipKeyText: Boolean) {
        val from = msg.optString("from")
        val text = msg.optString("text")
        // Подтверждение оплаты уже показано уведомлением «ключ готов»
        if (skipKeyText && from == "system" && text.contains("Оплата подтверждена")) return
        // Tapping any message opens the account screen with the chat flag.
        val open = Intent(context, AccountActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_OPEN_CHAT, true)
        post(
            context,
            ID_MSG_BASE + (msg.optLong("ts") % 3).toInt(),
            if (from == "admin") "RaltaVik · Администратор" else "RaltaVik",
            text,
            open
        )
    }

    /** Общая подача уведомления в канал сообщений */
    internal fun post(context: Context, id: Int, title: String, text: String, open: Intent) {
        // The channel is created even when posting is then skipped for lack of permission.
        ensureChannel(context)
        // На Android 13+ нужно разрешение POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        // The notification id doubles as request code, so each id gets its own PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val pending = PendingIntent.getActivity(
            context, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // BigTextStyle shows long texts in full when expanded. The high priority matters before
        // Android 8, where channels do not exist.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(ContextCompat.getColor(context, R.color.accent))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        try { NotificationManagerCompat.from(context).notify(id, notification) }
        catch (_: SecurityException) { /* разрешение отозвали — молча пропускаем */ }
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from Android 8 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(NotificationManager::class.java)
        // An existing channel is left as is, so changes to its name or importance here do not
        // reach installed channels.
        if (mgr.getNotificationChannel(CHANNEL) != null) return
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL, "Сообщения и ключи",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Ответы администратора, готовность ключа, продление и срок подписки"
            }
        )
    }

    /** Регистрирует периодическую фоновую проверку, если её ещё нет. */
    fun schedule(context: Context) {
        if (Account.token(context) == null) return // не в аккаунте — проверять нечего
        val js = context.getSystemService(JobScheduler::class.java) ?: return
        // An already registered job is kept, so a changed interval or constraint takes effect only
        // after it is cancelled.
        if (js.getPendingJob(JOB_ID) != null) return
        // Bound to MessageCheckJob. Any network type is enough, and 15 minutes is the shortest
        // period JobScheduler allows for periodic jobs.
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, MessageCheckJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            // Раз в 15 минут
            .setPeriodic(15 * 60_000L)
            .setPersisted(true) // переживает перезагрузку телефона
            .build()
        try { js.schedule(job) } catch (_: Exception) { /* ошибки планирования игнорируются */ }
    }

    /**
     * The same id serves both the pending-job lookup and scheduling, so only one such job is kept.
     */
    private const val JOB_ID = 4201
}
