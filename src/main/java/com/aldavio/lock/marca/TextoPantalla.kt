package com.aldavio.lock.marca

import java.util.Locale

/**
 * Adaptación PURA del texto de custodia para la pantalla del Lock: fechas, teléfonos, recortes y
 * cuenta regresiva. Funciones puras (sin Android).
 */
object TextoPantalla {
    private val MESES = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
    private val FECHA = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$")

    /**
     * Una fecha «AAAA-MM-DD» se vuelve corta; lo demás se deja intacto.
     * «2026-07-02» → «2 jul 2026». null o vacío → null.
     */
    fun fechaCorta(texto: String?): String? {
        val t = texto?.trim().orEmpty()
        if (t.isEmpty()) return null
        val m = FECHA.matchEntire(t) ?: return t
        val (y, mo, d) = m.destructured
        // A month outside 01..12 has no abbreviation, so the text comes back unchanged instead of
        // as a partial date.
        val mes = mo.toIntOrNull()?.let { MESES.getOrNull(it - 1) } ?: return t
        val dia = d.toIntOrNull() ?: return t
        // Only the range 1..31 is checked, so «2026-02-31» still becomes «31 feb 2026».
        if (dia !in 1..31) return t
        // toInt strips the leading zero: «02» becomes «2».
        return "${d.toInt()} $mes $y"
    }

    /**
     * Deja del teléfono SOLO lo marcable: dígitos, y un «+» si va al principio.
     */
    fun marcable(numero: String): String {
        // A «+» in any position other than the first is discarded later, so «12+34» becomes
        // «1234».
        val soloMarcable = numero.filter { it.isDigit() || it == '+' }
        return if (soloMarcable.startsWith("+")) {
            "+" + soloMarcable.drop(1).filter { it.isDigit() }
        } else {
            soloMarcable.filter { it.isDigit() }
        }
    }

    /**
     * La cuenta regresiva: «H:MM:SS» si queda al menos una hora, si no «M:SS».
     * Los negativos cuentan como cero.
     */
    fun cuentaRegresiva(ms: Long): String {
        // Rounding up stops the display from reading 0:00 while time remains: 1 ms shows «0:01»
        // and 3 600 000 ms shows «1:00:00».
        val tot = (ms.coerceAtLeast(0L) + 999L) / 1000L // redondeo hacia arriba a segundos enteros
        val h = tot / 3600L
        val mi = (tot % 3600L) / 60L
        val s = tot % 60L
        return when {
            // Locale.ROOT keeps ASCII digits whatever the device language; minutes are not padded
            // when there are no hours.
            h > 0 -> String.format(Locale.ROOT, "%d:%02d:%02d", h, mi, s)
            else -> String.format(Locale.ROOT, "%d:%02d", mi, s)
        }
    }

    /**
     * Recorta a `max` caracteres sin partir un emoji a la mitad. null o vacío → null.
     */
    fun recortar(
        texto: String?,
        max: Int,
    ): String? {
        val t = texto?.trim().orEmpty()
        if (t.isEmpty()) return null
        if (t.length <= max) return t
        // No partir un par sustituto por la mitad.
        val corte = if (Character.isHighSurrogate(t[max - 1])) max - 1 else max
        // Trimming after the cut can make the result shorter than max.
        return t.substring(0, corte).trimEnd()
    }
}
