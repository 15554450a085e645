package com.aldavio.lock.state

import android.content.Context
import org.json.JSONArray

/**
 * Persistencia mínima en SharedPreferences del almacenamiento protegido por dispositivo.
 *
 * Campos persistidos:
 *  - deviceId: id asignado por el backend.
 *  - deviceToken: token del dispositivo.
 *  - boleto / boletoMuerto: boleto del alta y boleto muerto.
 *  - processedCommandIds: defensa contra commands duplicados.
 *  - volumenAlarmaPrevio: volumen de alarma guardado para restaurarlo.
 *  - frpAccountIds: lista de cuentas FRP.
 */
class LocalState(context: Context) {

    /**
     * Device-protected storage can be read before the user first unlocks after a reboot. Anything
     * stored here is available in that state.
     */
    private val prefs = context.applicationContext
        .createDeviceProtectedStorageContext()
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Like every setter in this class, this commits synchronously, so the value is on disk when
     * the assignment returns.
     */
    var restricted: Boolean
        get() = prefs.getBoolean(K_RESTRICTED, false)
        set(v) { prefs.edit().putBoolean(K_RESTRICTED, v).commit() }

    var deviceId: String?
        get() = prefs.getString(K_DEVICE_ID, null)
        set(v) = commitString(K_DEVICE_ID, v)

    var deviceToken: String?
        get() = prefs.getString(K_DEVICE_TOKEN, null)
        set(v) = commitString(K_DEVICE_TOKEN, v)

    /** Boleto del alta. */
    var boleto: String?
        get() = prefs.getString(K_BOLETO, null)
        set(v) = commitString(K_BOLETO, v)

    /** Boleto muerto. */
    var boletoMuerto: String?
        get() = prefs.getString(K_BOLETO_MUERTO, null)
        set(v) = commitString(K_BOLETO_MUERTO, v)

    // =========================================================================
    // Estado de push (FCM)
    // =========================================================================
    var fcmTokenActual: String?
        get() = prefs.getString(K_FCM_TOKEN_ACTUAL, null)
        set(v) = commitString(K_FCM_TOKEN_ACTUAL, v)
    /** Último token enviado al backend. */
    var sentFcmToken: String?
        get() = prefs.getString(K_SENT_FCM_TOKEN, null)
        set(v) = commitString(K_SENT_FCM_TOKEN, v)

    // =========================================================================
    // Estado FRP
    // =========================================================================

    /** Ids de cuentas FRP, guardados separados por comas. */
    var frpAccountIds: List<String>
        get() {
            // An absent key gives an empty list. The setter stores null for an empty list, so both
            // read back the same way.
            val raw = prefs.getString(K_FRP_ACCOUNTS, null) ?: return emptyList()
            // Blank entries and surrounding spaces are dropped, so "a, ,b" reads as [a, b]. An id
            // that contains a comma cannot round-trip through this format.
            return raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        }
        set(v) = commitString(K_FRP_ACCOUNTS, v.joinToString(",").ifEmpty { null })

    /** true en cuanto se aplicó FRP alguna vez. */
    var frpEverApplied: Boolean
        get() = prefs.getBoolean(K_FRP_EVER_APPLIED, false)
        set(v) { prefs.edit().putBoolean(K_FRP_EVER_APPLIED, v).commit() }

    // =========================================================================
    // Volumen y estado de alarma
    // =========================================================================

    /** Volumen de alarma previo. -1 = sin valor guardado. */
    var volumenAlarmaPrevio: Int
        get() = prefs.getInt(K_VOL_ALARMA, -1)
        set(v) { prefs.edit().putInt(K_VOL_ALARMA, v).commit() }

    // =========================================================================
    // Estado de desactivación
    // =========================================================================

    /** Informe de liberación. */
    var informeLiberacion: String?
        get() = prefs.getString(K_INFORME_LIBERACION, null)
        set(v) = commitString(K_INFORME_LIBERACION, v)

