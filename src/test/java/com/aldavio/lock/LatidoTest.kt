package com.aldavio.lock

import android.content.Context
import android.os.BatteryManager
import com.aldavio.lock.offline.CodigoDesbloqueo
import com.aldavio.lock.offline.EstadoOffline
import com.aldavio.lock.offline.candadoOffline
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LatidoTest : Equipo() {
    @Test
    fun elLatidoLlevaLaTelemetriaYConfirmaLosDesbloqueosOffline() {
        val b = backend(AltaTest.ESTADO)
        registrar(b)
        latir()
        estado().restricted = true
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        val codigo = CodigoDesbloqueo.codigo(EstadoOffline(app).secreto!!, 0, 1)
        assertTrue(candadoOffline(app).intentar(codigo) is com.aldavio.lock.offline.CandadoOffline.Resultado.Aceptado)

        latir()

        val t = JSONObject(b.recibidos().last { it.tipo == "heartbeat" }.cuerpo)
        assertEquals(true, t.getBoolean("restricted"))
        assertEquals(80, t.getInt("batteryPct"))
        assertEquals(1, t.getInt("claveOfflineVersion"))
        assertEquals(1, t.getJSONArray("desbloqueosOffline").getJSONObject(0).getInt("contador"))
        assertTrue(candadoOffline(app).pendientes().isEmpty())
    }
}
