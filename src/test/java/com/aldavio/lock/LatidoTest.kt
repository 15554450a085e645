package com.aldavio.lock

import android.content.Context
import android.os.BatteryManager
import com.aldavio.lock.net.BackendClient
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import com.aldavio.lock.offline.CodigoDesbloqueo
import com.aldavio.lock.offline.EstadoOffline
import com.aldavio.lock.offline.candadoOffline
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

    @Test
    fun un401SiendoDeviceOwnerNoRetiraAlAgente() {
        hacerDeviceOwner()
        registrar(backend())
        estado().deviceToken = "revocado"
        latir()
        assertFalse(estado().retirado)
    }

    @Test
    fun elClienteDescartaComandosYOfertasMalformadosYLogosSobreElTope() {
        var respuesta = ""
        val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { x ->
                val b = respuesta.toByteArray()
                x.sendResponseHeaders(200, b.size.toLong())
                x.responseBody.use { it.write(b) }
            }
            start()
        }
        System.setProperty("aldavio.backend", "http://127.0.0.1:${servidor.address.port}")
        estado().deviceId = "dev1"
        estado().deviceToken = "t"
        fun latido(codigo: String = "104", nombre: String = "1.0.4", sha: String = "a".repeat(64), bytes: String = "10"): BackendClient.HeartbeatResponse {
            respuesta = """{"commands":[{"type":"LOCK"},{"commandId":"c1"},{"commandId":" ","type":"LOCK"},"x",
                {"commandId":"c2","type":"BEEP"}],"agentUpdate":{"versionCode":$codigo,"versionName":"$nombre",
                "sha256":"$sha","sizeBytes":$bytes}}"""
            return BackendClient(app).heartbeat(JSONObject())!!
        }
        assertEquals(listOf("c2"), latido().commands.map { it.commandId })
        assertEquals(104L, latido().agentUpdate!!.versionCode)
        assertNull(latido(codigo = "0").agentUpdate)
        assertNull(latido(nombre = " ").agentUpdate)
        assertNull(latido(sha = "zz").agentUpdate)
        assertNull(latido(bytes = "0").agentUpdate)
        respuesta = "x".repeat(20_000)
        assertNull(BackendClient(app).descargarLogo(19_999))
        assertEquals(20_000, BackendClient(app).descargarLogo(20_000)!!.size)
        servidor.stop(0)
    }
}
