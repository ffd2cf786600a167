/*
 * Draws an audio visualizer in one of five styles on a custom View, fed by byte arrays pushed in
 * from outside. onFftData folds bytes into 64 smoothed bar levels, and onWaveData keeps a copy of
 * the waveform. A self-reposting main-thread tick decays those levels, or synthesizes them when no
 * FFT data arrived recently, advances a shared phase, steps the dot or particle list of the
 * current mode, and invalidates. onDraw then dispatches on mode to one draw routine; all of them
 * share one Paint and Path and read the same bar array, and nothing animates unless startAnimation
 * has been called.
 */
package com.obnovan.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import java.util.Random
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * RadioVisualizerView — Visualizador con 5 modos.
 *
 * BARRES  — Rejilla de bloques LED, color arcoíris HSV.
 * ONDES   — Curva tipo osciloscopio con glow multi-capa + línea central.
 * VOIX    — Espejo vertical de puntos desde el centro.
 * CERCLE  — Barras radiales brillantes alrededor del logo.
 * SPECTRE — Sistema de partículas ascendentes móvil.
 *
 * API pública:
 *   visualizerView.mode               — VisualizerMode
 *   visualizerView.setLogoCenter(x,y) — centra CERCLE sobre el logo
 *   visualizerView.onFftData(bytes)   — bins FFT
 *   visualizerView.onWaveData(bytes)  — data PCM del waveform
 *   visualizerView.startAnimation()   — activar loop 40 ms
 *   visualizerView.stopAnimation()    — detener loop
 *   visualizerView.isBottomMode       — siempre false
 *   VisualizerMode.label              — texto para el TextView de modo
 */
class RadioVisualizerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    // ── Estado público ──────────────────────────────────────────────────────
    var mode: VisualizerMode = VisualizerMode.BARRES
        set(v) { field = v; invalidate() }

    /**
     * Both coordinates start at -1, which marks them as unset; any value not above zero makes lx
     * and ly fall back to the view centre, so a logo exactly at x=0 or y=0 is treated as unset.
     */
    private var logoCx = -1f; private var logoCy = -1f
    /**
     * Nothing is invalidated here; CERCLE picks up the new centre on the next tick's redraw.
     */
    fun setLogoCenter(x: Float, y: Float) { logoCx = x; logoCy = y }
    private fun lx() = if (logoCx > 0f) logoCx else width / 2f
    private fun ly() = if (logoCy > 0f) logoCy else height / 2f

    // ── Estado interno ──────────────────────────────────────────────────────
    private var smoothedBars   = FloatArray(64)
    /**
     * Starts empty, so ONDES draws its synthetic sine wave until an array of at least 64 bytes
     * arrives.
     */
    private var waveBytes      = ByteArray(0)
    private var animPhase      = 0f
    /**
     * Zero makes the first ticks treat FFT data as stale, so bars are simulated from the start.
     */
    private var lastFftTime    = 0L
    private val rng            = Random()
    private val paint          = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path           = Path()

    // SPECTRE
    private data class Particle(var x:Float, var y:Float, var vy:Float,
                                var life:Float, var size:Float, var hue:Float)
    /**
     * Only advanced while mode is SPECTRE, so after a mode switch its particles stay frozen until
     * that mode returns.
     */
    private val particles = mutableListOf<Particle>()

    private data class WaveDot(var x:Float, var y:Float, var life:Float, var size:Float)
    private val waveDots  = mutableListOf<WaveDot>()

    // ── Handler principal ───────────────────────────────────────────────────
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper and re-posts itself at the end of every run, so the loop keeps going
     * until removeCallbacks in stopAnimation.
     */
    private val animTick: Runnable = object : Runnable {
        override fun run() {
            animPhase += 0.055f
            // Wraps the phase once it passes one full turn in radians, keeping the sin arguments
            // in simulateBars and drawOndes from growing without bound.
            if (animPhase > 6.2831855f) animPhase -= 6.2831855f
            // Within 600 ms of the last FFT call the bars only decay by 8% per tick, since
            // onFftData sets them; after that the simulation takes over. At 0.92 per tick, a bar
            // at 1.0 falls to about 0.22 over the 15 ticks of that window.
            if (System.currentTimeMillis() - lastFftTime < 600) {
                for (i in smoothedBars.indices) smoothedBars[i] *= 0.92f
            } else {
                simulateBars()
            }
            if (mode == VisualizerMode.SPECTRE) updateParticles()
            if (mode == VisualizerMode.ONDES)   updateWaveDots()
            invalidate()
            uiHandler.postDelayed(this, 40)
        }
    }

    fun startAnimation() { uiHandler.post(animTick) }
    /**
     * removeCallbacks drops every pending post of animTick, so one call stops the loop.
     */
    fun stopAnimation()  { uiHandler.removeCallbacks(animTick) }

    // ── Alimentar datos FFT ─────────────────────────────────────────────────
    // Subida rápida, bajada lenta
    fun onFftData(data: ByteArray) {
        lastFftTime = System.currentTimeMillis()
        // Reads at most 64 bytes, and never more than half of data; an array of 0 or 1 bytes
        // leaves the bars untouched but still marks FFT data as fresh.
        val n = minOf(smoothedBars.size, data.size / 2)
        for (i in 0 until n) {
            // The byte is read unsigned, so -1 becomes 255 and maps to 1.0.
            val raw    = (data[i].toInt() and 0xFF) / 255f
            val prev   = smoothedBars[i]
            // Rising moves 60% toward the new value and falling only 12%: prev 0.2, raw 0.8 gives
            // 0.56, while prev 0.8, raw 0 gives 0.704.
            if (raw > prev) smoothedBars[i] = prev * 0.4f + raw * 0.6f
            else             smoothedBars[i] = prev * 0.88f + raw * 0.12f
        }
    }

    /**
     * clone copies the array, so later writes by the caller to its own buffer do not change what
     * is drawn.
     */
    fun onWaveData(data: ByteArray) { waveBytes = data.clone() }

    // ── Simulación sin datos reales ─────────────────────────────────────────
    private fun simulateBars() {
        for (i in smoothedBars.indices) {
            // Each bar gets its own frequency (0.35 plus 0.065 per index), so neighbouring bars
            // drift apart. The target t lies between 0.078 and about 0.436, and each tick moves a
            // bar 28% of the way toward it.
            val t = (abs(sin(animPhase * (0.35f + i * 0.065f))) * 0.55f + 0.12f) * 0.65f
            smoothedBars[i] = smoothedBars[i] * 0.72f + t.coerceIn(0f,1f) * 0.28f
        }
    }

    /**
     * Mean of the first 32 bars, so only the lower half of the array drives dot spawning, particle
     * rates and ONDES scale.
     */
    private fun globalAmp(): Float =
        smoothedBars.take(32).average().toFloat().coerceIn(0f, 1f)

    // ════════════════════════════════════════════════════════════════════════
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        when (mode) {
            VisualizerMode.BARRES  -> drawBarres(canvas)
            VisualizerMode.ONDES   -> drawOndes(canvas)
            VisualizerMode.VOIX    -> drawVoix(canvas)
            VisualizerMode.CERCLE  -> drawCercle(canvas)
            VisualizerMode.SPECTRE -> drawSpectre(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
    }

    // ── 1. BARRES ── rejilla de bloques LED ─────────────────────────────────
    private val segRect = RectF()

    private fun drawBarres(canvas: Canvas) {
        val W      = width.toFloat(); val H = height.toFloat()
        val N      = smoothedBars.size
        val barW   = W / N
        val bW     = barW * 0.80f
        val cx0    = (barW - bW) / 2f          // left = i * barW + cx0

        // cellH = max(4, H*0.021), segH = max(1, H*0.004)
        val cellH  = (H * 0.021f).coerceAtLeast(4f)
        // Example with H=400: cellH 8.4, segH 1.6, stride 10, maxSeg 40, corner radius about 3.2.
        val segH   = (H * 0.004f).coerceAtLeast(1f)
        val stride = cellH + segH
        val maxSeg = (H / stride).toInt()
        val r      = cellH * 0.38f

        paint.style = Paint.Style.FILL

        for (i in 0 until N) {
            val amp      = smoothedBars[i].coerceIn(0f, 1f)
            // At least one cell is always lit, so silent bars still show their bottom block; amp
            // 0.5 with 40 cells lights 20.
            val nActive  = (amp * maxSeg).toInt().coerceAtLeast(1)
            // Hue runs from 300 at the left bar down to about 34 at bar 63, giving the rainbow
            // sweep.
            val hue      = (1f - i.toFloat()/N) * 270f + 30f
            val left     = i * barW + cx0

            for (seg in 0 until maxSeg) {
                val top  = H - (seg + 1) * stride
                if (top < 0) break
                // Lit cells are opaque and bright; unlit ones use alpha 65 and value 0.14 as a dim
                // placeholder.
                paint.color = if (seg < nActive)
                    Color.HSVToColor(255, floatArrayOf(hue, 0.88f, 1f))
                else
                    Color.HSVToColor(65,  floatArrayOf(hue, 0.70f, 0.14f))
                segRect.set(left, top, left + bW, top + cellH)
                canvas.drawRoundRect(segRect, r, r, paint)
            }
        }
        // Paint is shared by all modes, so each routine sets the style it needs and restores alpha
        // and cap when it finishes.
        paint.alpha = 255
    }

    // ── 2. ONDES ── curva + glow + línea central ────────────────────────────
    private fun updateWaveDots() {
        // Genera puntos de brillo a lo largo de la onda según energía
        val W = width.toFloat(); val H = height.toFloat()
        val amp = globalAmp()
        // Spawn chance per tick is 0.1 + 0.6·amp, for example 0.4 at amp 0.5; the dot's y spreads
        // up to ±H·0.25·amp around the centre.
        if (rng.nextFloat() < 0.1f + amp * 0.6f) {
            waveDots.add(WaveDot(
                x    = rng.nextFloat() * W,
                y    = H / 2f + (rng.nextFloat() - 0.5f) * H * 0.5f * amp,
                life = 1f,
                size = 2f + rng.nextFloat() * 4f
            ))
        }
        val iter = waveDots.iterator()
        while (iter.hasNext()) {
            val dt = iter.next()
            // Losing 0.025 per tick, a dot lives 40 ticks.
            dt.life -= 0.025f
            if (dt.life <= 0f) iter.remove()
        }
    }

    private fun drawOndes(canvas: Canvas) {
        val W  = width.toFloat(); val H = height.toFloat(); val cy = H / 2f
        // The floor of 0.15 keeps the curve visible when bars are near silent.
        val g  = globalAmp().coerceAtLeast(0.15f)
        val amp = H * 0.44f
        // Real samples define the point count only when at least 64 bytes are present; otherwise
        // 256 synthetic points are used.
        val pts = if (waveBytes.size >= 64) waveBytes.size else 256

        // Líneas de guía
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        // Four passes over the centre line, from wide and faint to thin and strong, build a glow;
        // alpha is set after color so it overrides the color's own alpha.
        for ((sw, a) in listOf(40f to 15, 18f to 40, 7f to 90, 2f to 180)) {
            paint.strokeWidth = sw
            paint.color = 0xFF00CCFF.toInt(); paint.alpha = a
            canvas.drawLine(0f, cy, W, cy, paint)
        }

        // Path de la onda
        path.reset()
        // s runs one past the last sample, so the path reaches x=W; its sample wraps to index 0.
        for (s in 0..pts) {
            val si = s % pts
            val x  = s.toFloat() / pts * W
            val raw: Float
            if (waveBytes.size >= 64) {
                // Unsigned bytes map to -1..about 0.99 with 128 as zero, and the curve then spans
                // up to ±H·0.44·g around the centre.
                val v = (waveBytes[si].toInt() and 0xFF) / 128f - 1f
                raw = v * amp * g
            } else {
                // The two sines sum to at most 0.9, so the synthetic wave stays slightly inside
                // the real-data range.
                val wave = sin(si * 0.09f + animPhase * 1.2f) * 0.6f +
                           sin(si * 0.17f + animPhase * 2.3f) * 0.3f
                raw = wave * amp * g
            }
            val y = cy + raw
            if (s == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }

        // Glow con gradiente horizontal
        val grad = LinearGradient(0f, 0f, W, 0f,
            intArrayOf(0xFF0077CC.toInt(), 0xFF00DDFF.toInt(), 0xFFCCFFFF.toInt(), 0xFFFF44AA.toInt()),
            floatArrayOf(0f, 0.38f, 0.65f, 1f), Shader.TileMode.CLAMP)

        // With a shader set, the paint's alpha still scales it, so three strokes of falling width
        // and rising alpha layer a soft glow under a sharp core line.
        paint.shader      = grad
        paint.strokeWidth = 28f; paint.alpha = 25
        canvas.drawPath(path, paint)
        paint.strokeWidth = 11f; paint.alpha = 65
        canvas.drawPath(path, paint)
        paint.strokeWidth = 2.5f; paint.alpha = 230
        canvas.drawPath(path, paint)
        // The shader is cleared before the dots, or they would take the gradient instead of their
        // own color.
        paint.shader = null
        paint.style  = Paint.Style.FILL

        // Puntos de brillo
        for (dt in waveDots) {
            val a = (dt.life * 200).toInt().coerceIn(0, 200)
            paint.color = Color.argb(a, 180, 240, 255)
            // Alpha and radius both shrink with life, so dots fade and contract together.
            canvas.drawCircle(dt.x, dt.y, dt.size * dt.life, paint)
        }
        paint.strokeCap = Paint.Cap.BUTT
        paint.alpha     = 255
    }

    // ── 3. VOIX ── espejo vertical de puntos ────────────────────────────────
    private fun drawVoix(canvas: Canvas) {
        val W    = width.toFloat(); val H = height.toFloat(); val cy = H / 2f
        val N    = smoothedBars.size
        val barW = W / N
        val r    = barW * 0.38f
        // Dots are 0.76·barW wide with a 0.1·barW gap, so step is 0.86·barW.
        val step = r * 2f + barW * 0.10f
        val maxH = H * 0.47f

        paint.style = Paint.Style.FILL

        for (i in 0 until N) {
            val amp = smoothedBars[i].coerceIn(0f, 1f)
            val uh  = (amp * maxH / step).toInt().coerceAtLeast(1)
            val hue = (1f - i.toFloat()/N) * 270f + 30f
            val cx  = (i + 0.5f) * barW

            for (j in 0 until uh) {
                // This alpha stays between about 245 and 255, while brightness falls from 1 toward
                // 0.75 for dots farther from the centre.
                val alpha = (0.85f + 0.15f * (1f - j / (uh + 1f) * 0.25f))
                    .let { (it * 255).toInt().coerceIn(0, 255) }
                paint.color = Color.HSVToColor(alpha, floatArrayOf(hue, 0.92f, 1f - j / (uh + 1f) * 0.25f))

                val topY = cy - j * step - step * 0.5f
                canvas.drawCircle(cx, topY, r, paint)
                // The lower column skips j=0, so it has one dot fewer than the upper one.
                if (j > 0) {
                    val botY = cy + j * step + step * 0.5f
                    canvas.drawCircle(cx, botY, r, paint)
                }
            }
            // Punto central, más brillante
            paint.color = Color.HSVToColor(255, floatArrayOf(hue, 0.95f, 1f))
            // Drawn last and 10% larger, so it covers the inner ends of both columns.
            canvas.drawCircle(cx, cy, r * 1.1f, paint)
        }
        paint.alpha = 255
    }

    // ── 4. CERCLE ── barras radiales alrededor del logo ────────────────────
    private fun drawCercle(canvas: Canvas) {
        val cx   = lx(); val cy = ly()
        val mn   = minOf(width, height).toFloat()
        // Bars start at 0.21·mn from the centre and reach 0.02 to 0.32·mn further out; with
        // mn=1000 they run from radius 210 to at most 530.
        val baseR = mn * 0.21f
        val maxLen = mn * 0.30f
        val N    = smoothedBars.size

        paint.style       = Paint.Style.STROKE
        paint.strokeCap   = Paint.Cap.ROUND
        paint.strokeWidth = mn * 0.01f

        for (i in 0 until N) {
            val amp  = smoothedBars[i].coerceIn(0f, 1f)
            val len  = maxLen * amp + mn * 0.02f
            val frac = i.toFloat() / N
            val hue  = frac * 360f
            paint.color = Color.HSVToColor(230, floatArrayOf(hue, 1f, 1f))

            // Subtracting π/2 puts bar 0 straight up; since screen y grows downward, indices
            // advance clockwise.
            val angle = frac * 2f * Math.PI.toFloat() - Math.PI.toFloat() / 2f
            val x1 = cx + cos(angle) * baseR
            val y1 = cy + sin(angle) * baseR
            val x2 = cx + cos(angle) * (baseR + len)
            val y2 = cy + sin(angle) * (baseR + len)
            canvas.drawLine(x1, y1, x2, y2, paint)
        }
        paint.strokeCap = Paint.Cap.BUTT
        paint.alpha = 255
    }

    // ── 5. SPECTRE ── partículas ascendentes con hue propio ─────────────────
    private fun updateParticles() {
        val W = width.toFloat(); val H = height.toFloat()
        val amp = globalAmp()
        // Truncation gives 3 new particles per tick at amp 0 and 17 at amp 1.
        val count = (3 + amp * 14).toInt()
        for (i in 0 until count) {
            val px = rng.nextFloat() * W
            val sz = 3f + rng.nextFloat() * 9f * amp
            particles.add(Particle(
                x    = px,
                y    = H,
                vy   = -(5f + rng.nextFloat() * 10f * amp + amp * 6f),
                life = 1f,
                size = sz,
                hue  = rng.nextFloat() * 360f
            ))
        }
        val iter = particles.iterator()
        while (iter.hasNext()) {
            val p = iter.next()
            // Velocity decays 3% per tick, so total rise is about 33 times the initial speed: at
            // amp 0 (speed 5) a particle climbs at most about 167 px before stalling.
            p.y += p.vy; p.vy *= 0.97f
            // Life drops 0.013 per tick at amp 0 (about 77 ticks) and 0.01 at amp 1 (100 ticks);
            // particles also go once above y=-30.
            p.life -= 0.01f + (1f - amp) * 0.003f
            if (p.life <= 0f || p.y < -30f) iter.remove()
        }
    }

    private fun drawSpectre(canvas: Canvas) {
        paint.style = Paint.Style.FILL
        for (p in particles) {
            val alpha = (p.life * 255).toInt().coerceIn(0, 255)
            paint.color = Color.HSVToColor(alpha, floatArrayOf(p.hue, 0.90f, 1f))
            // Radius shrinks with life, so particles fade and contract together.
            val r = p.size * p.life
            canvas.drawCircle(p.x, p.y, r, paint)
        }
        paint.alpha = 255
    }

    val isBottomMode get() = false
}
