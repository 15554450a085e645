package com.aldavio.lock.work

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.aldavio.lock.Registrar
import com.aldavio.lock.command.CommandProcessor
import com.aldavio.lock.command.InformeLiberacion
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.net.BackendClient
import com.aldavio.lock.net.EstadoRemoto
import com.aldavio.lock.offline.candadoOffline
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.policy.SaludEnSegundoPlano
import com.aldavio.lock.sound.AlarmBeeper
import com.aldavio.lock.state.LocalState
import com.aldavio.lock.update.AgentUpdater
import com.aldavio.lock.util.DeviceInfo
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

// One heartbeat. Registers if needed, then POSTs state; the response
// carries the remote state + pending commands which we execute.
class HeartbeatWorker(
    ctx: Context,
    params: WorkerParameters,
) : Worker(ctx, params) {

    /**
     * TURNO is per process, so two workers in one process never overlap here; it gives no ordering
     * across processes.
     */
    override fun doWork(): Result {
        // Turno único: el latido periódico y el inmediato pueden coincidir;
        // se ejecutan de uno en uno.
        synchronized(TURNO) { return latir() }
    }

    private fun latir(): Result {
        // Agente retirado: cancelar de nuevo los latidos y no hacer nada más.
        if (LocalState(applicationContext).retirado) {
            cancelarTodo(applicationContext)
            return Result.success()
        }

        // Registration runs before the deviceId check, so an unregistered device gets a
        // registration attempt on each run but no heartbeat until it has an id.
        Registrar.registrarSiFalta(applicationContext, true)

        // LocalState is read after registration so that a deviceId it stored is seen below.
        val state = LocalState(applicationContext)
        val enforcer = PolicyEnforcer(applicationContext)
        val backend = BackendClient(applicationContext)
        val offline = candadoOffline(applicationContext)
        val marca = MarcaLocal(applicationContext)

        // Reapply the baseline policy on every heartbeat; failures are ignored.
        if (enforcer.isDeviceOwner()) runCatching { enforcer.applyBaseline() }
        // Repara el volumen de alarma si quedó pendiente.
        runCatching { AlarmBeeper.repararVolumenPendiente(applicationContext) }
        // Materializa los desbloqueos offline en espera.
        runCatching { offline.materializarEspera() }

        // Sin registro todavía: no se late; el siguiente latido reintenta
        // el registro.
        if (state.deviceId == null) {
            // Every return path flushes the diary, so entries written during this run are not held
            // back.
            Diario.vaciar(applicationContext)
            return Result.success()
        }

        val frp = enforcer.frpSnapshot()
        // Salud en segundo plano: va al diario y al latido.
        val salud = SaludEnSegundoPlano.snapshot(applicationContext)
        Diario.i(applicationContext, "latido.salud", salud)
        // Token FCM de este latido; se guarda como entregado solo después
        // de una respuesta del backend.
        val fcmToken = Registrar.tokenFcmParaLatido(applicationContext)
        // The pending list is captured once, so only the entries sent in this heartbeat are
        // confirmed after a response; entries added meanwhile wait for the next one.
        val pendientes = offline.pendientes()
        val props = DeviceInfo.props(applicationContext)
            .put("restricted", state.restricted)
            .put("lockTaskActive", isLockTaskActive(applicationContext))
            .put("isDeviceOwner", enforcer.isDeviceOwner())
            .put("frpActive", frp.optBoolean("active", false))
            // oemUnlockAllowed may be unknown (absent) — not coerced to false.
            .put("oemUnlockAllowed", frp.opt("oemUnlockAllowed"))
            .put("segundoPlanoSano", salud.opt("sano"))
            .put("exentoDeAhorro", salud.opt("exentoDeAhorro"))
            .put("cubetaDeReposo", salud.opt("cubetaDeReposo"))
            .put("policyReport", enforcer.snapshot())
            .apply {
                // JSONObject.NULL keeps the key present with an explicit null, unlike a plain null
                // which would drop it.
                put("batteryPct", bateria(applicationContext) ?: JSONObject.NULL)
                put("fcmToken", fcmToken ?: JSONObject.NULL)
                put("marcaVersion", marca.versionAplicada ?: JSONObject.NULL)
                put("tieneSecretoOffline", offline.tieneSecreto())
                put("claveOfflineVersion", offline.claveOfflineVersion())
                put(
                    "desbloqueosOffline",
                    JSONArray(pendientes.map {
                        JSONObject()
                            .put("epoca", it.epoca)
                            .put("contador", it.contador)
                            .put("en", Instant.ofEpochMilli(it.enMs).toString())
                    }),
                )
                put("intentosFallidosOffline", offline.intentosFallidos())
            }

        // A null result means no usable response; the token, offline confirmations and commands
        // are then all left for a later heartbeat.
        val rx = backend.heartbeat(props)
        if (rx == null) {
            // Sin respuesta: con el estado del último latido (401 = credencial
            // rechazada) y el Device Owner, InformeLiberacion decide si el
            // agente se retira.
            val rechazada = backend.ultimoEstadoLatido == 401
            if (InformeLiberacion.retirarse(enforcer.isDeviceOwner(), rechazada)) {
                retirar(applicationContext, "credencial_rechazada_sin_device_owner")
            }
            Diario.vaciar(applicationContext)
            // Success is returned even on failure so that the periodic schedule drives retries
            // instead of a WorkManager backoff.
            return Result.success()
        }

        // Hubo respuesta: el token FCM de este latido ya se entregó.
        if (fcmToken != null && state.sentFcmToken != fcmToken) {
            state.sentFcmToken = fcmToken
            Diario.i(applicationContext, "fcm.token_entregado", null)
        }

        // Los desbloqueos offline reportados en este latido quedan confirmados.
        offline.confirmarReportados(pendientes)

        // Aplica el estado remoto que trae la respuesta.
        EstadoRemoto.aplicar(applicationContext, rx.cuerpo)

        val processor = CommandProcessor(applicationContext)
        for (cmd in rx.commands) {
            // Un comando puede retirar el agente; los restantes ya no se ejecutan.
            if (state.retirado) break
            processor.handle(cmd.type, cmd.commandId, cmd.payload)
        }
        // Retirado durante los comandos: se termina aquí.
        if (state.retirado) {
            Diario.vaciar(applicationContext)
            return Result.success()
        }
        // Completa el logo después de los comandos.
        EstadoRemoto.completarLogo(applicationContext, backend)

        // Actualización del agente, si la respuesta trae una.
        rx.agentUpdate?.let { AgentUpdater.applyIfNew(applicationContext, backend, it) }
        Diario.vaciar(applicationContext)
        return Result.success()
    }

    // % de batería para el reporte; null si el sistema no lo da o queda
    // fuera de 0..100.
    private fun bateria(ctx: Context): Int? = runCatching {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The capacity can be negative or out of range on some devices; those values become null.
        bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            .takeIf { it in 0..100 }
    }.getOrNull()

    // True while Lock Task mode is engaged.
    @Suppress("DEPRECATION")
    private fun isLockTaskActive(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Both pinned and locked modes count as active; only NONE gives false.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    companion object {
        private const val UNIQUE_PERIODIC = "heartbeat"
        private const val UNIQUE_IMMEDIATE = "heartbeat-now"

        // Serializa los latidos de este proceso.
        private val TURNO = Any()

        fun enqueuePeriodic(context: Context) {
            // Un agente retirado no vuelve a programar latidos.
            if (LocalState(context).retirado) return
            // Fifteen minutes is WorkManager's minimum periodic interval. KEEP keeps an existing
            // schedule, so repeated calls do not reset its timing.
            val req = PeriodicWorkRequestBuilder<HeartbeatWorker>(15L, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        // Latido inmediato; reemplaza al que esté pendiente.
        fun enqueueImmediate(context: Context) {
            if (LocalState(context).retirado) return
            // REPLACE collapses bursts of requests into a single pending immediate heartbeat.
            val req = OneTimeWorkRequestBuilder<HeartbeatWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_IMMEDIATE, ExistingWorkPolicy.REPLACE, req)
        }

        // Salida definitiva: marca el estado, cancela los latidos programados
        // y lo anota en el diario con el motivo.
        fun retirar(context: Context, motivo: String) {
            // The flag is set before cancelling so that any worker already running sees retirement
            // at its next check.
            LocalState(context).retirado = true
            cancelarTodo(context)
            Diario.i(context, "agente.retirado", JSONObject().put("motivo", motivo))
        }

        private fun cancelarTodo(context: Context) {
            // Failures are swallowed, so retirement still completes if WorkManager is unavailable;
            // the flag alone then blocks both enqueues.
            runCatching {
                val wm = WorkManager.getInstance(context)
                wm.cancelUniqueWork(UNIQUE_PERIODIC)
                wm.cancelUniqueWork(UNIQUE_IMMEDIATE)
            }
        }
    }
}
