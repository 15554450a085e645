package com.aldavio.lock.offline

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Corazón puro (sin dependencia de Android) del código de desbloqueo sin
 * conexión: deriva un código numérico de 8 dígitos de la llave privada del
 * dispositivo con HMAC-SHA256 sobre `"desbloqueo|época|contador"`.
 */
object CodigoDesbloqueo {
    private const val MODULO = 100_000_000L // 10^8

    /** Tamaño fijo del código. */
    const val DIGITOS = 8

    /** Épocas aceptadas por delante de la época local (además de la propia). */
    const val EPOCAS_ADELANTE = 2
    /**
     * Counters accepted beyond the last used one for each epoch.
     */
    const val CONTADORES_ADELANTE = 5

    /** Resultado de localizar un código dentro del rango aceptado. */
    data class Coincidencia(val epoca: Int, val contador: Int)

    /**
     * Deriva el código de 8 dígitos numéricos para un `(epoca, contador)` dado.
     *
     * HMAC-SHA256(secreto, UTF-8 "desbloqueo|epoca|contador"), índice de
     * desplazamiento = bits bajos del último byte del digest (&15), ventana de
     * 4 bytes a partir de ese índice con el bit más alto del primero forzado a 0
     * (entero de 31 bits sin signo), y ese entero mod 10⁸ relleno a la izquierda
     * con ceros a 8 dígitos.
     */
    fun codigo(secreto: ByteArray, epoca: Int, contador: Int): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secreto, "HmacSHA256"))
        val digest = mac.doFinal("desbloqueo|$epoca|$contador".toByteArray(Charsets.UTF_8))
        /**
         * off is at most 15, so the 4-byte window ends at index 18 at most and always stays inside
         * the 32-byte digest.
         */
        val off = (digest[31].toInt() and 0x0f)
        /**
         * Masking the first byte with 0x7f keeps n non-negative, so the modulo below yields
         * 0..99,999,999.
         */
        val n = ((digest[off].toInt() and 0x7f) shl 24) or
            ((digest[off + 1].toInt() and 0xff) shl 16) or
            ((digest[off + 2].toInt() and 0xff) shl 8) or
            (digest[off + 3].toInt() and 0xff)
        /**
         * Left padding keeps the length fixed; for example, n = 1,000,000,123 gives 123, shown as
         * "00000123".
         */
        return (n.toLong() % MODULO).toString().padStart(DIGITOS, '0')
    }

    /**
     * Busca [ingresado] entre los códigos de las épocas
     * `[epocaLocal, epocaLocal + EPOCAS_ADELANTE]` (omitiendo las negativas),
     * con contador en `(último usado, último usado + CONTADORES_ADELANTE]`.
     * Devuelve la primera `(época, contador)` que coincide; si no, `null`.
     *
     * `ultimoUsado(época)` es el mayor contador ya aceptado para esa época.
     * La comparación usa `MessageDigest.isEqual` y recorre todo el rango aunque
     * ya haya una coincidencia.
     */
    fun buscar(
        secreto: ByteArray,
        ingresado: String,
        epocaLocal: Int,
        ultimoUsado: (epoca: Int) -> Int,
    ): Coincidencia? {
        // Wrong length or any character outside ASCII '0'..'9' is rejected before any HMAC is
        // computed.
        if (ingresado.length != DIGITOS || ingresado.any { it !in '0'..'9' }) return null
        val ingresadoBytes = ingresado.toByteArray(Charsets.US_ASCII)
        var encontrado: Coincidencia? = null
        for (epoca in epocaLocal..epocaLocal + EPOCAS_ADELANTE) {
            if (epoca < 0) continue
            // A negative last-used value is treated as 0, so the search starts at counter 1.
            val desde = ultimoUsado(epoca).coerceAtLeast(0)
            // Only counters after the last used one are tried, so a code that was already accepted
            // never matches again.
            for (contador in desde + 1..desde + CONTADORES_ADELANTE) {
                val candidato = codigo(secreto, epoca, contador)
                if (MessageDigest.isEqual(candidato.toByteArray(Charsets.US_ASCII), ingresadoBytes)) {
                    // Only the first match is kept, and the loop keeps running, so the work does
                    // not depend on where the match falls.
                    if (encontrado == null) encontrado = Coincidencia(epoca, contador)
                }
            }
        }
        return encontrado
    }

    /** 8 dígitos en dos grupos de 4 (`1234 5678`) para mostrarlos. */
    fun formatear(digitos: String): String =
        if (digitos.length <= 4) digitos else digitos.take(4) + " " + digitos.drop(4)
}
