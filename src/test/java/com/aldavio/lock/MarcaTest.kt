package com.aldavio.lock

import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.net.EstadoRemoto
import com.aldavio.lock.offline.EstadoOffline
import com.aldavio.lock.offline.candadoOffline
import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MarcaTest : Equipo() {
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)

    @Test
    fun elLogoDeLaMarcaSeDescargaVerificadoYConUnHashErroneoQuedaPendiente() {
        val logo = File(app.cacheDir, "logo.png").apply { writeBytes(png) }
        val b = backend("""{"logo": "${logo.path}", "marca": {"version": "2", "logoSha256": "${"ab".repeat(32)}"}}""")
        registrar(b)
        latir()
        assertNull(MarcaLocal(app).logoSha256())
        assertTrue("marca.logo_pendiente" in eventos())

        estado(b, """{"logo": "${logo.path}", "marca": {"version": "2"}}""")
        latir()
        assertEquals(MarcaLocal.sha256(png), MarcaLocal(app).logoSha256())
        assertEquals("2", MarcaLocal(app).versionAplicada)
    }

    @Test
    fun marcaLocalGuardaHastaTresTelefonosMarcablesYSoloLogosDeImagenVerificados() {
        val m = MarcaLocal(app)
        val numeros = listOf("12", "abc", "+52 1", "555 1234", "66", "777", "888")
        m.guardarMarca(JSONObject().put("telefonos", JSONArray(numeros.map { JSONObject().put("numero", it) })))
        assertEquals(listOf("+52 1", "555 1234", "777"), m.marca()!!.telefonos.map { it.numero })

        val grande = png + ByteArray(MarcaLocal.MAX_LOGO_BYTES)
        assertFalse(m.guardarLogo("hola".toByteArray(), MarcaLocal.sha256("hola".toByteArray())))
        assertFalse(m.guardarLogo(grande, MarcaLocal.sha256(grande)))
        assertFalse(m.guardarLogo(png, MarcaLocal.sha256(grande)))
        assertNull(m.logoSha256())
        assertTrue(m.guardarLogo(png, MarcaLocal.sha256(png).uppercase()))
        assertEquals(MarcaLocal.sha256(png), m.logoSha256())
    }

    @Test
    fun elEstadoRemotoIgnoraUnSecretoInvalidoUnaEpocaNegativaYUnaMarcaInvalida() {
        val secreto = ByteArray(32) { 1 }
        EstadoRemoto.aplicar(app, JSONObject().put("secretoOffline", Base64.getEncoder().encodeToString(secreto))
            .put("claveOfflineVersion", 1).put("epoca", 3).put("marca", JSONObject().put("nombreVisible", "Tienda")))
        EstadoRemoto.aplicar(app, JSONObject().put("secretoOffline", Base64.getEncoder().encodeToString(ByteArray(16)))
            .put("claveOfflineVersion", 2).put("epoca", -1).put("marca", "nada"))
        EstadoRemoto.aplicar(app, JSONObject().put("secretoOffline", Base64.getEncoder().encodeToString(ByteArray(32)))
            .put("claveOfflineVersion", 0))
        assertArrayEquals(secreto, EstadoOffline(app).secreto)
        assertEquals(1, candadoOffline(app).claveOfflineVersion())
        assertEquals(3, candadoOffline(app).epocaLocal())
        assertEquals("Tienda", MarcaLocal(app).marca()!!.nombreVisible)
    }
}
