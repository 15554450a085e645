package com.aldavio.lock.offline

import android.content.Context
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.state.LocalState
import com.aldavio.lock.work.HeartbeatWorker
import org.json.JSONObject

/**
 * Aplica localmente el desbloqueo de un código offline ya verificado:
 * levanta la política, marca el estado como no restringido, lo registra en el
 * diario y pide un heartbeat inmediato.
 */
object DesbloqueoLocal {
    fun aplicar(ctx: Context, epoca: Int, contador: Int) {
        val app = ctx.applicationContext
        // A failure while lifting the policy is swallowed, so the state change and the diary entry
        // still happen.
        runCatching { PolicyEnforcer(app).applyUnlock() }
        LocalState(app).restricted = false
        Diario.i(app, "codigo_offline.aceptado", JSONObject().put("epoca", epoca).put("contador", contador))
        // The heartbeat is best-effort; the unlock is already recorded locally if enqueueing
        // fails.
        runCatching { HeartbeatWorker.enqueueImmediate(app) }
    }
}
