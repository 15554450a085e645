package com.aldavio.lock.command

import android.content.Context
import com.aldavio.lock.LockActivity
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.state.LocalState
import java.time.Instant
import org.json.JSONObject

/**
 * La liberación del equipo (RELEASE) y su informe, y la decisión de retirarse cuando el backend
 * ya no acepta la credencial.
 */
object InformeLiberacion {

    /** Retirarse solo si la credencial fue rechazada y el agente ya no es Device Owner. */
    fun retirarse(deviceOwner: Boolean, credencialRechazada: Boolean): Boolean =
        credencialRechazada && !deviceOwner

    /**
     * Levanta todo lo que el agente puso, paso a paso, y guarda el informe. Una liberación vista de
     * nuevo devuelve el informe guardado y no libera nada dos veces.
     */
    fun liberar(context: Context): JSONObject {
        val ctx = context.applicationContext
        val state = LocalState(ctx)
        state.informeLiberacion?.let { guardado -> runCatching { return JSONObject(guardado) } }
        val enforcer = PolicyEnforcer(ctx)
        val pasos = JSONObject()
        var todoOk = true
        fun paso(nombre: String, bloque: () -> JSONObject?) {
            val r = runCatching { bloque() ?: JSONObject().put("ok", true) }
                .getOrElse { JSONObject().put("ok", false).put("error", "${it.javaClass.simpleName}: ${it.message}") }
            if (!r.optBoolean("ok")) todoOk = false
            pasos.put(nombre, r)
        }
        paso("lockTask") { enforcer.applyUnlock(); null }
        paso("pantalla") { state.restricted = false; LockActivity.refrescar(); null }
        paso("baseline") { enforcer.quitarBaseline(); null }
        paso("frp") { enforcer.quitarFrp().let { it.detail.put("ok", it.ok) } }
        paso("deviceOwner") {
            enforcer.renunciarDeviceOwner()
            JSONObject().put("ok", !enforcer.isDeviceOwner())
        }
        val informe = JSONObject()
            .put("liberado", todoOk)
            .put("en", Instant.now().toString())
            .put("pasos", pasos)
        state.informeLiberacion = informe.toString()
        Diario.i(ctx, "liberacion", informe)
        return informe
    }
}
