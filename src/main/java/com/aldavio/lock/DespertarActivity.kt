package com.aldavio.lock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager

/**
 * De paso: solo enciende la pantalla al despertar por pedido y se cierra sola.
 * Se muestra sobre la pantalla de bloqueo, mantiene la pantalla encendida
 * hasta dos minutos y al cerrarse quita su tarea.
 */
class DespertarActivity : Activity() {
    /**
     * Posts to the main looper, so the auto-close runs on the UI thread.
     */
    private val reloj = Handler(Looper.getMainLooper())
    private val cerrarSolo = Runnable { finishAndRemoveTask() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the latest instance so that apagar() can close it from outside.
        viva = this
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Closes itself after VIDA_MAXIMA_MS (120,000 ms = 2 minutes), even if apagar() is never
        // called.
        reloj.postDelayed(cerrarSolo, VIDA_MAXIMA_MS)
    }

    override fun onDestroy() {
        // Cancels the pending close, so it cannot fire after the activity is gone.
        reloj.removeCallbacks(cerrarSolo)
        // Clears the reference only if it still points at this instance, so a newer instance is
        // not dropped.
        if (viva === this) viva = null
        super.onDestroy()
    }

    companion object {
        private const val VIDA_MAXIMA_MS = 120_000L
        @Volatile private var viva: DespertarActivity? = null

        /** Lanza la actividad para encender la pantalla; los fallos se ignoran. */
        fun encender(context: Context) {
            // NEW_TASK is required because the given context may not be an activity.
            val t = Intent(context, DespertarActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION,
                )
            runCatching { context.startActivity(t) }
        }

        /** Cierra la instancia viva, si la hay, en su hilo de interfaz. */
        fun apagar() {
            // Does nothing when there is no live instance.
            val activa = viva ?: return
            activa.runOnUiThread { activa.finishAndRemoveTask() }
        }
    }
}
