package com.aldavio.lock.offline

/**
 * Un desbloqueo aceptado sin conexión, guardado como pendiente. [enMs] es la
 * hora LOCAL de la aceptación.
 */
data class DesbloqueoOffline(val epoca: Int, val contador: Int, val enMs: Long)
