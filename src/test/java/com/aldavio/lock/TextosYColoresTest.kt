package com.aldavio.lock

import com.aldavio.lock.marca.Colores
import com.aldavio.lock.marca.TextoPantalla
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TextosYColoresTest {
    @Test
    fun sinContrasteSuficienteLaPaletaVuelveALaDeCustodia() {
        val gris = Colores.paleta("#777777", "#FF0000", "#888888")
        assertEquals(Colores.PRIMARIO_CUSTODIA, gris.primario)
        assertEquals(Colores.FONDO_CUSTODIA, gris.fondo)
        assertEquals(0xFFFF0000.toInt(), gris.acento)
        val marca = Colores.paleta("#0B3D91", null, "#FFFFFF")
        assertEquals(0xFF0B3D91.toInt(), marca.primario)
        assertEquals(0xFFFFFFFF.toInt(), marca.textoSobrePrimario)
    }

    @Test
    fun fechasCuentaRegresivaYRecortes() {
        assertEquals("2 jul 2026", TextoPantalla.fechaCorta("2026-07-02"))
        assertEquals("2026-13-02", TextoPantalla.fechaCorta("2026-13-02"))
        assertEquals("el viernes", TextoPantalla.fechaCorta(" el viernes "))
        assertNull(TextoPantalla.fechaCorta(" "))
        assertEquals("0:01", TextoPantalla.cuentaRegresiva(1))
        assertEquals("0:30", TextoPantalla.cuentaRegresiva(29_001))
        assertEquals("1:00:00", TextoPantalla.cuentaRegresiva(3_600_000))
        assertEquals("0:00", TextoPantalla.cuentaRegresiva(-5))
        assertEquals("ab", TextoPantalla.recortar("ab\uD83D\uDE00", 3))
        assertEquals("ab\uD83D\uDE00", TextoPantalla.recortar("ab\uD83D\uDE00c", 4))
    }
}
