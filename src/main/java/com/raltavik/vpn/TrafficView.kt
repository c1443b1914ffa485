/*
 * Draws two side-by-side cards for download and upload speed, each with a number and a line graph
 * of recent samples, plus a footer with the session time and total bytes. push appends samples to
 * bounded histories and stores the totals. onDraw eases the printed speeds toward the newest
 * sample, then reschedules itself: every frame while the gap exceeds 1, otherwise once a second so
 * the timer keeps ticking. startSession resets the clock, the histories and the eased values, but
 * not the totals, which the next push overwrites. Paints, the rect and the path are created once
 * and reused on every draw.
 */
package com.raltavik.vpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.max

/**
 * Статистика: карточки скорости загрузки/отдачи со
 * сглаженными графиками и таймер сессии.
 */
class TrafficView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val d = resources.displayMetrics.density
    private val sp = resources.displayMetrics.scaledDensity

    private val accent = context.getColor(R.color.accent)
    private val soft = context.getColor(R.color.accent_soft)
    private val textMain = context.getColor(R.color.text_primary)
    private val textDim = context.getColor(R.color.text_secondary)

    /**
     * Speed samples, oldest first, kept to at most HISTORY entries by push. The last element is
     * the target the card value eases toward.
     */
    private val down = ArrayDeque<Long>()
    private val up = ArrayDeque<Long>()
    /**
     * The values actually printed; they trail the last sample and change only inside onDraw.
     */
    private var shownDown = 0f
    private var shownUp = 0f
    private var totalDown = 0L
    private var totalUp = 0L
    /**
     * Zero means no session has started. push starts the clock if it is still zero, and onDraw
     * shows 00:00:00 until then.
     */
    private var sessionStart = 0L

    private val tile = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33000000 }
    private val tileStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = d
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 12 * sp
        color = textDim
    }
    private val big = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 26 * sp
        typeface = Typeface.DEFAULT_BOLD
        color = textMain
    }
    private val unit = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 13 * sp
        color = textDim
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * d
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val footer = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 12 * sp
        color = textDim
        textAlign = Paint.Align.CENTER
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)

    private val rect = RectF()
    private val path = Path()

    fun startSession() {
        sessionStart = SystemClock.elapsedRealtime()
        down.clear()
        up.clear()
        shownDown = 0f
        shownUp = 0f
        invalidate()
    }

    /**
     * Both histories are trimmed from the front, so after the 61st push the oldest sample drops
     * and the graph scrolls left by one step.
     */
    fun push(stats: VpnStatus.TrafficStats) {
        if (sessionStart == 0L) sessionStart = SystemClock.elapsedRealtime()
        down.addLast(stats.downSpeed)
        up.addLast(stats.upSpeed)
        while (down.size > HISTORY) down.removeFirst()
        while (up.size > HISTORY) up.removeFirst()
        totalDown = stats.totalDown
        totalUp = stats.totalUp
        invalidate()
    }

    /**
     * The width is taken from the spec whatever its mode. The height is fixed at 150dp, leaving
     * room under the 118dp cards for the footer line.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(w, (150 * d).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val gap = 10 * d
        val cardW = (width - gap) / 2f
        val h = 118 * d
        // Плавное приближение к последним значениям.
        shownDown += ((down.lastOrNull() ?: 0L) - shownDown) * 0.18f
        // Each frame closes 18% of the remaining gap. Moving from 0 toward 1000, the shown value
        // goes 180, then 327.6, and so on, approaching the target without landing on it exactly;
        // hence the 1f tolerance below.
        shownUp += ((up.lastOrNull() ?: 0L) - shownUp) * 0.18f

        drawTile(canvas, 0f, cardW, h,
            title = "↓  Загрузка", value = shownDown, hist = down, col = accent)
        drawTile(canvas, cardW + gap, cardW, h,
            title = "↑  Отдача", value = shownUp, hist = up, col = soft)

        // Elapsed time is in whole seconds. For example, 3725 s splits into 1 h, 62 % 60 = 2 min
        // and 5 s, giving 01:02:05.
        val elapsed = if (sessionStart > 0) (SystemClock.elapsedRealtime() - sessionStart) / 1000 else 0L
        val time = String.format("%02d:%02d:%02d", elapsed / 3600, elapsed / 60 % 60, elapsed % 60)
        canvas.drawText(
            "⏱ $time   ·   всего ↓ ${bytes(totalDown)}  ↑ ${bytes(totalUp)}",
            width / 2f, h + 24 * d, footer
        )

        // Анимация докручивается, пока значение не догонит цель.
        if (abs(shownDown - (down.lastOrNull() ?: 0L)) > 1f ||
            abs(shownUp - (up.lastOrNull() ?: 0L)) > 1f
        ) postInvalidateOnAnimation() else postInvalidateDelayed(1000)
    }

    /**
     * Draws one card at horizontal offset x: a rounded background, an outline and dot tinted with
     * col, the title, the eased speed, and then the graph under it.
     */
    private fun drawTile(
        c: Canvas, x: Float, cardW: Float, h: Float,
        title: String, value: Float, hist: ArrayDeque<Long>, col: Int
    ) {
        rect.set(x, 0f, x + cardW, h)
        c.drawRoundRect(rect, 14 * d, 14 * d, tile)
        // Masking with 0xFFFFFF keeps col's RGB and the OR replaces its alpha byte; the dot and
        // the gradient use the same method.
        tileStroke.color = 0x40000000 or (col and 0xFFFFFF)
        c.drawRoundRect(rect, 14 * d, 14 * d, tileStroke)

        val pad = 12 * d
        // A card counts as active when its newest sample exceeds 512; otherwise the dot is drawn
        // with a lower alpha.
        val active = (hist.lastOrNull() ?: 0L) > 512
        dot.color = if (active) col else (0x55000000 or (col and 0xFFFFFF))
        val left = x + pad
        c.drawCircle(left + 3 * d, pad + 8 * d, 3.5f * d, dot)
        c.drawText(title, left + 12 * d, pad + 12 * d, label)

        val (num, u) = speed(value.toLong())
        val ty = pad + 46 * d
        c.drawText(num, left, ty, big)
        c.drawText(u, left + big.measureText(num) + 5 * d, ty, unit)

        // График: прозрачная область под линией.
        val gTop = ty + 10 * d
        val gBottom = h - 8 * d
        val gLeft = x + 8 * d
        val gRight = x + cardW - 8 * d
        // A line needs at least two points; with fewer, the card shows only its text.
        if (hist.size < 2) return
        // The scale is the largest sample but never below 16384. Light traffic therefore stays
        // low: a peak of 8192 plots at half height instead of filling the graph.
        val maxV = max(hist.max(), 16 * 1024L).toFloat()
        // The spacing always assumes a full HISTORY of points. A short history, such as 30
        // samples, occupies only the right part of the card, 29 steps wide.
        val stepX = (gRight - gLeft) / (HISTORY - 1)
        // График прижат к правому краю.
        val startX = gRight - (hist.size - 1) * stepX
        path.reset()
        hist.forEachIndexed { i, v ->
            val px = startX + i * stepX
            val py = gBottom - (gBottom - gTop) * (v / maxV).coerceIn(0f, 1f)
            if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        line.color = col
        c.drawPath(path, line)
        // The stroke has already been drawn, so the path is then closed down to the baseline to
        // form the area for the gradient fill.
        path.lineTo(gRight, gBottom)
        path.lineTo(startX, gBottom)
        path.close()
        fill.shader = LinearGradient(
            0f, gTop, 0f, gBottom,
            0x66000000 or (col and 0xFFFFFF), 0x00000000 or (col and 0xFFFFFF),
            Shader.TileMode.CLAMP
        )
        c.drawPath(path, fill)
    }

    /**
     * Picks the largest unit the value reaches. For example, 1536 gives 1536 / 1024 = 1.5, printed
     * by "%.0f" as "2" КБ/с. String.format uses the default locale, so the decimal separator may
     * be a comma.
     */
    private fun speed(bps: Long): Pair<String, String> = when {
        bps >= 1024 * 1024 -> String.format("%.1f", bps / 1_048_576.0) to "МБ/с"
        bps >= 1024 -> String.format("%.0f", bps / 1024.0) to "КБ/с"
        else -> bps.toString() to "Б/с"
    }

    /**
     * Uses the same cut-offs one level higher. For example, 1572864 is 1.5 × 1048576, printed as
     * "1.5 МБ".
     */
    private fun bytes(n: Long): String = when {
        n >= 1024 * 1024 * 1024 -> String.format("%.2f ГБ", n / 1_073_741_824.0)
        n >= 1024 * 1024 -> String.format("%.1f МБ", n / 1_048_576.0)
        n >= 1024 -> String.format("%.0f КБ", n / 1024.0)
        else -> "$n Б"
    }

    private companion object {
        // Число точек в истории графика.
        const val HISTORY = 60
    }
}
