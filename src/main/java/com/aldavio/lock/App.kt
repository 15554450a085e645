package com.aldavio.lock

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import com.aldavio.lock.aviso.Avisos
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.state.LocalState
import com.aldavio.lock.work.HeartbeatWorker
import org.json.JSONObject

/** Application singleton: encola el latido periódico. */
class App : Application(), Configuration.Provider {

    /**
     * Raises WorkManager's log threshold to INFO, so its debug and verbose output is dropped.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build()

    override fun onCreate() {
        super.onCreate()

        // Marcador de arranque con el estado básico del agente.
        Diario.i(this, "agente.arranque", JSONObject()
            .put("restringido", runCatching { LocalState(this).restricted }.getOrNull())
            .put("deviceOwner", runCatching { PolicyEnforcer(this).isDeviceOwner() }.getOrNull())
            .put("registrado", runCatching { LocalState(this).deviceId != null }.getOrNull()))

        // Cada paso va blindado: una excepción suelta aquí mataría el proceso.
        fun paso(nombre: String, bloque: () -> Unit) {
            // Failures are recorded with the step name and the error class, then swallowed, so the
            // later steps still run.
            runCatching(bloque).onFailure { e ->
                Diario.e(this, "agente.arranque.fallo", JSONObject()
                    .put("paso", nombre)
                    .put("error", "${e.javaClass.simpleName}: ${e.message}"))
            }
        }

        // Periódico: sobrevive reinicios.
        paso("latido_periodico") {
            // Runs before the device-owner check, so the periodic heartbeat is queued even when
            // registration is skipped.
            HeartbeatWorker.enqueuePeriodic(this)
        }

        // Asegura que el canal de avisos exista; un fallo aquí se ignora.
        runCatching { Avisos.asegurarCanal(this) }

        // Device owner: asegura el registro y pide un latido inmediato.
        paso("registro_al_arrancar") {
            // Registration and the immediate heartbeat only happen while this app is device owner.
            if (PolicyEnforcer(this).isDeviceOwner()) {
                Registrar.ensure(this)
                HeartbeatWorker.enqueueImmediate(this)
            }
        }

        // Restringido: reimpón la pantalla de bloqueo al levantarse.
        paso("reimponer_pantalla") {
            // Re-shows the lock screen on every process start while the restricted flag is set.
            if (LocalState(this).restricted) LockActivity.launch(this)
        }
    }
}
