package com.aldavio.lock

import com.aldavio.lock.alta.AltaReceiver
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.offline.candadoOffline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AltaTest : Equipo() {
    @Test
    fun elAltaConUnBoletoEmitidoRegistraElTelefonoYGuardaElEstadoRemoto() {
        val b = backend(ESTADO)
        val (codigo, _) = alta { putExtra(AltaReceiver.EXTRA_BOLETO, b.boleto()) }
        assertEquals(AltaReceiver.GUARDADO, codigo)
        esperar { MarcaLocal(app).pantalla() != null }
        assertTrue(estado().deviceId != null && estado().deviceToken != null)
        assertTrue(candadoOffline(app).tieneSecreto())
        assertEquals("Celulares del Centro", MarcaLocal(app).marca()?.nombreVisible)
        assertEquals("$350.00", MarcaLocal(app).pantalla()?.monto)
    }

    @Test
    fun elAltaYElRegistroAnteBoletosMalformadosDesconocidosYUsados() {
        val b = backend()
        fun consulta() = alta { putExtra(AltaReceiver.EXTRA_CONSULTA, true) }
        fun intentosDeRegistro() = diario().count { it.getString("evento") == "api" &&
            it.getJSONObject("datos").getString("ruta") == "/api/devices/register" }
        assertEquals(AltaReceiver.MALFORMADO, alta { putExtra(AltaReceiver.EXTRA_BOLETO, "corto") }.first)
        assertEquals(AltaReceiver.SIN_REGISTRO to null, consulta())

        alta { putExtra(AltaReceiver.EXTRA_BOLETO, "x".repeat(43)) }
        esperar { estado().boletoMuerto != null }
        assertEquals(AltaReceiver.SIN_REGISTRO to "rechazado:boleto_invalido", consulta())
        latir()
        assertEquals(1, intentosDeRegistro())

        val usado = b.boleto()
        alta { putExtra(AltaReceiver.EXTRA_BOLETO, usado) }
        esperar { estado().deviceId != null }
        assertNull(estado().boletoMuerto)
        assertEquals(AltaReceiver.YA_REGISTRADO, alta { putExtra(AltaReceiver.EXTRA_BOLETO, b.boleto()) }.first)
        assertEquals(AltaReceiver.YA_REGISTRADO, consulta().first)

        estado().deviceId = null
        alta { putExtra(AltaReceiver.EXTRA_BOLETO, usado) }
        esperar { estado().boleto == null }
        assertNull(estado().boletoMuerto)
        assertNull(estado().deviceId)
    }

    companion object {
        const val ESTADO = """{"epoca": 0,
            "marca": {"version": "1", "nombreVisible": "Celulares del Centro",
              "telefonos": [{"etiqueta": "Cobranza", "numero": "+52 55 1234 5678"}]},
            "pantalla": {"version": "1", "monto": "$350.00", "vencidoDesde": "2026-12-05"}}"""
    }
}