    /** Retiro ya aplicado localmente. */
    var retirado: Boolean
        get() = prefs.getBoolean(K_RETIRADO, false)
        set(v) { prefs.edit().putBoolean(K_RETIRADO, v).commit() }

    // =========================================================================
    // Estado de actualización silenciosa
    // =========================================================================

    /** versionCode del último APK cuya instalación se intentó; -1 = ninguno. */
    var agentUpdateAttemptVersion: Long
        get() = prefs.getLong(K_AGENT_UPDATE_VERSION, -1L)
        set(v) { prefs.edit().putLong(K_AGENT_UPDATE_VERSION, v).commit() }

    /**
     * Wall-clock time in milliseconds of the last install attempt. 0 means no attempt has been
     * recorded.
     */
    var agentUpdateAttemptAt: Long
        get() = prefs.getLong(K_AGENT_UPDATE_AT, 0L)
        set(v) { prefs.edit().putLong(K_AGENT_UPDATE_AT, v).commit() }

    /**
     * This read is not under the lock. It sees whichever list was last committed.
     */
    fun wasProcessed(commandId: String): Boolean = processed().contains(commandId)

    fun markProcessed(commandId: String) {
        // The lock belongs to the companion object, so it is shared by every LocalState instance.
        // Without it, two instances could each read the list, add an id and commit, and one write
        // would overwrite the other.
        synchronized(CERROJO_PROCESADOS) {
            val list = processed()
            // A duplicate id returns before any write, so marking an id twice changes nothing on
            // disk.
            if (commandId in list) return
            list.add(commandId)
            // Only the newest 200 ids are kept, in insertion order. Adding a 201st drops the
            // oldest, and wasProcessed then answers false for that dropped id.
            val trimmed = if (list.size > MAX_PROCESSED) list.takeLast(MAX_PROCESSED) else list
            prefs.edit().putString(K_PROCESSED, JSONArray(trimmed).toString()).commit()
        }
    }

    // Ids ya procesados; lista vacía si no hay nada guardado o no se puede leer.
    private fun processed(): MutableList<String> {
        // A failed read or unparsable JSON gives an empty list, so every command then counts as
        // not yet processed.
        val raw = runCatching { prefs.getString(K_PROCESSED, null) }.getOrNull() ?: return mutableListOf()
        return runCatching {
            val arr = JSONArray(raw)
            MutableList(arr.length()) { i -> arr.getString(i) }
        }.getOrElse { mutableListOf() }
    }

    private fun commitString(key: String, value: String?) {
        // commit() (no apply()) para que el valor quede en disco antes de devolver.
        prefs.edit().putString(key, value).commit()
    }

    companion object {
        private const val PREFS = "agent_state"
        private const val K_RESTRICTED = "restricted"
        private const val K_DEVICE_ID = "device_id"
        private const val K_DEVICE_TOKEN = "device_token"
        private const val K_BOLETO = "boleto_alta"
        private const val K_BOLETO_MUERTO = "boleto_muerto"
        private const val K_FCM_TOKEN_ACTUAL = "fcm_token_actual"
        private const val K_SENT_FCM_TOKEN = "sent_fcm_token"
        private const val K_PROCESSED = "processed_command_ids"

        // FRP
        private const val K_FRP_ACCOUNTS = "frp_account_ids"
        private const val K_FRP_EVER_APPLIED = "frp_ever_applied"

        // Volumen y alarma
        private const val K_VOL_ALARMA = "volumen_alarma_previo"

        // Estado de desactivación
        private const val K_INFORME_LIBERACION = "informe_liberacion"
        private const val K_RETIRADO = "retirado"

        // Actualización silenciosa
        private const val K_AGENT_UPDATE_VERSION = "agent_update_attempt_version"
        private const val K_AGENT_UPDATE_AT = "agent_update_attempt_at"

        /**
         * This caps the size of the stored JSON array of command ids.
         */
        private const val MAX_PROCESSED = 200

        /** Serializa markProcessed. */
        private val CERROJO_PROCESADOS = Any()
    }
}
