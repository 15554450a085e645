/*
 * Persists the offline unlock state as separate keys in one preferences file in device-protected
 * storage, so it can be read before the user first unlocks after a boot. No value is cached in the
 * object: each getter reads straight from prefs and each setter writes at once, so instances over
 * the same context share the same data. The secret is stored as Base64, the used counters as a
 * JSON object and the pending unlocks as a JSON array. If the stored data cannot be read, these
 * getters return null or an empty value instead of throwing.
 */
package com.aldavio.lock.offline

import android.content.Context
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** [AlmacenOffline] sobre SharedPreferences en el almacenamiento protegido por dispositivo. */
class EstadoOffline(context: Context) : AlmacenOffline {

    // commit() (síncrono) a propósito: garantiza la persistencia antes de seguir.
    private val prefs = context.applicationContext.createDeviceProtectedStorageContext()
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key and text that is not valid Base64 both read as null. Setting null stores a
     * null string, which SharedPreferences treats as removing the key.
     */
    override var secreto: ByteArray?
        get() = prefs.getString(K_SECRETO, null)?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        set(value) {
            prefs.edit().putString(K_SECRETO, value?.let { Base64.getEncoder().encodeToString(it) }).commit()
        }

    override var claveOfflineVersion: Int
        get() = prefs.getInt(K_VERSION, 0)
        set(value) { prefs.edit().putInt(K_VERSION, value).commit() }

    override var epocaLocal: Int
        get() = prefs.getInt(K_EPOCA, 0)
        set(value) { prefs.edit().putInt(K_EPOCA, value).commit() }

    /**
     * JSON object keys are strings, so epochs are written with toString and parsed back with
     * toInt; for example, {2 to 7} is stored as {"2":7}. One malformed key or value makes the
     * whole map read as empty.
     */
    override var ultimosUsados: Map<Int, Int>
        get() = runCatching {
            val o = JSONObject(prefs.getString(K_USADOS, "{}") ?: "{}")
            buildMap { o.keys().forEach { k -> put(k.toInt(), o.getInt(k)) } }
        }.getOrElse { emptyMap() }
        set(value) {
            val o = JSONObject()
            value.forEach { (k, v) -> o.put(k.toString(), v) }
            prefs.edit().putString(K_USADOS, o.toString()).commit()
        }

    override var fallos: Int
        get() = prefs.getInt(K_FALLOS, 0)
        set(value) { prefs.edit().putInt(K_FALLOS, value).commit() }

    override var esperaRestanteMs: Long
        get() = prefs.getLong(K_ESPERA, 0L)
        set(value) { prefs.edit().putLong(K_ESPERA, value).commit() }

    override var esperaAnclaElapsedMs: Long
        get() = prefs.getLong(K_ANCLA, 0L)
        set(value) { prefs.edit().putLong(K_ANCLA, value).commit() }

    /**
     * Defaults to -1, the same value RelojAndroid.arranque returns when boot_count cannot be read.
     */
    override var esperaArranque: Int
        get() = prefs.getInt(K_ARRANQUE, -1)
        set(value) { prefs.edit().putInt(K_ARRANQUE, value).commit() }

    /**
     * Each entry is stored as {"epoca","contador","en"}, with enMs under "en". One bad element
     * discards the whole list, not only that element.
     */
    override var pendientes: List<DesbloqueoOffline>
        get() {
            return runCatching {
                val raw = prefs.getString(K_PENDIENTES, "[]") ?: "[]"
                val arr = JSONArray(raw)
                (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    DesbloqueoOffline(o.getInt("epoca"), o.getInt("contador"), o.getLong("en"))
                }
            }.getOrElse { emptyList() }
        }
        set(value) {
            val arr = JSONArray()
            value.forEach { p ->
                arr.put(JSONObject().put("epoca", p.epoca).put("contador", p.contador).put("en", p.enMs))
            }
            prefs.edit().putString(K_PENDIENTES, arr.toString()).commit()
        }

    /**
     * These names are the stored format: renaming one leaves values saved earlier under the old
     * name unread.
     */
    private companion object {
        const val PREFS = "codigo_offline"
        const val K_SECRETO = "secreto"
        const val K_VERSION = "clave_offline_version"
        const val K_EPOCA = "epoca_local"
        const val K_USADOS = "ultimos_usados"
        const val K_FALLOS = "fallos"
        const val K_ESPERA = "espera_restante_ms"
        const val K_ANCLA = "espera_ancla_elapsed_ms"
        const val K_ARRANQUE = "espera_arranque"
        const val K_PENDIENTES = "pendientes"
    }
}

/** El [CandadoOffline] de producción: [EstadoOffline] + [RelojAndroid]. */
fun candadoOffline(context: Context): CandadoOffline =
    CandadoOffline(EstadoOffline(context), RelojAndroid(context))
