package com.aldavio.lock.offline

/**
 * Estado persistido del [CandadoOffline].
 */
interface AlmacenOffline {
    /** Secreto offline (32 bytes) actual, o null si aún no se configuró uno. */
    var secreto: ByteArray?
    /** Versión de la clave que decodifica [secreto]. */
    var claveOfflineVersion: Int
    /** Época local (cota inferior anti-rollback). */
    var epocaLocal: Int
    /** Último contador aceptado por época (anti-replay). */
    var ultimosUsados: Map<Int, Int>
    /** Fallos consecutivos acumulados desde la última aceptación. */
    var fallos: Int
    /** Milisegundos restantes de espera pendiente (anclados al [RelojMonotono]). 0 = sin espera. */
    var esperaRestanteMs: Long
    /** Instante monotónico en que se ancló/refrescó [esperaRestanteMs]. */
    var esperaAnclaElapsedMs: Long
    /** Boot count en el instante del ancla. Si cambia, el reloj se reinició y la espera se conserva entera. */
    var esperaArranque: Int
    /** Aceptaciones pendientes de acuse al backend, en orden de llegada. */
    var pendientes: List<DesbloqueoOffline>
}
