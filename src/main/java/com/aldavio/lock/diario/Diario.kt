package com.aldavio.lock.diario

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONObject

/**
 * El diario LOCAL del agente: cada entrada (hora, nivel, evento, datos) va a logcat y queda en
 * memoria hasta que [vaciar] la agrega, una línea JSON por entrada, al archivo del diario en el
 * almacenamiento protegido por dispositivo. Seguro entre hilos.
 */
object Diario {
    private const val TAG = "AldavioLock"
    private const val ARCHIVO = "diario.jsonl"

    private val pendientes = mutableListOf<JSONObject>()

    fun i(ctx: Context, evento: String, datos: JSONObject? = null) = anotar(ctx, "info", evento, datos)
    fun w(ctx: Context, evento: String, datos: JSONObject? = null) = anotar(ctx, "warn", evento, datos)
    fun e(ctx: Context, evento: String, datos: JSONObject? = null) = anotar(ctx, "error", evento, datos)

    /** Anota una entrada con [nivel] "info", "warn" o "error". */
    fun anotar(ctx: Context, nivel: String, evento: String, datos: JSONObject?) {
        val texto = if (datos == null) evento else "$evento $datos"
        when (nivel) {
            "error" -> Log.e(TAG, texto)
            "warn" -> Log.w(TAG, texto)
            else -> Log.i(TAG, texto)
        }
        val entrada = JSONObject()
            .put("en", System.currentTimeMillis())
            .put("nivel", nivel)
            .put("evento", evento)
            .put("datos", datos ?: JSONObject.NULL)
        synchronized(pendientes) { pendientes.add(entrada) }
    }

    /** Agrega las entradas retenidas al archivo del diario y vacía la retención. */
    fun vaciar(ctx: Context) {
        synchronized(pendientes) {
            if (pendientes.isEmpty()) return
            val dir = ctx.applicationContext.createDeviceProtectedStorageContext().filesDir
            File(dir, ARCHIVO).appendText(pendientes.joinToString("") { "$it\n" })
            pendientes.clear()
        }
    }
}
