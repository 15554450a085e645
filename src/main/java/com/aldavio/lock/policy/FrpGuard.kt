package com.aldavio.lock.policy

import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.aldavio.lock.diario.Diario
import org.json.JSONArray
import org.json.JSONObject

/**
 * FRP = el muro de software contra el factory reset: una POLITICA que dice que cuentas pueden autorizar el equipo
 * despues de formatearlo.
 *
 * Solo se aceptan ACCOUNT IDs numericos de Google, nunca correos. Cada op LEE la politica de vuelta y reporta
 * verified contra lo pedido. FRP es API 30+.
 */
class FrpGuard(
    private val context: Context,
    private val dpm: DevicePolicyManager,
    private val admin: ComponentName,
) {

    /** FRP es API 30+. */
    fun supported(): Boolean = Build.VERSION.SDK_INT >= MIN_API

    /** Si el setting de desbloqueo OEM esta activo. `null` si la lectura falla. */
    fun oemUnlockAllowed(): Boolean? =
        runCatching {
            // Missing setting defaults to 0, so it reads as false rather than null.
            Settings.Global.getInt(context.contentResolver, SETTING_OEM_UNLOCK, 0) == 1
        }.getOrNull()

    /** Account IDs autorizados en la politica ahora mismo; vacio si no hay soporte, no hay politica o no esta
     * habilitada. */
    private fun readAccounts(): List<String> {
        if (!supported()) return emptyList()
        // A disabled policy yields an empty list, the same as having no policy.
        return dpm.getFactoryResetProtectionPolicy(admin)
            ?.takeIf { it.isFactoryResetProtectionEnabled }
            ?.factoryResetProtectionAccounts
            .orEmpty()
    }

    /** Avisa a GMS de que la politica FRP cambio, con broadcast dirigido a su paquete. */
    private fun notifyGms() {
        // Scoped to the GMS package so only that package receives it.
        context.sendBroadcast(
            Intent(ACTION_FRP_CONFIG_CHANGED)
                .setPackage(GMSCORE_PACKAGE)
        )
    }

    private fun isValidAccountId(id: String): Boolean = ACCOUNT_ID.matches(id)

    /**
     * Escribe la politica con las cuentas pedidas, confirmado LEYENDO la politica de vuelta en el sistema.
     * `ok=true` solo si lo que quedo escrito coincide con lo pedido; `false` deja la traza con lo que realmente hay.
     * Idempotente: no reescribe si la politica ya es la pedida.
     */
    fun apply(accountIds: List<String>): Outcome {
        val detail = baseDetail("apply")
        // Blank entries are dropped and duplicates collapsed before validation, so " 1234567890 "
        // and "1234567890" count as one account.
        val wanted = accountIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // Validacion de formato antes de tocar el sistema: un correo no es un account ID.
        val invalid = wanted.filterNot { isValidAccountId(it) }
        if (invalid.isNotEmpty()) {
            return Outcome(false, detail.put(
                "error",
                "userId invalido (se espera el numero de Google, no un correo): ${invalid.joinToString()}",
            ))
        }
        // Checked after format validation, so a list of only blanks reports "empty" while a list
        // with an email reports "invalid".
        if (wanted.isEmpty()) {
            // Una politica vacia deja autorizadas las cuentas del cliente, que es como no tener muro.
            return Outcome(false, detail.put(
                "error",
                "lista de cuentas vacia: una politica vacia deja autorizadas las cuentas del cliente, que es como no tener muro",
            ))
        }
        if (!supported()) {
            return Outcome(false, detail.put("error", "FRP necesita Android 11 (API 30); este equipo es API ${Build.VERSION.SDK_INT}"))
        }

        // Any exception from the policy manager or the broadcast becomes ok=false with the
        // exception class and message, never a crash.
        return runCatching {
            // Compared as sets, so order and duplicates don't matter; an identical policy is not
            // rewritten, which keeps repeated calls idempotent.
            if (readAccounts().toSet() != wanted.toSet()) {
                dpm.setFactoryResetProtectionPolicy(
                    admin,
                    FactoryResetProtectionPolicy.Builder()
                        .setFactoryResetProtectionAccounts(wanted)
                        .setFactoryResetProtectionEnabled(true)
                        .build(),
                )
            }
            // GMS is told even when nothing was written, so a repeated apply still re-announces
            // the current policy.
            notifyGms()
            // Read back from the system rather than trusting the write; a policy that is present
            // but disabled reads as empty and fails verification.
            val resultante = readAccounts()
            val aplicada = resultante.toSet() == wanted.toSet()
            detail.put("accounts", JSONArray(resultante))
                .put("verified", aplicada)
            if (!aplicada) {
                detail.put(
                    "error",
                    "la politica no quedo escrita: se pidieron ${wanted.size} cuentas y el sistema devolvio ${resultante.size}",
                )
            }
            Outcome(aplicada, detail)
        }.getOrElse { t ->
            Diario.e(context, "frp.apply_fallo", JSONObject().put("error", "${t.javaClass.simpleName}: ${t.message}"))
            Outcome(false, detail.put("error", "${t.javaClass.simpleName}: ${t.message}"))
        }
    }

    /** Quita el muro: politica en null y verificacion LEYENDO de vuelta. `ok` = el muro quedo vacio en esta
     * verificacion. Si el sistema lanza un error, `ok = !everApplied`: sin muro previo no hay nada que quitar; con
     * [everApplied] no se pudo quitar el muro existente. */
    fun clear(everApplied: Boolean): Outcome {
        val detail = baseDetail("clear").put("everApplied", everApplied)
        // Below API 30 no policy can exist, so clearing is reported as done and verified without
        // calling the system.
        if (!supported()) return Outcome(true, detail.put("verified", true).put("skipped", "api<30"))
        return runCatching {
            dpm.setFactoryResetProtectionPolicy(admin, null)
            notifyGms()
            val despues = readAccounts()
            // Success means the read-back is empty, which also holds when a policy remains but is
            // disabled.
            val liberado = despues.isEmpty()
            detail.put("accounts", JSONArray(despues))
                .put("verified", liberado)
            if (!liberado) detail.put("error", "el muro sigue puesto tras intentar quitarlo: quedan ${despues.size} cuentas")
            Outcome(liberado, detail)
        }.getOrElse { t ->
            Diario.e(context, "frp.clear_fallo", JSONObject().put("error", "${t.javaClass.simpleName}: ${t.message}"))
            // On a thrown error ok depends only on everApplied: with no wall applied before there
            // is nothing to remove, so it still counts as success, but verified stays false.
            Outcome(!everApplied, detail.put("error", "${t.javaClass.simpleName}: ${t.message}").put("verified", false))
        }
    }

    /** Estado actual de la politica. */
    fun snapshot(everApplied: Boolean): JSONObject {
        val detail = baseDetail("snapshot").put("everApplied", everApplied)
        // Below API 30 no policy read is attempted; active is false with an unavailable marker
        // instead of an error.
        if (!supported()) return detail.put("active", false).put("unavailable", "api<30")
        return runCatching {
            val accounts = readAccounts()
            // A policy that exists but is disabled reads as no accounts, so it shows as inactive.
            detail.put("active", accounts.isNotEmpty()).put("accounts", JSONArray(accounts))
        }.getOrElse { t ->
            detail.put("active", false).put("error", "${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * Every result carries the API level and OEM unlock state, so a failed op can be read without
     * further queries.
     */
    private fun baseDetail(op: String): JSONObject = JSONObject()
        .put("op", op)
        .put("supported", supported())
        .put("apiLevel", Build.VERSION.SDK_INT)
        .put("oemUnlockAllowed", oemUnlockAllowed())

    data class Outcome(val ok: Boolean, val detail: JSONObject)

    companion object {
        /** FRP es API 30+. */
        const val MIN_API = 30
        private const val ACTION_FRP_CONFIG_CHANGED = "com.google.android.gms.auth.FRP_CONFIG_CHANGED"
        private const val GMSCORE_PACKAGE = "com.google.android.gms"
        private const val SETTING_OEM_UNLOCK = "oem_unlock_allowed"

        /** Account ID de Google: numerico, de 10 a 32 digitos (el correo NO cabe). */
        private val ACCOUNT_ID = Regex("^[0-9]{10,32}$")
    }
}
