package com.aldavio.lock

import com.aldavio.lock.offline.AlmacenOffline
import com.aldavio.lock.offline.CandadoOffline
import com.aldavio.lock.offline.CandadoOffline.Resultado
import com.aldavio.lock.offline.CodigoDesbloqueo
import com.aldavio.lock.offline.DesbloqueoOffline
import com.aldavio.lock.offline.RelojMonotono
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CandadoOfflineTest {
    private class Memoria : AlmacenOffline {
        override var secreto: ByteArray? = null
        override var claveOfflineVersion = 0
        override var epocaLocal = 0
        override var ultimosUsados: Map<Int, Int> = emptyMap()
        override var fallos = 0
        override var esperaRestanteMs = 0L
        override var esperaAnclaElapsedMs = 0L
        override var esperaArranque = -1
        override var pendientes: List<DesbloqueoOffline> = emptyList()
    }

    private class Reloj : RelojMonotono {
        var elapsed = 1_000L
        var arranque = 1
        var ahora = 0L
        override fun elapsedMs() = elapsed
        override fun arranque() = arranque
        override fun ahoraMs() = ahora
    }

    private val secreto = ByteArray(32) { (it * 7).toByte() }
    private val reloj = Reloj()
    private val candado = CandadoOffline(Memoria(), reloj).apply {
        guardarSecreto(Base64.getEncoder().encodeToString(secreto), 1)
    }

    private fun codigo(epoca: Int, contador: Int) = CodigoDesbloqueo.codigo(secreto, epoca, contador)

    @Test
    fun lasEsperasEscalanCadaCincoFallosYSeConservanEnterasAlReiniciarseElReloj() {
        val esperas = mutableListOf<Long>()
        for (i in 1..20) {
            val r = candado.intentar("00000000") as Resultado.Invalido
            if (r.esperaMs > 0) esperas += r.esperaMs
            if (r.esperaMs > 0 && i < 20) reloj.elapsed += r.esperaMs
        }
        assertEquals(listOf(30_000L, 300_000L, 1_800_000L, 14_400_000L), esperas)

        reloj.elapsed += 60_000
        val restante = 14_400_000L - 60_000
        assertEquals(restante, candado.esperaRestanteMs())
        reloj.elapsed = 10
        assertEquals(restante, candado.esperaRestanteMs())
        reloj.arranque = 2
        reloj.elapsed += 5_000
        assertEquals(restante, candado.esperaRestanteMs())
        assertEquals(Resultado.EnEspera(restante), candado.intentar(codigo(0, 1)))
    }

    @Test
    fun unCodigoUsadoNoVuelveAServirYLasEpocasSoloSuben() {
        assertEquals(Resultado.Aceptado(0, 1), candado.intentar(codigo(0, 1)))
        assertTrue(candado.intentar(codigo(0, 1)) is Resultado.Invalido)
        candado.actualizarEpoca(3)
        candado.actualizarEpoca(1)
        assertEquals(3, candado.epocaLocal())
        assertTrue(candado.intentar(codigo(0, 2)) is Resultado.Invalido)
        assertEquals(Resultado.Aceptado(3, 1), candado.intentar(codigo(3, 1)))
    }

    @Test
    fun laColaGuardaLasUltimasVeinteAceptacionesYSeConfirmaPorValor() {
        for (n in 1..21) {
            reloj.ahora = n.toLong()
            candado.intentar(codigo(0, n))
        }
        val p = candado.pendientes()
        assertEquals((2..21).toList(), p.map { it.contador })
        candado.confirmarReportados(listOf(p[0], DesbloqueoOffline(0, 99, 0)))
        assertEquals(p.drop(1), candado.pendientes())
    }

    @Test
    fun unCodigoSoloValeHastaDosEpocasYCincoContadoresAdelante() {
        fun buscar(epoca: Int, contador: Int, usado: Int = 0) =
            CodigoDesbloqueo.buscar(secreto, codigo(epoca, contador), 4) { usado }
        assertEquals(CodigoDesbloqueo.Coincidencia(6, 5), buscar(6, 5))
        assertNull(buscar(7, 1))
        assertNull(buscar(3, 1))
        assertNull(buscar(4, 6))
        assertEquals(CodigoDesbloqueo.Coincidencia(4, 6), buscar(4, 6, usado = 1))
        assertNull(buscar(4, 1, usado = 1))
    }
}
