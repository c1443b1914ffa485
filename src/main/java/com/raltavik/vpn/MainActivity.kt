/*
 * Runs the main screen: a key field that locks while it holds a key, saved-key chips, the connect
 * button, the account summary, banners, a welcome card for newcomers and the in-app update flow. A
 * key can come from typing, a chip, the clipboard or prefs. VlessLink parses it, it is stored
 * under KEY_VLESS and in SavedKeys, and it then goes through startConnection and the VPN
 * permission check to a foreground service intent. VpnStatus flows, collected from onCreate on,
 * drive the button, the field and the welcome card. The ready, guest and expired banners all share
 * keyReadyBanner, and its tag tells which one owns it.
 */
package com.raltavik.vpn

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Preferences file that holds the current key under KEY_VLESS. onCreate and reloadKeyFromPrefs
 * read it; onConnectClicked and useClipboardKey write it.
 */
private const val PREFS = "raltavik_prefs"

private const val KEY_VLESS = "vless_link"

private const val BOT_USERNAME = "ExampleVpnShop_bot"

class MainActivity : AppCompatActivity() {

    /**
     * Fields left public are read or written by helpers outside this class, such as ConnectingTick
     * and refreshAccount. The lateinit views can only be used after onCreate has found them.
     */
    lateinit var pulseGrid: PulseGridView
    lateinit var statusText: TextView
    private lateinit var keyInputLayout: TextInputLayout
    lateinit var keyInput: TextInputEditText
    lateinit var keyInfoText: TextView
    private lateinit var versionText: TextView
    lateinit var updateBanner: TextView
    lateinit var trafficView: TrafficView
    lateinit var connectButton: MaterialButton
    private lateinit var savedKeysScroll: HorizontalScrollView
    private lateinit var savedKeysGroup: ChipGroup
    lateinit var accountText: TextView
    lateinit var accountButton: MaterialButton
    lateinit var keyReadyBanner: TextView
    private lateinit var welcomeCard: View
    private lateinit var accountCard: View
    private lateinit var backToWelcome: View
    /**
     * Welcome button animation. Only updateWelcome creates and cancels it, so after each
     * updateWelcome it is non-null exactly while the welcome card is shown.
     */
    private var welcomePulse: AnimatorSet? = null
    /**
     * Bot username, set by startGuestAccess when guest access succeeds.
     */
    var openBotWhenConnected: String? = null
    /**
     * A non-null value makes onConnectClicked show the expiry dialog instead of connecting, and
     * openRenew sends it as EXTRA_RENEW. showKeyReady clears it.
     */
    var expiredOrderId: String? = null   // заказ, который нужно продлить (null = всё ок)
    var expiredWasTrial: Boolean = false // пробный ли истёк (для текста и диалога)
    private lateinit var prefs: SharedPreferences
    /**
     * Connect-button animation started by showKeyReady. hideKeyReady cancels it and resets the
     * scale.
     */
    var pulse: AnimatorSet? = null
    /**
     * The tick currently posted on statusText, kept so that stopConnectingTicker can remove it
     * from the queue.
     */
    private var connectingTicker: Runnable? = null
    /**
     * Most recent update check. checkUpdate refuses to start another one while this is active.
     */
    private var updateJob: Job? = null
    /**
     * Release kept while the user visits the install-permission settings. It is set only from the
     * dialog in startUpdate.
     */
    private var waitingInstallPermission: Updater.Release? = null
    /**
     * Key waiting for the VPN permission dialog. Only startConnection sets it, and the permission
     * result clears it.
     */
    private var pendingConnectLink: String? = null
    /**
     * Last clipboard key offered in the dialog. It is held only in memory, so a new activity
     * instance may offer the same key again.
     */
    private var lastOfferedClip: String? = null
    /**
     * True after «У меня есть ключ». updateWelcome then hides the card even though the newcomer
     * conditions still hold. Both back paths reset it to false.
     */
    private var welcomeDismissed = false
    /**
     * Starts disabled. updateWelcome switches it on only when the welcome card was dismissed, and
     * it then does the same as tapping backToWelcome.
     */
    private val backToWelcomeCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            welcomeDismissed = false
            updateWelcome()
            findViewById<ScrollView>(R.id.mainScroll)?.smoothScrollTo(0, 0)
        }
    }

    /**
     * Registered in a field initializer, because activity result launchers have to be registered
     * before the activity is started.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // Only a grant uses the parked key. If nothing is parked, the grant does nothing.
                pendingConnectLink?.let { doStartVpn(it) }
            } else {
                VpnStatus.reportError("Доступ к VPN не предоставлен")
            }
            // Cleared on both grant and refusal, so a later permission result can never connect
            // with a stale key.
            pendingConnectLink = null
        }

    /**
     * The answer is ignored. Notifier.post checks the permission itself each time before posting.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Prefs must be ready before the stored key is loaded into the field further down.
        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        pulseGrid = findViewById(R.id.pulseGrid)
        statusText = findViewById(R.id.statusText)
        keyInputLayout = findViewById(R.id.keyInputLayout)
        keyInput = findViewById(R.id.keyInput)
        keyInfoText = findViewById(R.id.keyInfoText)
        versionText = findViewById(R.id.versionText)
        findViewById<View>(R.id.openLogButton).setOnClickListener {
            startActivity(Intent(this, LogActivity::class.java))
        }
        findViewById<View>(R.id.checkUpdateButton).setOnClickListener { checkUpdate(manual = true) }
        updateBanner = findViewById(R.id.updateBanner)
        trafficView = findViewById(R.id.trafficView)
        connectButton = findViewById(R.id.connectButton)
        savedKeysScroll = findViewById(R.id.savedKeysScroll)
        savedKeysGroup = findViewById(R.id.savedKeysGroup)
        val pasteButton = findViewById<MaterialButton>(R.id.pasteButton)
        accountText = findViewById(R.id.accountText)
        accountButton = findViewById(R.id.accountButton)
        keyReadyBanner = findViewById(R.id.keyReadyBanner)
        // The account button and the whole account card open the same screen.
        accountButton.setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java))
        }
        accountCard = findViewById(R.id.accountCard)
        accountCard.setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java))
        }
        // Экран приветствия для новичка без учётки и без ключа.
        welcomeCard = findViewById(R.id.welcomeCard)
        findViewById<MaterialButton>(R.id.welcomeAppButton).setOnClickListener {
            // обе кнопки приветствия ведут в аккаунт; «Купить» — с флагом покупки
            startActivity(Intent(this, AccountActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.welcomeBuyButton).setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java)
                .putExtra(EXTRA_BUY, true))
        }
        findViewById<View>(R.id.welcomeLogin).setOnClickListener {
            // вход — тот же экран аккаунта
            startActivity(Intent(this, AccountActivity::class.java))
        }
        backToWelcome = findViewById(R.id.backToWelcome)
        // Same action as the Back callback: the welcome card returns and the page scrolls to the
        // top.
        backToWelcome.setOnClickListener {
            welcomeDismissed = false
            updateWelcome()
            findViewById<ScrollView>(R.id.mainScroll)?.smoothScrollTo(0, 0)
        }
        // Ключ в поле изменился — пересчитываем приветствие и отмечаем активный ключ.
        keyInput.addTextChangedListener(object : TextWatcher {
            // Fires for programmatic setText as well as for typing, so every way of changing the
            // key refreshes the welcome card and the chip marks.
            override fun afterTextChanged(s: Editable?) {
                updateWelcome()
                markActiveKey()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<View>(R.id.welcomeHaveKey).setOnClickListener {
            // «У меня есть ключ»: скрываем приветствие, разблокируем поле
            // и, если в буфере уже лежит ключ, сразу подставляем его.
            welcomeDismissed = true
            updateWelcome()
            // The field is unlocked first, so the user can type straight away if the clipboard
            // holds no key. A key that is found is inserted and the field is locked again.
            unlockKeyField()
            val key = clipboardKey()
            if (key != null) {
                keyInput.setText(key)
                lockKeyField()
            } else {
                Toast.makeText(this, "Скопируйте ключ (vless://…) и нажмите «Вставить из буфера»", Toast.LENGTH_LONG).show()
            }
        }
        versionText.text = "версия ${packageManager.getPackageInfo(packageName, 0).versionName}"

        // setText fires the TextWatcher, so the welcome screen and chips already react to the
        // stored key. A non-empty key starts with the field locked.
        keyInput.setText(prefs.getString(KEY_VLESS, ""))
        if (!keyInput.text.isNullOrBlank()) lockKeyField() else unlockKeyField()

        pasteButton.setOnClickListener { pasteFromClipboard() }
        connectButton.setOnClickListener { onConnectClicked() }

        // Chips are built after the stored key is already in the field, so the markActiveKey call
        // inside can highlight it at once.
        populateSavedKeys()
        // Asked on every creation for as long as notifications are not granted.
        requestNotificationPermissionIfNeeded()
        // Перехват «Назад» включается в updateWelcome, только когда приветствие
        // скрыто вручную, — тогда «Назад» возвращает к нему.
        onBackPressedDispatcher.addCallback(this, backToWelcomeCallback)
        // State collection starts before the first updateWelcome, so the button and status text
        // reflect the current VPN state right away.
        observeState()
        updateWelcome()

        // Ключ пришёл, пока приложение открыто, — показываем это сразу.
        lifecycleScope.launch { Notifier.keyReady.collect(OnCreateKeyCollector(this@MainActivity)) }
        // Extras are handled here at creation. onNewIntent handles them when the activity is
        // already running.
        if (intent?.getBooleanExtra(EXTRA_KEY_READY, false) == true) showKeyReady()
        if (intent?.getBooleanExtra(EXTRA_UPDATE, false) == true) checkUpdate(manual = true)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new extras instead of those from the
        // original launch.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_UPDATE, false)) checkUpdate(manual = true)
        if (intent.getBooleanExtra(EXTRA_KEY_READY, false)) {
            // перечитываем ключ из prefs, даже если поле уже не пустое
            reloadKeyFromPrefs(force = true)
            showKeyReady()
        }
    }

    /** Приветствие для новичка: без учётки, без ключа и ещё не сказал, что
     *  разобрался сам — показываем его, а не рабочий экран */
    private fun updateWelcome() {
        // Returns quietly if called before onCreate has assigned these views.
        if (!::welcomeCard.isInitialized || !::backToWelcome.isInitialized) return
        // нет аккаунта, нет ключа в поле и нет гостевого доступа
        val shouldWelcome = Account.token(this) == null &&
            keyInput.text.isNullOrBlank() && !GuestAccess.active(this)
        // Example: no token, an empty field, no guest access and no dismissal show the welcome
        // card and hide the account card and the back link. After «У меня есть ключ» the card
        // hides, the account card and back link appear, and Back is intercepted.
        val showing = shouldWelcome && !welcomeDismissed
        welcomeCard.visibility = if (showing) View.VISIBLE else View.GONE
        accountCard.visibility = if (showing) View.GONE else View.VISIBLE
        // «Назад к приветствию» — только если его скрыли вручную
        backToWelcome.visibility = if (shouldWelcome && welcomeDismissed) View.VISIBLE else View.GONE
        // Back is intercepted only while the welcome card could be shown but was hidden by hand.
        // Otherwise Back behaves normally.
        backToWelcomeCallback.isEnabled = shouldWelcome && welcomeDismissed
        // The welcome pulse is created once while the card is visible and cancelled as soon as it
        // hides.
        if (showing && welcomePulse == null) {
            // A peak of 1.04 means the button grows by 4%.
            welcomePulse = pulseOf(findViewById(R.id.welcomeAppButton), 1.04f)
        } else if (!showing) {
            welcomePulse?.cancel()
            welcomePulse = null
        }
    }

    /** Бесконечная «дышащая» подсветка: лёгкое увеличение и обратно. */
    fun pulseOf(target: View, peak: Float): AnimatorSet =
        AnimatorSet().apply {
            // Both axes use the same range and the same endless reversing repeat, so the view
            // scales evenly.
            playTogether(
                ObjectAnimator.ofFloat(target, View.SCALE_X, 1f, peak)
                    .apply { repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE },
                ObjectAnimator.ofFloat(target, View.SCALE_Y, 1f, peak)
                    .apply { repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE },
            )
            // Applies to each half of the cycle: 700 ms to grow to the peak and 700 ms back,
            // repeating without end.
            duration = 700
            // Returned already running. The repeat never ends by itself, so the caller keeps the
            // reference and must cancel it.
            start()
        }

    /** Получает временный канал и сразу же его включает. По сути тот же
     *  vless-ключ, только выписан автоматом: дальше обычный путь подключения. */
    private fun startGuestAccess(button: MaterialButton) {
        val label = button.text
        button.isEnabled = false
        button.text = "Подождите…"
        // Runs in lifecycleScope, so the request is cancelled if the activity is destroyed. Only
        // ApiException is caught below.
        lifecycleScope.launch {
            try {
                val access = AppApi.guest(Account.deviceId(this@MainActivity))
                val link = access.getString("link")
                // Link and expiry are stored first, so GuestAccess.active is already true when the
                // welcome card and the banner are recalculated.
                GuestAccess.save(this@MainActivity, link, access.getLong("expiry"))
                // бот, который откроется после подключения; если сервер его
                // не прислал — бот по умолчанию
                val botUsername = access.optString("bot_username")
                // A blank bot name, or the literal text "null", falls back to the default bot.
                // This value is consumed once in observeState on the first CONNECTED.
                openBotWhenConnected =
                    botUsername.ifBlank { null }?.takeIf { it != "null" } ?: "example_vpn_bot"
                updateWelcome()
                showGuestBanner()
                // Goes through the same permission path as a user's own key.
                startConnection(link)
            } catch (e: ApiException) {
                // guest_limit marks the device as having used guest access. Any other ApiException
                // only shows its message.
                if (e.code == "guest_limit") {
                    // помечаем устройство, чтобы не предлагать гостевой доступ снова
                    GuestAccess.markUsed(this@MainActivity)
                    // Offers the account screen as the way to get a key instead.
                    MaterialAlertDialogBuilder(this@MainActivity)
                        .setTitle("Временный доступ уже использован")
                        .setMessage(e.message)
                        .setPositiveButton("Получить ключ здесь") { _, _ ->
                            startActivity(Intent(this@MainActivity, AccountActivity::class.java))
                        }
                        .setNegativeButton("Закрыть", null)
                        .show()
                } else {
                    Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_LONG).show()
                }
            }
            // The button is restored after both success and ApiException, using the label captured
            // before it said «Подождите…».
            button.isEnabled = true
            button.text = label
            updateWelcome()
        }
    }

    /** Пометка, что доступ временный — показываем, пока гостевой канал действует. */
    private fun showGuestBanner() {
        if (!GuestAccess.active(this)) return
        // Formatted in the device time zone as hours and minutes only. For example, expiry at
        // 18:45 shows «до 18:45».
        val until = SimpleDateFormat("HH:mm", Locale("ru")).format(Date(GuestAccess.expiry(this)))
        // The "guest" tag lets onResume find this banner and remove it once guest access is no
        // longer active.
        keyReadyBanner.tag = "guest"
        keyReadyBanner.text = "🕒 Временный доступ до $until\n" +
            "Оформите ключ в Telegram-боте, скопируйте его и вернитесь сюда — " +
            "мы вставим его сами.\n" +
            "👉 Нажмите, чтобы открыть бота"
        keyReadyBanner.setBackgroundResource(R.drawable.bg_plan_selected)
        keyReadyBanner.visibility = View.VISIBLE
        // тап открывает бота
        keyReadyBanner.setOnClickListener { openBot("example_vpn_bot") }
    }

    /** Открывает Telegram-бота по @username — в приложении Telegram, если оно
     *  установлено, иначе по ссылке t.me. Если не открылось ничем — говорим об этом. */
    fun openBot(username: String) {
        // The tg: scheme is tried first. If no app can handle it, startActivity throws
        // ActivityNotFoundException, which the generic catch takes.
        val tgIntent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$username"))
        try {
            startActivity(tgIntent)
            return
        } catch (_: Exception) {
            // Telegram не установлен — остаётся обычная ссылка
        }
        try {
            // The web link is the fallback. The user sees the toast only when even this link
            // cannot be opened.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/$username")))
        } catch (_: Exception) {
            Toast.makeText(this, "Не найден Telegram. Установите его и откройте @$username", Toast.LENGTH_LONG).show()
        }
    }

    /** Если в буфере обмена есть vless-ключ, возвращает голую ссылку от
     *  vless:// до ближайшего пробела. */
    private fun clipboardKey(): String? {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first item of the primary clip is looked at. No clip, or a clip with no items,
        // gives null.
        val clip = clipboard.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        // coerceToText yields text even for non-text items, and the result is trimmed of
        // surrounding whitespace.
        val text = clip.getItemAt(0).coerceToText(this).toString().trim()
        val start = text.indexOf("vless://")
        if (start < 0) return null
        return text.substring(start).split(Regex("\\s")).first()
    }

    /** Вернулся в приложение — см. [clipboardKey]. Сами ключ из буфера не
     *  берём, а спрашиваем пользователя. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only gaining focus matters. On Android 10 and later only the app with input focus can
        // read the clipboard, and that holds at this point.
        if (!hasFocus) return
        val key = clipboardKey() ?: return
        // в поле уже ровно этот ключ
        if (key == (keyInput.text?.toString()?.trim() ?: "")) return
        // это гостевой ключ
        if (key == GuestAccess.link(this)) return
        // этот ключ уже предлагали
        if (key == lastOfferedClip) return
        // ключ уже есть в списке сохранённых
        if (SavedKeys.list(this).any { it.link == key }) return
        // не разбирается как ключ — молча игнорируем
        try {
            // Any exception from the parser counts as not a key.
            VlessLink.parse(key)
        } catch (_: Exception) {
            return
        }
        // The key is remembered only after it parses, so the same valid clip is offered once per
        // activity instance. A clip that fails to parse is checked again on every focus gain.
        lastOfferedClip = key
        // Declining only closes the dialog. The key stays in lastOfferedClip, so it is not offered
        // again.
        MaterialAlertDialogBuilder(this)
            .setTitle("🔑 Нашли ключ в буфере обмена")
            .setMessage("Вставить его и подключиться?")
            .setPositiveButton("Вставить и подключиться") { _, _ -> useClipboardKey(key) }
            .setNegativeButton("Нет", null)
            .show()
    }

    /** Продолжение [onWindowFocusChanged] после согласия пользователя:
     *  тихой подстановки из буфера не бывает. */
    private fun useClipboardKey(raw: String) {
        // Parsed again here to get the remark, host and port for the info line and for the saved
        // label.
        val link = VlessLink.parse(raw)  // уже проверено на валидность выше
        // setText fires the TextWatcher before prefs are written, so the chip mark is refreshed
        // against the new text at once.
        keyInput.setText(raw)
        prefs.edit().putString(KEY_VLESS, raw).apply()
        keyInfoText.text = "${link.remark} — ${link.host}:${link.port}"
        // The remark becomes the chip label. The chip row is rebuilt right after, so the new key
        // appears and is marked.
        SavedKeys.save(this, link.remark, raw)
        populateSavedKeys()
        lockKeyField()
        // A user's own key replaces guest access, so the guest link is cleared before connecting.
        GuestAccess.clear(this)
        // Removes whatever banner was showing, the guest one included, and stops the
        // connect-button pulse.
        hideKeyReady()
        updateWelcome()
        if (VpnStatus.state.value == ConnectionState.CONNECTED) {
            // старый туннель завершаем, потом поднимаем новый
            startService(Intent(this, BisonVpnService::class.java).setAction(BisonVpnService.ACTION_DISCONNECT))
            // Waits 1.5 s after sending DISCONNECT before connecting with the new key, so the old
            // tunnel can shut down first.
            lifecycleScope.launch { delay(1500); startConnection(raw) }
        } else {
            startConnection(raw)
        }
    }

    /** Ключ готов: убираем уведомление, показываем баннер и включаем
     *  «дышащую» подсветку кнопки «Подключиться». */
    fun showKeyReady() {
        Notifier.cancelKeyReady(this)
        // The notification is always cancelled. The banner and pulse are skipped while already
        // connected.
        if (VpnStatus.state.value == ConnectionState.CONNECTED) return
        // A ready key clears the expired state, so the expiry dialog no longer blocks the next
        // connect tap.
        expiredOrderId = null
        keyReadyBanner.text = getString(R.string.key_ready_banner)
        keyReadyBanner.setBackgroundResource(R.drawable.bg_plan_selected)
        // Clears any click action left by a guest or expired banner, since this banner is not
        // tappable.
        keyReadyBanner.setOnClickListener(null)
        // The "ready" tag keeps showExpired(false) from hiding this banner.
        keyReadyBanner.tag = "ready"
        keyReadyBanner.visibility = View.VISIBLE
        // Only one pulse animator exists at a time. hideKeyReady resets it to null.
        if (pulse == null) {
            // A peak of 1.06 makes the connect button grow by 6%, taking 650 ms each way.
            pulse = AnimatorSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(connectButton, View.SCALE_X, 1f, 1.06f)
                        .apply { repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE },
                    ObjectAnimator.ofFloat(connectButton, View.SCALE_Y, 1f, 1.06f)
                        .apply { repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE },
                )
                duration = 650
                start()
            }
        }
    }

    /** Срок ключа вышел — показываем баннер с предложением продлить;
     *  [on] = false убирает его, если это не баннер «ключ готов». */
    fun showExpired(on: Boolean) {
        if (on) {
            // hideKeyReady runs first, so the tag is cleared and the pulse stopped before the
            // banner is reused for the expiry text.
            hideKeyReady()
            keyReadyBanner.text = if (expiredWasTrial)
                "⛔ Пробный период закончился.\nВыберите тариф, чтобы продолжить пользоваться VPN."
            else
                "⛔ Подписка закончилась.\nПродлите её — ключ останется тем же."
            keyReadyBanner.setBackgroundResource(R.drawable.bg_expired)
            keyReadyBanner.visibility = View.VISIBLE
            // Tapping the banner opens the renew screen with the stored order id.
            keyReadyBanner.setOnClickListener { openRenew() }
            // For signed-in users, the member refreshAccount first sets this button back to its
            // normal text, and the server data can then set it again through this method.
            accountButton.text = "Продлить"
        } else {
            // «ключ готов» не трогаем
            if (keyReadyBanner.tag != "ready") {
                keyReadyBanner.visibility = View.GONE
                keyReadyBanner.setOnClickListener(null)
            }
        }
    }

    private fun openRenew() {
        // Sends expiredOrderId as the EXTRA_RENEW string extra.
        startActivity(
            Intent(this, AccountActivity::class.java)
                .putExtra(EXTRA_RENEW, expiredOrderId)
        )
    }

    /** Тап по «Подключиться» при истёкшем сроке — объясняем, что произошло,
     *  и предлагаем выбрать тариф. */
    private fun showExpiredDialog() {
        // expiredWasTrial is set together with expiredOrderId and picks the trial or the paid
        // wording for both the title and the text.
        val title = if (expiredWasTrial) "Пробный период закончился" else "Подписка закончилась"
        val message = if (expiredWasTrial)
            "Спасибо, что попробовали RaltaVik! Чтобы продолжить пользоваться VPN, " +
                "выберите тариф. Ключ останется тем же — после оплаты он заработает сам."
        else
            "Чтобы VPN снова заработал, продлите подписку. Ключ останется тем же — " +
                "после оплаты он заработает сам."
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Выбрать тариф") { _, _ -> openRenew() }
            .setNegativeButton("Позже", null)
            .show()
    }

    /** Прячет баннер и останавливает подсветку кнопки «Подключиться». */
    fun hideKeyReady() {
        // With the tag cleared, a later showExpired(false) is free to hide the banner.
        keyReadyBanner.tag = null
        keyReadyBanner.visibility = View.GONE
        pulse?.cancel()
        pulse = null
        // Cancelling leaves the scale wherever the animation stopped, so the button is reset to
        // normal size.
        connectButton.scaleX = 1f
        connectButton.scaleY = 1f
    }

    override fun onResume() {
        super.onResume()
        // ключ мог появиться в prefs, пока приложение было в фоне
        reloadKeyFromPrefs()
        updateWelcome()
        // While guest access is active, its banner is redrawn with the current end time. After it
        // ends, only a banner tagged "guest" is removed, so ready and expired banners stay.
        if (GuestAccess.active(this)) {
            showGuestBanner()
        } else if (keyReadyBanner.tag == "guest") {
            hideKeyReady()
        }
        // Runs after the key reload, so the promo wording sees the current field.
        refreshAccount()
        // Registers the background message check if it is not registered yet.
        Notifier.schedule(this)
        // вернулись из экрана разрешения — если установка теперь разрешена,
        // продолжаем обновление
        val pending = waitingInstallPermission
        // waitingInstallPermission is consumed once. The update resumes only if installing is now
        // allowed; otherwise the user has to start it again.
        if (pending != null) {
            waitingInstallPermission = null
            if (Updater.canInstall(this)) startUpdate(pending)
        }
        // тихая проверка обновления при каждом входе в приложение
        checkUpdate(manual = false)
        // пока приложение на переднем плане — проверка раз в 20 секунд;
        // отменяется в onPause
        foregroundChecks?.cancel()
        foregroundChecks = lifecycleScope.launch {
            // Notifier.live loops by itself until it is cancelled, finds no token or gets
            // unauthorized. The outer loop restarts it 20 seconds after it returns, for example
            // once the user signs in.
            while (true) {
                // Each pass force-reloads the key from prefs, even over a field that already has
                // text.
                Notifier.live(this@MainActivity) {
                    reloadKeyFromPrefs(force = true)
                    OnResumeRefreshAction(this@MainActivity)()
                }
                delay(20_000)
            }
        }
    }

    // проверка на переднем плане, раз в 20 секунд
    private var foregroundChecks: Job? = null

    override fun onPause() {
        super.onPause()
        // lifecycleScope alone would keep the poll running until destroy, so it is stopped here.
        foregroundChecks?.cancel()
    }

    /** Перечитывает текущий ключ prefs → поле.
     *
     *  [force] — заменить поле, даже если пользователь может его сейчас
     *  редактировать и в нём что-то уже лежит. */
    fun reloadKeyFromPrefs(force: Boolean = false) {
        // Skips only when not forced, the field is unlocked (focusable, so the user may be typing)
        // and it is not empty. A locked field is always refreshed. setText fires the TextWatcher,
        // which recalculates the welcome screen and the active chip.
        if (!force && keyInput.isFocusable && !keyInput.text.isNullOrBlank()) return
        val saved = prefs.getString(KEY_VLESS, "") ?: ""
        // If nothing changed, setText is not called, so the watcher and the chip rebuild are
        // skipped.
        if (saved != keyInput.text?.toString()) {
            keyInput.setText(saved)
            // Chips are rebuilt from SavedKeys together with the new key.
            populateSavedKeys()
            // A blank value empties the field but leaves its lock state as it was.
            if (saved.isNotBlank()) lockKeyField()
        }
    }

    /** Показываем сразу сохранённое (если есть), и параллельно подтягиваем
     *  актуальные данные с сервера. Незалогиненный видит промо с предложением
     *  завести аккаунт; если ключ уже есть — короткий вариант промо. */
    fun refreshAccount() {
        val token = Account.token(this)
        if (token == null) {
            val hasKey = !keyInput.text.isNullOrBlank()
            // Example: a signed-out user with a key in the field gets the short promo at 13sp and
            // the «more» button. With an empty field they get the full promo at 14sp and the «new
            // account» button.
            accountText.text = getString(if (hasKey) R.string.account_promo_short else R.string.account_promo)
            accountText.textSize = if (hasKey) 13f else 14f
            accountButton.text = getString(if (hasKey) R.string.btn_account_more else R.string.btn_account_new)
            return
        }
        accountText.textSize = 14f
        // The signed-in label is reset on every call. The coroutine below may then switch it to
        // «Продлить» through showExpired.
        accountButton.text = getString(R.string.btn_account)
        // уже показали что-то осмысленное — не заменяем на «загружаем»
        val alreadyShowing = !accountText.text.isNullOrBlank() && accountText.text != getString(R.string.account_promo)
        if (!alreadyShowing) {
            accountText.text = (Account.name(this) ?: "Мой кабинет") + " · 📡 загружаем…"
        }
        // Calls the top-level refreshAccount, chosen over this member by its two arguments. It
        // replaces the account text when the request ends.
        lifecycleScope.launch { refreshAccount(token, this@MainActivity) }
    }

    private fun observeState() {
        // All collectors run in lifecycleScope, so they keep updating the views while the activity
        // is paused and stop only when it is destroyed.
        lifecycleScope.launch {
            // One collector instance receives every state, so anything it keeps carries over from
            // one emission to the next.
            val collector = ObserveStateConnectionCollector(this@MainActivity)
            VpnStatus.state.collect { state ->
                collector.emit(state)
                // The field is disabled while connecting or connected, so the key cannot
                // change under a live tunnel.
                keyInput.isEnabled = state == ConnectionState.DISCONNECTED
                // Runs after every state change, because guest access and the key field may have
                // changed along with it.
                updateWelcome()
            }
        }
        lifecycleScope.launch { VpnStatus.error.collect {
            // Null or blank errors are ignored, so clearing the error shows no empty toast.
            if (!it.isNullOrBlank()) Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show()
        } }
        lifecycleScope.launch { VpnStatus.traffic.collect(ObserveStateTrafficCollector(this@MainActivity)) }
        lifecycleScope.launch { VpnStatus.keyInfo.collect(ObserveStateKeyInfoCollector(this@MainActivity)) }
    }

    fun startConnectingTicker() {
        // Stopping first keeps at most one tick chain on statusText.
        stopConnectingTicker()
        val messages = listOf(
            "🛰 Связь с сервером…",
            "🔐 Шифруем канал…",
            "⚡ Почти готово…",
        )
        // The first message is shown immediately; the tick cycles through them while connecting.
        statusText.text = messages[0]
        // A fresh IntRef starts at 0, matching the message just shown. The ticks then show 1, 2, 0
        // and so on, every 900 ms.
        val tick = ConnectingTick(Ref.IntRef(), messages, this)
        connectingTicker = tick
        statusText.postDelayed(tick, 900)
    }

    fun stopConnectingTicker() {
        // Removing the pending callback stops the chain; the tick also stops by itself once the
        // state is no longer CONNECTING.
        connectingTicker?.let { statusText.removeCallbacks(it) }
        connectingTicker = null
    }

    /** Проверяет наличие новой версии. При manual=false молча показывает
     *  баннер, при manual=true ещё и сразу предлагает обновиться либо
     *  отвечает «обновлений нет». */
    private fun checkUpdate(manual: Boolean) {
        // A manual request that arrives while the silent check is still running returns here and
        // shows no toast.
        if (updateJob?.isActive == true) return  // уже идёт — не плодим параллельные запросы
        // Delegates to the top-level checkUpdate, chosen over this method by its two parameters.
        updateJob = lifecycleScope.launch { checkUpdate(this@MainActivity, manual) }
    }

    /** Диалог с описанием обновления вместо молчаливого скачивания. */
    fun offerUpdate(release: Updater.Release) {
        // Bytes are converted to MB with one decimal: 15_728_640 bytes gives " (15.0 МБ)". A size
        // of 0 or less omits the part entirely. The format uses the default locale, so the decimal
        // separator follows the device.
        val size = if (release.size > 0) String.format(" (%.1f МБ)", release.size / (1024.0 * 1024.0)) else ""
        // Release notes come first, trimmed, when they are not blank. The size and the note about
        // keeping keys always follow.
        val message = buildString {
            if (release.notes.isNotBlank()) append(release.notes.trim()).append("\n\n")
            append("Обновление скачается прямо в приложении$size — искать файл не нужно. ")
            append("Ключи и настройки сохранятся.")
            // обновление прерывает соединение — предупреждаем об этом сразу
            if (VpnStatus.state.value == ConnectionState.CONNECTED) {
                append("\n\nVPN отключится на несколько секунд во время установки.")
            }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("⬆️ Новая версия ${release.name}")
            .setMessage(message)
            .setPositiveButton("Обновить") { _, _ -> startUpdate(release) }
            .setNegativeButton("Позже", null)
            .show()
    }

    private fun startUpdate(release: Updater.Release) {
        // Without install permission the download does not start. The user is sent to settings,
        // and onResume picks the release up again.
        if (!Updater.canInstall(this)) {
            // без разрешения на установку приложений — сначала отправляем в настройки
            MaterialAlertDialogBuilder(this)
                .setTitle("Нужно одно разрешение")
                .setMessage(
                    "Чтобы RaltaVik мог обновляться сам, разрешите ему установку приложений. " +
                        "Откроются настройки — включите переключатель и вернитесь назад. " +
                        "Это нужно сделать только один раз."
                )
                .setPositiveButton("Открыть настройки") { _, _ ->
                    waitingInstallPermission = release
                    try {
                        // If no settings screen can be opened, only a toast appears, and the
                        // release stays stored.
                        startActivity(Updater.installPermissionIntent(this))
                    } catch (_: Exception) {
                        Toast.makeText(this, "Не удалось открыть настройки", Toast.LENGTH_LONG).show()
                    }
                }
                .setNegativeButton("Отмена", null)
                .show()
            return
        }

        // Диалог со своим лоадером, текстом статуса и полосой прогресса.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad / 2)
        }
        val loader = LoadingView(this)
        content.addView(loader, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.CENTER_HORIZONTAL })
        val percentText = TextView(this).apply {
            text = "📥 Скачиваем…"
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(getColor(R.color.text_primary))
            setPadding(0, pad / 2, 0, pad / 2)
        }
        content.addView(percentText)
        // A max of 100 matches the whole-percent values that ApkDownloadProgress sends.
        val progress = LinearProgressIndicator(this).apply {
            max = 100
            setIndicatorColor(getColor(R.color.accent))
            trackCornerRadius = pad / 4
        }
        content.addView(progress)

        // «Отмена» отменяет загрузку; по её окончании диалог закрывается из корутины.
        var job: Job? = null
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Обновление до ${release.name}")
            .setView(content)
            .setCancelable(false)  // во время скачивания случайно не закроешь мимо кнопки
            .setNegativeButton("Отмена") { _, _ -> job?.cancel() }
            .show()

        // Only ApiException and IOException are caught. A cancellation from the Cancel button ends
        // the coroutine, and that button has already closed the dialog.
        job = lifecycleScope.launch {
            try {
                // ApkDownloadProgress switches to the UI thread on its own before it touches the
                // bar and the label.
                val apk = Updater.download(this@MainActivity, release, ApkDownloadProgress(this@MainActivity, progress, percentText))
                percentText.text = "📦 Устанавливаем…"
                // Installing runs on the IO dispatcher, keeping the main thread free while the APK
                // is handed over.
                withContext(Dispatchers.IO) { installUpdate(this@MainActivity, apk) }
                // The dialog stays up for 1.5 s so the system install confirmation can appear on
                // top before it closes.
                delay(1500)  // секунда-полторы, чтобы системный экран подтверждения успел визуально всплыть поверх
                dialog.dismiss()
            } catch (e: ApiException) {
                dialog.dismiss()
                Toast.makeText(this@MainActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: IOException) {
                dialog.dismiss()
                Toast.makeText(this@MainActivity, "Не удалось установить обновление: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Tints the compound drawables of statusText, such as its status dot, with the given color
     * resource.
     */
    fun setStatusDot(colorRes: Int) {
        TextViewCompat.setCompoundDrawableTintList(
            statusText,
            ColorStateList.valueOf(getColor(colorRes)),
        )
    }

    /**
     * When connected, uses the disconnect background with primary text color. Otherwise it uses
     * the connect background with on-accent text.
     */
    fun styleConnectButton(connected: Boolean) {
        connectButton.setBackgroundResource(
            if (connected) R.drawable.btn_disconnect_bg else R.drawable.btn_connect_bg
        )
        connectButton.setTextColor(
            getColor(if (connected) R.color.text_primary else R.color.on_accent)
        )
    }

    private fun pasteFromClipboard() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        if (clip != null && clip.itemCount > 0) {
            // Unlike clipboardKey, the whole clip is inserted untrimmed, and the field locks only
            // if the text is not blank.
            val text = clip.getItemAt(0).coerceToText(this).toString()
            keyInput.setText(text)
            if (text.isNotBlank()) {
                lockKeyField()
            }
        } else {
            Toast.makeText(this, "Буфер обмена пуст", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onConnectClicked() {
        // An expired subscription blocks only connecting; disconnecting still works. This check
        // must stay ahead of hideKeyReady so the expired banner survives the tap.
        if (VpnStatus.state.value != ConnectionState.CONNECTED && expiredOrderId != null) {
            showExpiredDialog()
            return
        }
        // Runs for both connecting and disconnecting, so any tap that gets this far ends the ready
        // banner and the pulse.
        hideKeyReady()
        if (VpnStatus.state.value == ConnectionState.CONNECTED) {
            // Disconnecting is only a request to the service. The screen follows once VpnStatus
            // reports the new state.
            startService(Intent(this, BisonVpnService::class.java).setAction(BisonVpnService.ACTION_DISCONNECT))
            return
        }
        // The text is trimmed, so a field holding only whitespace counts as empty.
        val raw = keyInput.text?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) {
            Toast.makeText(this, R.string.no_key_error, Toast.LENGTH_SHORT).show()
            return
        }
        val parsed = try {
            VlessLink.parse(raw)
        } catch (e: Exception) {
            Toast.makeText(this, R.string.invalid_key_error, Toast.LENGTH_SHORT).show()
            return
        }
        // The key is stored and added to the saved list only after it parses, so an invalid key
        // never reaches prefs.
        prefs.edit().putString(KEY_VLESS, raw).apply()
        keyInfoText.text = "${parsed.remark} — ${parsed.host}:${parsed.port}"
        SavedKeys.save(this, parsed.remark, raw)
        populateSavedKeys()
        lockKeyField()
        startConnection(raw)
    }

    private fun startConnection(raw: String) {
        // prepare returns null once VPN permission is already granted. Otherwise the link is
        // parked until vpnPermissionLauncher reports the result.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            pendingConnectLink = raw
            vpnPermissionLauncher.launch(prepareIntent)
        } else {
            doStartVpn(raw)
        }
    }

    private fun doStartVpn(raw: String) {
        // The raw link travels as EXTRA_VLESS_LINK together with the CONNECT action.
        val intent = Intent(this, BisonVpnService::class.java)
            .setAction(BisonVpnService.ACTION_CONNECT)
            .putExtra(BisonVpnService.EXTRA_VLESS_LINK, raw)
        // Started as a foreground service, so on Android 8+ the service has to promote itself to
        // the foreground shortly after it starts.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun populateSavedKeys() {
        val keys = SavedKeys.list(this)
        // All chips are rebuilt from the saved list on every call. Removing a key calls this again
        // to redraw.
        savedKeysGroup.removeAllViews()
        // The scroll row is hidden entirely when nothing is saved.
        savedKeysScroll.visibility = if (keys.isEmpty()) View.GONE else View.VISIBLE
        keys.forEach { saved ->
            val chip = Chip(this).apply {
                // The chip's tag holds its SavedKey, which markActiveKey reads back.
                tag = saved
                text = saved.label
                // Chips are not checkable. markActiveKey shows the active one through styling
                // instead.
                isCheckable = false
                isCloseIconVisible = true
                layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                // Tapping only fills and locks the field; connecting still needs the connect
                // button. The TextWatcher then marks the chip.
                setOnClickListener {
                    keyInput.setText(saved.link)
                    lockKeyField()
                }
                // Removing deletes the key by its link and rebuilds the row. The field keeps its
                // text even if it held the removed key.
                setOnCloseIconClickListener {
                    SavedKeys.remove(this@MainActivity, saved.link)
                    populateSavedKeys()
                }
            }
            savedKeysGroup.addView(chip)
        }
        // New chips start unstyled, so the key in the field is marked here.
        markActiveKey()
    }

    /** Выделяет в списке сохранённых ключей тот, что сейчас стоит в поле ввода. */
    private fun markActiveKey() {
        if (!::savedKeysGroup.isInitialized) return
        val current = keyInput.text?.toString()?.trim().orEmpty()
        val density = resources.displayMetrics.density
        for (i in 0 until savedKeysGroup.childCount) {
            // Children that are not chips, and chips without a SavedKey tag, are skipped.
            val chip = savedKeysGroup.getChildAt(i) as? Chip ?: continue
            val saved = chip.tag as? SavedKey ?: continue
            // Compared against the trimmed field text, so surrounding spaces do not hide the
            // match.
            val isActive = saved.link == current
            chip.text = (if (isActive) "✓ " else "") + saved.label
            // The active chip gets a 2 dp stroke, scaled by density. All others have none.
            chip.chipStrokeWidth = if (isActive) 2f * density else 0f
            // Every chip gets the accent stroke color. A width of 0 keeps the stroke invisible on
            // inactive chips.
            chip.setChipStrokeColor(ColorStateList.valueOf(getColor(R.color.accent)))
            // Two fixed ARGB colors: one for the active chip, one for all the others.
            chip.setChipBackgroundColor(
                ColorStateList.valueOf(
                    if (isActive) 0xFF123524.toInt() else 0xFF26302A.toInt()
                )
            )
            chip.setTextColor(getColor(if (isActive) R.color.accent else R.color.text_secondary))
            chip.typeface = if (isActive) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    private fun lockKeyField() {
        // A non-focusable field is how reloadKeyFromPrefs tells that the user is not editing. Only
        // the end icon unlocks it. The mode changes first: in clear-text mode the focus loss
        // (already on isFocusable = false) would fade the icon out and hide the pencil. A fade
        // that clear-text mode already made (a key set while the field had no focus) is undone.
        keyInputLayout.endIconMode = TextInputLayout.END_ICON_CUSTOM
        keyInputLayout.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).alpha = 1f
        keyInput.isFocusable = false
        keyInput.isFocusableInTouchMode = false
        keyInput.isCursorVisible = false
        keyInput.clearFocus()
        // While the field is locked, the edit icon and its description replace the clear icon.
        keyInputLayout.setEndIconDrawable(android.R.drawable.ic_menu_edit)
        keyInputLayout.endIconContentDescription = "Изменить ключ"
        keyInputLayout.setEndIconOnClickListener { unlockKeyField() }
    }

    private fun unlockKeyField() {
        keyInput.isFocusable = true
        keyInput.isFocusableInTouchMode = true
        keyInput.isCursorVisible = true
        // The clear icon replaces the edit icon while the field is editable. Setting the same mode
        // again would drop the clear icon's text watcher.
        if (keyInputLayout.endIconMode != TextInputLayout.END_ICON_CLEAR_TEXT) {
            keyInputLayout.endIconMode = TextInputLayout.END_ICON_CLEAR_TEXT
        }
        // Focus is requested last, once the field is able to take it.
        keyInput.requestFocus()
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, and the launcher
        // ignores the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
