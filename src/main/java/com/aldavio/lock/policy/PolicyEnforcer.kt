package com.aldavio.lock.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.UserManager
import com.aldavio.lock.DeviceAdminReceiver
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.state.LocalState
import org.json.JSONObject

/**
 * La política de Device Owner, por DevicePolicyManager. Lo que necesita Device Owner no hace nada
 * si el agente no lo es; los errores del sistema los atrapa quien llama.
 */
class PolicyEnforcer(context: Context) {

    private val ctx = context.applicationContext
    private val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = ComponentName(ctx, DeviceAdminReceiver::class.java)
    private val state = LocalState(ctx)

    fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(ctx.packageName)

    /** Restricciones base, desinstalación bloqueada y, si hay cuentas guardadas, el muro FRP. */
    fun applyBaseline() {
        if (!isDeviceOwner()) return
        RESTRICCIONES_BASE.forEach { dpm.addUserRestriction(admin, it) }
        dpm.setUninstallBlocked(admin, ctx.packageName, true)
        val cuentas = state.frpAccountIds
        if (cuentas.isNotEmpty()) frpGuard().apply(cuentas)
    }

    /** Permite fijar en pantalla (lock task) a este paquete: la LockActivity se fija sola. */
    fun applyLock() {
        if (!isDeviceOwner()) return
        dpm.setLockTaskPackages(admin, arrayOf(ctx.packageName))
    }

    /** Vacía la lista de lock task: el sistema sale del modo fijado, venga de donde venga. */
    fun applyUnlock() {
        if (!isDeviceOwner()) return
        dpm.setLockTaskPackages(admin, emptyArray())
    }

    /** Liberación: quita las restricciones base y el bloqueo de desinstalación. */
    fun quitarBaseline() {
        if (!isDeviceOwner()) return
        RESTRICCIONES_BASE.forEach { dpm.clearUserRestriction(admin, it) }
        dpm.setUninstallBlocked(admin, ctx.packageName, false)
    }

    /** Liberación: renuncia a Device Owner. */
    fun renunciarDeviceOwner() {
        if (!isDeviceOwner()) return
        @Suppress("DEPRECATION")
        dpm.clearDeviceOwnerApp(ctx.packageName)
    }

    /** Nombre de la organización y mensaje de la pantalla de bloqueo del sistema. */
    fun aplicarMarcaDelSistema(marca: MarcaLocal.Marca) {
        if (!isDeviceOwner()) return
        dpm.setOrganizationName(admin, marca.nombreVisible)
        dpm.setDeviceOwnerLockScreenInfo(admin, marca.mensajeBloqueo)
    }

    /** Pone el muro FRP; si queda verificado, guarda las cuentas. */
    fun aplicarFrp(accountIds: List<String>): FrpGuard.Outcome {
        val r = frpGuard().apply(accountIds)
        if (r.ok) {
            state.frpAccountIds = accountIds
            state.frpEverApplied = true
        }
        return r
    }

    /** Quita el muro FRP; si queda vacío, olvida las cuentas. */
    fun quitarFrp(): FrpGuard.Outcome {
        val r = frpGuard().clear(state.frpEverApplied)
        if (r.ok) state.frpAccountIds = emptyList()
        return r
    }

    fun frpSnapshot(): JSONObject = frpGuard().snapshot(state.frpEverApplied)

    /** Informe de política que viaja en el registro, los latidos y los resultados. */
    fun snapshot(): JSONObject {
        val owner = isDeviceOwner()
        val um = ctx.getSystemService(Context.USER_SERVICE) as UserManager
        val restricciones = JSONObject()
        RESTRICCIONES_BASE.forEach { restricciones.put(it, um.hasUserRestriction(it)) }
        return JSONObject()
            .put("deviceOwner", owner)
            .put("restricciones", restricciones)
            .put("desinstalacionBloqueada", owner && runCatching { dpm.isUninstallBlocked(admin, ctx.packageName) }.getOrDefault(false))
            .put("lockTaskPermitido", owner && runCatching { dpm.isLockTaskPermitted(ctx.packageName) }.getOrDefault(false))
            .put("oem", OemQuirks.label())
            .put("frp", frpSnapshot())
    }

    private fun frpGuard() = FrpGuard(ctx, dpm, admin)

    companion object {
        private val RESTRICCIONES_BASE = listOf(
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_SAFE_BOOT,
        )
    }
}
