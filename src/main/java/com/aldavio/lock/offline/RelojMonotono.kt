package com.aldavio.lock.offline

/**
 * Fuentes de tiempo que no retroceden al mover la hora del sistema:
 * `elapsedRealtime` y `Settings.Global.boot_count` (sube en cada reinicio),
 * más el reloj de pared.
 *
 * La interfaz permite probar [CandadoOffline] sin depender de valores del
 * sistema.
 */
interface RelojMonotono {
    /**
     * This value resets on reboot, so it only works as an anchor together with arranque().
     */
    fun elapsedMs(): Long
    fun arranque(): Int
    fun ahoraMs(): Long
}
