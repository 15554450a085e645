package com.aldavio.lock.sound

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import com.aldavio.lock.state.LocalState
import org.json.JSONObject

/**
 * El "bip": hace sonar con volumen máximo el tono estándar de alarma del
 * propio equipo hasta que [stop] lo apague o, de todos modos, al final del
 * tope.
 */
object AlarmBeeper {

    private const val TAG = "AldavioLock"
    const val POR_DEFECTO_SEGUNDOS = 30
    const val TOPE_SEGUNDOS = 120

    private val handler = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null
    private var wake: PowerManager.WakeLock? = null
    private var apagar: Runnable? = null

    /** `true` mientras el bipeo está encendido. */
    @Synchronized
    fun sonando(): Boolean = ringtone?.isPlaying == true

    /**
     * Enciende el bipeo durante `segundos` (acotado a [5, 120]). Si ya está
     * sonando, solo renueva el tope —dos pulsaciones no duplican el audio—.
     */
    @Synchronized
    fun start(context: Context, segundos: Int): JSONObject {
        val ctx = context.applicationContext
        // Clamp the request, for example 3 becomes 5 and 500 becomes 120; the JSON reports the
        // clamped value.
        val segundosSeguros = segundos.coerceIn(5, TOPE_SEGUNDOS)
        val detalle = JSONObject().put("segundos", segundosSeguros)

        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return detalle.put("ok", false)
                .put("error", "El equipo no deja controlar el volumen.")
        val filtro = filtroDeInterrupciones(ctx)
        detalle.put("noMolestar", filtro)
        // The volume goes up even when the tone is already playing, so a level lowered by hand is
        // raised again on renewal.
        subirVolumen(ctx, am, detalle)

        // When the tone is already playing, only the volume, wakelock and cap are renewed, so no
        // second tone starts.
        if (ringtone?.isPlaying == true) {
            detalle.put("yaSonaba", true)
        } else {
            val uri = tonoDeAlarma(ctx)
                ?: run {
                    // The volume was raised before the tone lookup, so every failure path must put
                    // it back before returning.
                    restaurarVolumen(ctx, am)
                    return detalle.put("ok", false)
                        .put("error", "El equipo no tiene ningún tono de alarma.")
                }
            val nuevo = RingtoneManager.getRingtone(ctx, uri)
                ?: run {
                    restaurarVolumen(ctx, am)
                    return detalle.put("ok", false).put("error", "No se pudo preparar el tono.")
                }
            nuevo.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Looping may fail on some versions; the cap still ends the beep.
            runCatching { nuevo.isLooping = true }
            // `volume` es `@RequiresApi(28)`; el stream al máximo ya manda en
            // cualquier versión.
            runCatching { nuevo.volume = 1f }
            nuevo.play()
            ringtone = nuevo
            detalle.put("tono", uri.toString().substringAfterLast('/'))
        }

        tomarWakelock(ctx)

        // Tope: se reprograma en cada renovación para contar desde el último
        // comando. Apagado automático al acabar.
        apagar?.let { handler.removeCallbacks(it) }
        // Runs on the main looper; stop is synchronized, so it cannot interleave with a concurrent
        // start.
        val tope = Runnable { stop(ctx) }
        apagar = tope
        // The cap counts from this call, for example 30 s becomes 30000 ms after the latest
        // command.
        handler.postDelayed(tope, segundosSeguros * 1000L)
        Log.i(TAG, "bipeo encendido por ${segundosSeguros}s")
        return detalle.put("ok", true)
    }

