/*
 * Handles device admin callbacks. On enabling, it applies the baseline policy, starts registration
 * and queues heartbeats. Entering and leaving lock task mode are only logged to the diary.
 */
package com.aldavio.lock

import android.content.Context
import android.content.Intent
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.work.HeartbeatWorker
import org.json.JSONObject

class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver() {

    /** Al habilitarse como Device Owner: diario, política base y primer registro/latido. */
    override fun onEnabled(context: Context, intent: Intent) {
        Diario.i(context, "device_owner.habilitado")
        // Wrapped so that a policy failure still lets registration and both heartbeat requests
        // below run.
        runCatching { PolicyEnforcer(context).applyBaseline() }
        Registrar.ensure(context)
        // Also queued in App.onCreate. Queuing it here means enabling does not wait for the next
        // process start.
        HeartbeatWorker.enqueuePeriodic(context)
        HeartbeatWorker.enqueueImmediate(context)
    }

    /** Kiosco activo: registra el paquete fijado en pantalla. */
    override fun onLockTaskModeEntering(context: Context, intent: Intent, pkg: String) {
        Diario.i(context, "kiosco.entrando", JSONObject().put("paquete", pkg))
    }

    override fun onLockTaskModeExiting(context: Context, intent: Intent) {
        Diario.i(context, "kiosco.saliendo")
    }
}
