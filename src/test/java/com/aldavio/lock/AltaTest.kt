package com.aldavio.lock

import com.aldavio.lock.alta.AltaReceiver
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.offline.candadoOffline
import org.junit.Assert.assertEquals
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

    companion object {
        const val ESTADO = """{"epoca": 0,
            "marca": {"version": "1", "nombreVisible": "Celulares del Centro",
              "telefonos": [{"etiqueta": "Cobranza", "numero": "+52 55 1234 5678"}]},
            "pantalla": {"version": "1", "monto": "$350.00", "vencidoDesde": "2026-12-05"}}"""
    }
}
