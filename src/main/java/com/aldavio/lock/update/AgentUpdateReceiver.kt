/*
 * Turns the install-status broadcast that PackageInstaller sends for an agent update session into
 * a Diario log entry. AgentUpdater builds the callback intent with ACTION_INSTALL_STATUS and the
 * target versionCode, so this receiver reads those extras together with the status and its message
 * and picks the log event from the status.
 */
package com.aldavio.lock.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.aldavio.lock.diario.Diario
import org.json.JSONObject

/** Recibe el resultado de PackageInstaller para distinguir instalación real de fallos o aprobación pendiente. */
class AgentUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so only the callback built by AgentUpdater is handled.
        if (intent.action != ACTION_INSTALL_STATUS) return
        // A missing status falls back to STATUS_FAILURE and is logged as install_failed.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val targetVersion = intent.getLongExtra(EXTRA_TARGET_VERSION, -1L)
        val detalle = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val datos = JSONObject()
            .put("estado", status)
            .put("versionObjetivo", targetVersion)
            .put("detalle", detalle)
        when (status) {
            PackageInstaller.STATUS_SUCCESS ->
                Diario.i(context, "agent.update.success", datos)
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                Diario.e(context, "agent.update.user_action_required", datos)
            else -> Diario.e(context, "agent.update.install_failed", datos)
        }
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "com.aldavio.lock.AGENT_UPDATE_STATUS"
        const val EXTRA_TARGET_VERSION = "targetVersion"
    }
}
