package com.aldavio.lock.marca

import kotlin.math.roundToInt

/**
 * La paleta de custodia: el «atuendo» con el que la pantalla se viste.
 *
 * Se deriva del primario, el acento y el fondo que manda la marca; lo que falta, no se entiende o no
 * contrasta cae a los colores de custodia.
 */
object Colores {
    // Los colores de la marca custodia — siempre disponibles.
    const val PRIMARIO_CUSTODIA: Int = 0xFF12161C.toInt()
    const val ACENTO_CUSTODIA: Int = 0xFF2450C8.toInt()
    const val FONDO_CUSTODIA: Int = 0xFFF6F7F9.toInt()
    const val TARJETA_CUSTODIA: Int = 0xFFE9EEF9.toInt()

    /**
     * Contraste mínimo (ratio de luminancia) entre el primario y el fondo de la marca. Por debajo,
     * ambos vuelven a los de custodia.
     */
    const val CONTRASTE_MINIMO = 3.0

    private const val BLANCO = 0xFFFFFFFF.toInt()
    private const val CASI_NEGRO = 0xFF15181E.toInt()

    // Pesos con los que se derivan el resto de tonos, mezclando el fondo hacia el primario.
    private const val PESO_CUERPO = 0.80
    private const val PESO_ROTULO = 0.74
    private const val PESO_PIE = 0.62
    private const val PESO_TARJETA = 0.07
    private const val MEZCLA_OSCURO = 0.12
    private const val PESO_ONDA = 0.22
    private const val PESO_BORDE = 0.14

    /** El atuendo resuelto: un color por cada elemento de la pantalla. */
    data class Paleta(
        val primario: Int,
        val acento: Int,
        val fondo: Int,
        val tarjeta: Int,
        val cuerpo: Int,
        val rotulo: Int,
        val pie: Int,
        val boton: Int,
        val bordeBoton: Int,
        /** El primario translúcido. */
        val onda: Int,
        /** Color del texto DENTRO del botón: blanco o casi-negro, el que lea bien sobre el primario. */
        val textoSobrePrimario: Int,
        /** Si el fondo resultó claro. */
        val fondoClaro: Boolean,
    )

    /**
     * Parsea «#RRGGBB» (el «#» es opcional). Cualquier otra cosa —null, vacío, otra longitud,
     * color con nombre— da null.
     */
    fun parsear(texto: String?): Int? {
        val limpio = texto?.trim()?.removePrefix("#") ?: return null
        if (limpio.length != 6) return null
        if (!limpio.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        /**
         * The OR sets alpha to opaque; toLong avoids overflow for values at or above 0x80000000
         * before going back to Int.
         */
        return (0xFF000000 or limpio.toLong(16)).toInt()
    }

    /**
     * Construye la paleta: los tonos se derivan del primario y del fondo con pesos fijos; si esos dos
     * no contrastan lo suficiente, la paleta cae a la de custodia.
     */
    fun paleta(
        primario: String?,
        acento: String?,
        fondo: String?,
    ): Paleta {
        var colorPrimario = parsear(primario) ?: PRIMARIO_CUSTODIA
        var colorFondo = parsear(fondo) ?: FONDO_CUSTODIA

        // El corte va ANTES de derivar: si el primario no se lee sobre el fondo, caen los dos.
        if (contraste(colorPrimario, colorFondo) < CONTRASTE_MINIMO) {
            colorPrimario = PRIMARIO_CUSTODIA
            colorFondo = FONDO_CUSTODIA
        }

        val colorAcento = parsear(acento) ?: ACENTO_CUSTODIA
        // The 0.4 threshold is on WCAG luminance, not on the channel average; the custody
        // background sits well above it.
        val fondoClaro = luminancia(colorFondo) > 0.4
        // Con la paleta de custodia entera la tarjeta es la de custodia; si no, un tinte del fondo.
        val tarjeta = if (colorPrimario != PRIMARIO_CUSTODIA || colorFondo != FONDO_CUSTODIA) {
            mezclar(colorFondo, colorPrimario, PESO_TARJETA)
        } else {
            TARJETA_CUSTODIA
        }
        val cuerpo = mezclar(colorFondo, colorPrimario, PESO_CUERPO)
        val rotulo = mezclar(colorFondo, colorPrimario, PESO_ROTULO)
        val pie = mezclar(colorFondo, colorPrimario, PESO_PIE)
        // Sobre fondo claro el botón es blanco; sobre fondo oscuro, el fondo con un poco de primario.
        val boton = if (fondoClaro) BLANCO else mezclar(colorFondo, colorPrimario, MEZCLA_OSCURO)
        val bordeBoton = mezclar(colorFondo, colorPrimario, PESO_BORDE)
        val onda = conAlfa(colorPrimario, PESO_ONDA)
        // On a tie white wins; CASI_NEGRO is used instead of pure black, so its ratio tops out
        // slightly below 21.
        val textoSobrePrimario =
            if (contraste(BLANCO, colorPrimario) >= contraste(CASI_NEGRO, colorPrimario)) BLANCO else CASI_NEGRO

        return Paleta(
            primario = colorPrimario,
            acento = colorAcento,
            fondo = colorFondo,
            tarjeta = tarjeta,
            cuerpo = cuerpo,
            rotulo = rotulo,
            pie = pie,
            boton = boton,
            bordeBoton = bordeBoton,
            onda = onda,
            textoSobrePrimario = textoSobrePrimario,
            fondoClaro = fondoClaro,
        )
    }

    /** Luminancia relativa WCAG (0..1). */
    fun luminancia(color: Int): Double {
        fun canal(v: Int): Double {
            val c = v / 255.0
            // The 0.03928 cut-off and the 2.4 exponent are the sRGB linearisation used by WCAG;
            // alpha is ignored.
            return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
        }
        return 0.2126 * canal((color shr 16) and 0xFF) +
            0.7152 * canal((color shr 8) and 0xFF) +
            0.0722 * canal(color and 0xFF)
    }

    /** Ratio de contraste WCAG (1..21). */
    fun contraste(a: Int, b: Int): Double {
        val la = luminancia(a)
        val lb = luminancia(b)
        // Adding 0.05 to both keeps the divisor above zero, so black against black gives 1 and
        // white against black gives 21.
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    /** Mezcla `base` hacia `encima` una fracción `fraccion` (0..1); el resultado es opaco. */
    fun mezclar(
        base: Int,
        encima: Int,
        fraccion: Double,
    ): Int {
        fun canal(
            d: Int,
            u: Int,
            sh: Int,
        ): Int {
            val x = (d shr sh) and 0xFF
            val y = (u shr sh) and 0xFF
            // With fraccion 0 the result is base and with 1 it is encima; for example, channel
            // 0x10 towards 0xF0 at 0.5 gives 0x80.
            return (x + fraccion * (y - x)).roundToInt().coerceIn(0, 255)
        }
        val r = canal(base, encima, 16)
        val g = canal(base, encima, 8)
        val b = canal(base, encima, 0)
        // Alpha is forced to 0xFF, so translucent inputs always give an opaque colour.
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /** El mismo color con la opacidad `alfa` (0..1). */
    fun conAlfa(
        color: Int,
        alfa: Double,
    ): Int {
        // PESO_ONDA 0.22 gives 0.22 × 255 = 56.1, rounded to 56 (0x38).
        val canalAlfa = (alfa * 255.0).roundToInt().coerceIn(0, 255)
        return (canalAlfa shl 24) or (color and 0xFFFFFF)
    }
}