    /** Apaga el bipeo, restaura el volumen y suelta el wakelock. Idempotente. */
    @Synchronized
    fun stop(context: Context): JSONObject {
        val ctx = context.applicationContext
        // Solo cuenta como bipeo lo que ESTABA sonando; el volumen se
        // restaura de todos modos.
        val estabaSonando = ringtone?.isPlaying == true
        apagar?.let { handler.removeCallbacks(it) }
        apagar = null
        runCatching { ringtone?.stop() }
        ringtone = null
        (ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
            ?.let { restaurarVolumen(ctx, it) }
        // Release only when held, because releasing an expired lock can throw.
        runCatching { if (wake?.isHeld == true) wake?.release() }
        wake = null
        Log.i(TAG, "bipeo apagado (estaba sonando=$estabaSonando)")
        return JSONObject().put("ok", true).put("estabaSonando", estabaSonando)
    }

    /**
     * Restaura el volumen de alarma que haya quedado subido sin un [stop].
     * Si el bipeo sigue sonando no toca nada.
     */
    @Synchronized
    fun repararVolumenPendiente(context: Context) {
        // While the beep is playing, the raised volume is intended, so restoring here would
        // silence it mid-alarm.
        if (sonando()) return
        val ctx = context.applicationContext
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        restaurarVolumen(ctx, am)
    }

    /** Sube el stream de alarma al máximo recordando el volumen previo. */
    private fun subirVolumen(context: Context, am: AudioManager, detalle: JSONObject) {
        val estado = LocalState(context)
        val actual = runCatching { am.getStreamVolume(AudioManager.STREAM_ALARM) }.getOrNull()
        val tope = runCatching { am.getStreamMaxVolume(AudioManager.STREAM_ALARM) }.getOrNull()
        if (actual == null || tope == null) return
        // Save the previous volume only when none is stored (-1 means none), so a renewal while
        // already at maximum doesn't overwrite the user's original level with the maximum.
        if (estado.volumenAlarmaPrevio < 0) estado.volumenAlarmaPrevio = actual
        detalle.put("volumenPrevio", actual).put("volumenMaximo", tope)
        runCatching {
            am.setStreamVolume(AudioManager.STREAM_ALARM, tope, 0)
        }.onFailure { detalle.put("volumenError", it.javaClass.simpleName) }
    }

    /** Devuelve el stream al volumen anterior, si se le había guardado. */
    private fun restaurarVolumen(context: Context, am: AudioManager) {
        val estado = LocalState(context)
        val previo = estado.volumenAlarmaPrevio
        if (previo < 0) return
        runCatching { am.setStreamVolume(AudioManager.STREAM_ALARM, previo, 0) }
        // Clear the saved level after restoring, so a second restore does nothing and stop stays
        // idempotent.
        estado.volumenAlarmaPrevio = -1
    }

    private fun tomarWakelock(context: Context) {
        // Reuse a lock that is still held instead of stacking a new one on each renewal; acquiring
        // it again restarts its timeout, so it covers the renewed cap.
        if (wake?.isHeld == true) { runCatching { wake?.acquire(130_000L) }; return }
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        wake = runCatching {
            pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "AldavioLock:bipeo",
            ).apply {
                // Not reference counted, so the single release in stop frees it however many
                // renewals came before.
                setReferenceCounted(false)
                // A 130 s timeout outlasts the 120 s cap by 10 s, so the lock covers the longest
                // beep and is still freed by the system if stop never runs.
                acquire(130_000L)
            }
        }.getOrNull()
    }

    /** Tono de alarma del propio sistema: alarma > tono de llamada > notificación. */
    private fun tonoDeAlarma(context: Context): Uri? =
        RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    /**
     * Estado del filtro de "No molestar", en texto, para que el detalle diga
     * si el filtro pudo impedir que se oyera.
     */
    private fun filtroDeInterrupciones(context: Context): String {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return "desconocido"
        // A failed read yields 0, which matches none of the listed filters and is reported as
        // unknown.
        return when (runCatching { nm.currentInterruptionFilter }.getOrDefault(0)) {
            NotificationManager.INTERRUPTION_FILTER_NONE ->
                "silencio total (puede no oirse)"
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> "solo alarmas"
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "solo prioritarias"
            NotificationManager.INTERRUPTION_FILTER_ALL -> "apagado"
            else -> "desconocido"
        }
    }
}
