package com.aldavio.lock

import android.app.admin.DeviceAdminReceiver as AdminDelSistema
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.UserManager
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.policy.PolicyEnforcer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PoliticaTest : Equipo() {
    private fun habilitar() {
        app.sendBroadcast(Intent(AdminDelSistema.ACTION_DEVICE_ADMIN_ENABLED)
            .setComponent(ComponentName(app, DeviceAdminReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun habilitadoComoDeviceOwnerDejaLaPoliticaBaseYSinEllaNada() {
        habilitar()
        var s = PolicyEnforcer(app).snapshot()
        assertFalse(s.getBoolean("deviceOwner"))
        assertFalse(s.getJSONObject("restricciones").getBoolean(UserManager.DISALLOW_FACTORY_RESET))

        hacerDeviceOwner()
        habilitar()
        s = PolicyEnforcer(app).snapshot()
        assertTrue(s.getBoolean("deviceOwner"))
        assertTrue(s.getJSONObject("restricciones").getBoolean(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(s.getJSONObject("restricciones").getBoolean(UserManager.DISALLOW_SAFE_BOOT))
        assertTrue(s.getBoolean("desinstalacionBloqueada"))
    }

    @Test
    fun frpAceptaSoloIdsNumericosVerificadosYLosGuarda() {
        hacerDeviceOwner()
        val p = PolicyEnforcer(app)
        assertFalse(p.aplicarFrp(listOf("cliente@gmail.com")).ok)
        assertFalse(p.aplicarFrp(listOf(" ")).ok)
        assertEquals(emptyList<String>(), estado().frpAccountIds)

        val r = p.aplicarFrp(listOf("123456789012"))
        assertTrue(r.ok && r.detail.getBoolean("verified"))
        assertEquals("123456789012", r.detail.getJSONArray("accounts").getString(0))
        assertEquals(listOf("123456789012"), estado().frpAccountIds)
        assertTrue(p.frpSnapshot().getBoolean("active"))

        assertTrue(p.quitarFrp().ok)
        assertEquals(emptyList<String>(), estado().frpAccountIds)
    }

    @Test
    fun vaciarAgregaLasEntradasAlDiarioEnOrden() {
        Diario.i(app, "prueba.uno")
        Diario.w(app, "prueba.dos", JSONObject().put("n", 2))
        Diario.vaciar(app)
        Diario.e(app, "prueba.tres", null)
        val mias = diario().filter { it.getString("evento").startsWith("prueba.") }
        assertEquals(listOf("prueba.uno", "prueba.dos", "prueba.tres"), mias.map { it.getString("evento") })
        assertEquals(listOf("info", "warn", "error"), mias.map { it.getString("nivel") })
        assertEquals(2, mias[1].getJSONObject("datos").getInt("n"))
    }
}
