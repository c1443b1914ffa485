package com.raltavik.vpn

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.Build
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceIn

/**
 * Декоративный фон экрана VPN в виде неоновой перспективной сетки:
 *
 *  - сетка уходит вдаль к виртуальному ГОРИЗОНТУ примерно на 80 % высоты;
 *  - «летящие» волны: полосы света выплывают из-за горизонта и идут вниз,
 *    к зрителю; их интенсивность зависит от трафика (`setTraffic`) — чем
 *    активнее сеть, тем ярче и быстрее волна;
 *  - по экрану мерцают мелкие «искры»;
 *  - дышащее неоновое свечение у горизонта.
 *
 * Всё нарисовано через Canvas. Анимация бесконечная и детерминированная по
 * времени (SystemClock.uptimeMillis), поэтому не «скачет».
 * Уважает системную настройку «убрать анимации».
 */
class PulseGridView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    constructor(context: Context) : this(context, null)

    // ── Живой уровень активности: 0 (тихо) … 1 (пик), тянется к target ──────
    private var targetLevel = 0f
    private var level = 0f
    private var connected = false

    private val startTime = SystemClock.uptimeMillis()
    private var lastFrame = 0L

    // Сквозная «фаза» волн, растёт быстрее при живом трафике.
    private var phase = 0.0

    // Кэшированные градиенты (пересоздаём только при смене размера).
    private val bgPaint = Paint()
    private val glowPaint = Paint()
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = ACCENT }
    private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val horizonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = ACCENT_SOFT }
    private val sparkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ACCENT }

    private val density = resources.displayMetrics.density

    /**
     * Искра в фиксированной точке экрана. Каждая получает свой период мерцания,
     * стартовую фазу, координаты и базовый размер; яркость — квадрат синуса,
     * так что между вспышками искра гаснет.
     */
    private class Spark(
        val x: Float, val y: Float,      // 0..1 от ширины/высоты
        val period: Float,               // период мерцания, с
        val shift: Float,                // стартовая фаза, 0..1
        val size: Float                  // базовый радиус, dp
    )

    // Фиксированное зерно — искры всегда на одних и тех же местах;
    // 55 % из них попадают в нижнюю часть экрана.
    private val sparks: List<Spark> = run {
        val random = Random(7)
        List(46) {
            // With probability 0.55 the spark goes to 0.55..1.0 of the height, otherwise to
            // 0..0.8.
            val y = if (random.nextFloat() < 0.55f) random.nextFloat() * 0.45f + 0.55f
                    else random.nextFloat() * 0.8f
            Spark(
                random.nextFloat(),
                y.coerceIn(0.02f, 0.99f),
                random.nextFloat() * 4f + 2.5f,
                random.nextFloat(),
                random.nextFloat() * 1.6f + 0.8f
            )
        }
    }

    private companion object {
        private const val WAVE_WIDTH = 0.07f      // ширина полосы, в долях глубины
        // Расстояние между соседними волнами по глубине.
        private const val WAVE_GAP = 0.42f
        private const val ACCENT = 0xFF6FCF9B.toInt()
        private const val ACCENT_SOFT = 0xFFB5D98A.toInt()
        private const val WAVE_CORE = 0xFFC8FFE0.toInt() // почти белый центр волны

        // Виртуальный горизонт — доля высоты вьюхи.
        private const val HORIZON = 0.80f
    }

    /** Состояние подключения: без него волны тихие, а уровень сбрасывается. */
    fun setConnected(value: Boolean) {
        // Repeating the same state does not trigger a redraw.
        if (connected == value) return
        connected = value
        // Only the target drops to 0. The level then falls at the slow rate (0.8), so the waves
        // fade out rather than vanish.
        if (!value) targetLevel = 0f
        invalidate()
    }

    /** Скорость сети в байтах/сек → уровень активности 0..1 (логарифмически). */
    fun setTraffic(bytesPerSec: Long) {
        val kb = bytesPerSec / 1024.0
        // Logarithmic scale: 10 240 KB/s maps to 1 and anything above is clamped. 100 KB/s gives
        // ln 101 / ln 10241 ≈ 0.50. Up to 1 KB/s counts as silence.
        targetLevel = if (kb <= 1) 0f
        else (ln(1 + kb) / ln(1 + 10_240.0)).toFloat().coerceIn(0f, 1f)
    }

    /**
     * The stops at HORIZON and HORIZON + 0.001 produce a hard colour edge on the horizon line.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Фон: вертикально от тёмного неба к «земле» с резкой границей на горизонте.
        bgPaint.shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            intArrayOf(0xFF020604.toInt(), 0xFF0A2014.toInt(), 0xFF020604.toInt(), 0xFF03100A.toInt()),
            floatArrayOf(0f, HORIZON, HORIZON + 0.001f, 1f),
            Shader.TileMode.CLAMP
        )
        // Full-alpha gradient; its overall transparency is set in onDraw every frame.
        glowPaint.shader = RadialGradient(
            w / 2f, h * HORIZON, w * 0.9f,
            ACCENT, 0x006FCF9B, Shader.TileMode.CLAMP
        )
        linePaint.strokeWidth = 1f * density
        horizonPaint.strokeWidth = 2f * density
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val horizon = h * HORIZON
        val centerX = w / 2f
        val animate = animationsEnabled()
        val now = SystemClock.uptimeMillis()
        // With animations off, rawTime and dt stay 0. Breath is then 0, the phase freezes, and no
        // further frame is requested.
        val rawTime = if (animate) (now - startTime) / 1000.0 else 0.0
        // dt is 0 on the first frame and when animations are off. The 0.1 s cap keeps level and
        // phase from jumping after a long pause between frames.
        val dt = if (lastFrame == 0L || !animate) 0.0
                 else ((now - lastFrame) / 1000.0).coerceAtMost(0.1)
        lastFrame = now

        // Подтягиваем уровень к цели: вверх быстро (пачка трафика — сразу в волну),
        // вниз медленно (волна «доезжает» и тает, без обрыва).
        val speed = if (targetLevel > level) 2.5 else 0.8
        // Exponential smoothing that does not depend on frame rate. For example, with dt = 0.1 s
        // while rising (speed 2.5), 1 − e^−0.25 ≈ 22 % of the gap to targetLevel is closed in that
        // frame.
        level += ((targetLevel - level) * (1 - exp(-speed * dt))).toFloat()

        val activity = if (connected) 0.35f + 0.65f * level else 0.18f
        // Чем сильнее трафик — тем быстрее идут волны.
        val waveSpeed = if (connected) 0.3 + 1.3 * level else 0.12
        phase += dt * waveSpeed

        // Медленное «дыхание» — свечение, сетка и горизонт раскачиваются вместе.
        val breath = (0.5 - 0.5 * cos(rawTime * 2.0 * PI / if (connected) 2.6 else 5.0)).toFloat()

        canvas.drawRect(0f, 0f, w, h, bgPaint)

        // Свечение у горизонта, ярче при активном трафике.
        glowPaint.alpha = ((if (connected) 0.24f + 0.18f * breath + 0.25f * level
                            else 0.12f * breath + 0.14f).coerceAtMost(0.75f) * 255).toInt()
        canvas.drawRect(0f, 0f, w, h, glowPaint)

        // ── Искры ──────────────────────────────────────────────────────────────
        for (sp in sparks) {
            val pulse = sin(2.0 * PI * (rawTime / sp.period + sp.shift)).toFloat()
            val twinkle = pulse * pulse * (if (connected) 0.35f + 0.35f * level else 0.25f)
            // Skipping sparks that are nearly invisible saves two circle draws each.
            if (twinkle < 0.02f) continue
            val x = sp.x * w
            val y = sp.y * h
            val r = sp.size * density
            sparkPaint.alpha = (twinkle * 60).toInt()
            canvas.drawCircle(x, y, r * 3.2f, sparkPaint)
            sparkPaint.alpha = (twinkle * 220).toInt()
            canvas.drawCircle(x, y, r, sparkPaint)
        }

        // Глубины волн (0 = горизонт, 1 = низ), шаг WAVE_GAP, сдвиг — фаза.
        val waves = ArrayList<Float>(4)
        // Only the fractional part of phase matters, so phase can keep growing. Depths are (n +
        // frac) × 0.42, so with frac = 0.5 the waves sit at 0.21, 0.63 and 1.05. Waves up to 1.05
        // are kept so the bottom grid lines still glow as a wave leaves the screen.
        val frac = (phase % 1.0).toFloat()
        var n = 0
        while (true) {
            val depth = (n + frac) * WAVE_GAP
            if (depth > 1.05f) break
            waves.add(depth)
            n++
        }

        // Продольные линии сетки: расходятся от горизонта к низу экрана.
        val scale = w / 340f
        val nearSpread = scale * 95f
        val farSpread = scale * 10f
        for (col in -8..8) {
            for (seg in 0 until 16) {
                val t0 = seg / 16f
                val t1 = (seg + 1) / 16f
                val alpha = 0.16f + 0.18f * breath + waveAt(waves, activity, (t0 + t1) / 2f) * 1.1f
                linePaint.alpha = (alpha.coerceAtMost(1f) * 255).toInt()
                val spread = nearSpread - farSpread
                canvas.drawLine(
                    centerX + col * (farSpread + spread * t0.toDouble().pow(2.2).toFloat()), yAt(horizon, h, t0),
                    centerX + col * (farSpread + spread * t1.toDouble().pow(2.2).toFloat()), yAt(horizon, h, t1),
                    linePaint
                )
            }
        }

        // Поперечные линии сетки.
        val breathLine = breath * 0.3f
        for (k in 1..10) {
            val t = k / 10f
            val y = yAt(horizon, h, t)
            val alpha = (0.1f + 0.4f * t) * (0.7f + breathLine) + waveAt(waves, activity, t) * 1.0f
            linePaint.alpha = (alpha.coerceAtMost(1f) * 255).toInt()
            canvas.drawLine(0f, y, w, y, linePaint)
        }

        // Сами волны: широкий ореол, средняя полоса и яркое ядро.
        for (depth in waves) {
            // Waves at the horizon or past the bottom are not drawn as bands, but they still light
            // the grid through waveAt.
            if (depth <= 0.01f || depth >= 1f) continue
            val y = yAt(horizon, h, depth)
            val a = fadeIn(depth) * activity * (1f - depth * 0.3f)
            wavePaint.color = ACCENT
            wavePaint.strokeWidth = (6f + 16f * depth) * density
            wavePaint.alpha = (45 * a).toInt()
            canvas.drawLine(0f, y, w, y, wavePaint)
            wavePaint.strokeWidth = (2.5f + 5f * depth) * density
            wavePaint.alpha = (110 * a).toInt()
            canvas.drawLine(0f, y, w, y, wavePaint)
            wavePaint.color = WAVE_CORE
            wavePaint.strokeWidth = (1f + 1.2f * depth) * density
            wavePaint.alpha = (a * 255).toInt().coerceAtMost(255)
            canvas.drawLine(0f, y, w, y, wavePaint)
        }

        // Горизонт вспыхивает, когда из-за него выходит новая волна.
        val flash = exp(-(frac / 0.08f).toDouble().pow(2).toFloat()) * activity
        horizonPaint.alpha = ((breathLine + 0.45f + flash * 0.5f).coerceAtMost(1f) * 255).toInt()
        canvas.drawLine(0f, horizon, w, horizon, horizonPaint)

        if (animate) postInvalidateOnAnimation()
    }

    /**
     * Насколько ярко волны подсвечивают линию на глубине [depth]. Берём максимум
     * по волнам, а не сумму.
     */
    private fun waveAt(waves: List<Float>, activity: Float, depth: Float): Float {
        var best = 0f
        for (w in waves) {
            // Gaussian band: brightness at distance WAVE_WIDTH from a wave is exp(−1) ≈ 0.37.
            val dist = abs(depth - w) / WAVE_WIDTH
            val band = exp(-(dist * dist)).toFloat()
            if (band > best) best = band
        }
        return best * activity * fadeIn(depth)
    }

    /** Y линии сетки по глубине t (0 = горизонт, 1 = низ) с перспективной нелинейностью. */
    private fun yAt(horizon: Float, h: Float, t: Float): Float =
        horizon + (h - horizon) * t.toDouble().pow(2.2).toFloat()

    /** Волны и линии плавно появляются от горизонта. */
    private fun fadeIn(depth: Float): Float = (depth / 0.12f).coerceIn(0f, 1f)

    /** Уважаем «убрать анимации»: тогда рисуем один статичный кадр. */
    private fun animationsEnabled(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()
}
