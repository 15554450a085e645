package com.aldavio.lock.command

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import com.aldavio.lock.DespertarActivity
import com.aldavio.lock.LockActivity
import com.aldavio.lock.aviso.Avisos
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.net.BackendClient
import com.aldavio.lock.policy.FrpGuard
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.sound.AlarmBeeper
import com.aldavio.lock.state.LocalState
import java.time.Instant
import org.json.JSONObject

/**
 * Ejecuta los comandos pendientes que trae el latido: acuse, ejecución y resultado. Un comando
 * solo queda procesado cuando su resultado llegó al backend; si no, se repite en el próximo latido.
 */
class CommandProcessor(context: Context) {

    private val ctx = context.applicationContext
    private val state = LocalState(ctx)
    private val backend = BackendClient(ctx)
    private val enforcer = PolicyEnforcer(ctx)

    /** Lo que deja un comando: éxito, error, su detalle, el informe que lo reemplaza y la ubicación. */
    private class Salida(
        val ok: Boolean,
        val error: String? = null,
        val detalle: JSONObject? = null,
        val informe: JSONObject? = null,
        val ubicacion: JSONObject? = null,
    )

    fun handle(type: String, commandId: String, payload: JSONObject) {
        if (state.wasProcessed(commandId)) return
        backend.ack(commandId, estado())
        val s = runCatching { ejecutar(type, commandId, payload) }
            .getOrElse { Salida(false, "${it.javaClass.simpleName}: ${it.message}") }
        val informe = s.informe ?: runCatching { enforcer.snapshot() }.getOrElse { JSONObject() }
            .apply { s.detalle?.let { put("detalle", it) } }
        val entregado = backend.result(commandId, s.ok, estado(), informe, s.error, s.ubicacion)
        Diario.anotar(ctx, if (s.ok) "info" else "warn", "comando", JSONObject()
            .put("tipo", type).put("commandId", commandId).put("ok", s.ok)
            .put("error", s.error).put("entregado", entregado))
        if (entregado) state.markProcessed(commandId)
    }

    private fun estado() = if (state.restricted) "LOCKED" else "UNLOCKED"

    private fun ejecutar(type: String, commandId: String, payload: JSONObject): Salida = when (type) {
        "LOCK" -> {
            enforcer.applyLock()
            state.restricted = true
            LockActivity.launch(ctx)
            Salida(true)
        }
        "UNLOCK" -> {
            enforcer.applyUnlock()
            state.restricted = false
            LockActivity.refrescar()
            Salida(true)
        }
        "BEEP" -> {
            val d = AlarmBeeper.start(ctx, payload.optInt("segundos", AlarmBeeper.POR_DEFECTO_SEGUNDOS))
            DespertarActivity.encender(ctx)
            Salida(d.optBoolean("ok"), d.optString("error").ifEmpty { null }, d)
        }
        "BEEP_STOP" -> {
            val d = AlarmBeeper.stop(ctx)
            DespertarActivity.apagar()
            Salida(true, detalle = d)
        }
        "NOTIFY" -> {
            val titulo = if (payload.isNull("titulo")) null else payload.optString("titulo")
            val ok = Avisos.mostrar(ctx, commandId, titulo, payload.optString("mensaje", ""))
            Salida(ok, if (ok) null else "el aviso no se pudo mostrar")
        }
        "FRP_APPLY" -> {
            val ids = payload.optJSONArray("accountIds")?.let { a -> (0 until a.length()).map { a.optString(it) } }
            frp(enforcer.aplicarFrp(ids.orEmpty()))
        }
        "FRP_CLEAR" -> frp(enforcer.quitarFrp())
        "RELEASE" -> {
            val informe = InformeLiberacion.liberar(ctx)
            Salida(informe.optBoolean("liberado"), informe = informe)
        }
        "LOCATE" -> ubicar()
        else -> Salida(false, "tipo desconocido: $type")
    }

    private fun frp(r: FrpGuard.Outcome) =
        Salida(r.ok, r.detail.optString("error").ifEmpty { null }, r.detail)

    /** El fijo más reciente entre los proveedores de ubicación. */
    private fun ubicar(): Salida {
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Salida(false, "sin permiso de ubicación")
        }
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val fijo = lm.allProviders.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return Salida(false, "sin ubicación conocida")
        return Salida(true, ubicacion = JSONObject()
            .put("lat", fijo.latitude)
            .put("lng", fijo.longitude)
            .put("precisionM", fijo.accuracy.toDouble())
            .put("en", Instant.ofEpochMilli(fijo.time).toString()))
    }
}
