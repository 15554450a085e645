package com.aldavio.lock.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.aldavio.lock.LockActivity
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.state.LocalState
import com.aldavio.lock.work.HeartbeatWorker

import org.json.JSONObject

/**
 * Al arrancar el telefono:
 *
 * 1. Reaplica la baseline si el agente es device-owner.
 * 2. Si en disco quedo la restriccion activa, abre la LockActivity.
 * 3. Encola el heartbeat inmediato y el periodico.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Diario.i(context, "arranque_del_telefono", JSONObject().put("accion", intent.action))

        val enforcer = PolicyEnforcer(context)
        if (enforcer.isDeviceOwner()) {
            // A baseline failure is swallowed so the lock screen and the heartbeat still run after
            // boot.
            runCatching { enforcer.applyBaseline() }
        }

        // El estado en disco manda: se abre el quiosco aunque no haya device-owner.
        if (LocalState(context).restricted) {
            LockActivity.launch(context)
        }

        // Both jobs are enqueued on every boot, whether or not the phone is restricted or the
        // agent is device-owner.
        HeartbeatWorker.enqueueImmediate(context)
        HeartbeatWorker.enqueuePeriodic(context)
    }
}
