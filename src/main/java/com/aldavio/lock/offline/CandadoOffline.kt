package com.aldavio.lock.offline

import java.util.Base64

/**
 * Núcleo del candado offline: validación local, anti-replay/anti-rollback, escalamiento
 * de fallos y espera con reloj monotónico.
 *
 * **Reglas invariantes**
 *  - **Efectos sobre estado**: tras aceptar se fija `ultimosUsados[epoca]=contador`, se resetean
 *    fallos a 0 y espera a 0.
 *  - **Escalamiento**: tras cada fallo, `fallos += 1`; si `fallos % 5 == 0` arrancan una espera de
 *    `[30 s, 5 min, 30 min, 4 h, 4 h, …]`, anclada al reloj monotónico. OK la borra.
 *  - La espera nunca se abrevia: cuenta sólo el tiempo real transcurrido desde su ancla; se ancla o
 *    re-ancla al vencer, al contar y al entrar en espera.
 */
class CandadoOffline(
    private val almacen: AlmacenOffline,
    private val reloj: RelojMonotono,
) {
    /**
     * Every rejection gives Invalido without saying why, so the reason a code failed is not
     * revealed.
     */
    sealed class Resultado {
        /** Aceptado: el candado se libera. */
        data class Aceptado(val epoca: Int, val contador: Int) : Resultado()
        /** No se vuelve a probar hasta vencer esta espera (ms restantes). */
        data class EnEspera(val restanteMs: Long) : Resultado()
        /** No aceptado. [esperaMs] > 0 si con este fallo se activó una espera; [fallos] acumulados. */
        data class Invalido(val fallos: Int, val esperaMs: Long) : Resultado()
        /** No hay clave offline instalada: sólo online hasta recibirla. */
        object SinSecreto : Resultado()
    }

    /** ¿Tiene instalada una clave offline válida? (sin ella el dispositivo es online-only). */
    fun tieneSecreto(): Boolean = almacen.secreto?.size == LARGO_SECRETO
    /** Versión de clave almacenada. */
    fun claveOfflineVersion(): Int = almacen.claveOfflineVersion
    /** Época local actual (cota inferior anti-rollback). */
    fun epocaLocal(): Int = almacen.epocaLocal
    /** Cuántos fallos consecutivos lleva el contador de escalamiento. */
    fun intentosFallidos(): Int = almacen.fallos
    /** Aceptaciones aún no acusadas al backend. */
    fun pendientes(): List<DesbloqueoOffline> = almacen.pendientes

    /**
     * Instala/actualiza la clave offline recibida online. [base64] es el secreto en base64 estándar
     * o URL-safe; [version] la versión de la clave. Con secreto nuevo el dispositivo vuelve a ser offline-capaz.
     * Devuelve `false` si el secreto no decodifica a exactamente [LARGO_SECRETO] bytes o si [version] < 1.
     */
    fun guardarSecreto(base64: String, version: Int): Boolean {
        synchronized(CERROJO) {
            // Se recortan sólo los espacios exteriores; primero se prueba base64 estándar y luego URL-safe.
            val trimmed = base64.trim()
            // Standard base64 is tried first. URL-safe is tried only if the standard decoder
            // throws, for example on '-' or '_'.
            val decoded = runCatching { Base64.getDecoder().decode(trimmed) }
                .recoverCatching { Base64.getUrlDecoder().decode(trimmed) }
                .getOrNull()?.takeIf { it.size == LARGO_SECRETO } ?: return false  // datos fuera de contrato: se ignora
            // The version is checked after decoding, and a false return leaves the previous secret
            // and version unchanged.
            if (version < 1) return false
            almacen.secreto = decoded
            almacen.claveOfflineVersion = version
        }
        return true
    }

    /**
     * Cota inferior anti-rollback. Sólo SUBE `epocaLocal`; al avanzar poda `ultimosUsados` de
     * épocas `< epoca` (quedan inalcanzables).
     */
    fun actualizarEpoca(epoca: Int) {
        synchronized(CERROJO) {
            // Equal or lower epochs are ignored, so the epoch can never go backwards.
            if (epoca <= almacen.epocaLocal) return
            almacen.epocaLocal = epoca
            // Counters for earlier epochs are dropped because those epochs can no longer be
            // reached.
            almacen.ultimosUsados = almacen.ultimosUsados.filterKeys { it >= epoca }
        }
    }

    /** Espera restante pendiente en ms ancladas al reloj monotónico (0 = libre). Nunca se abrevia. */
    fun esperaRestanteMs(): Long {
        synchronized(CERROJO) {
            val restanteGuardado = almacen.esperaRestanteMs
            if (restanteGuardado <= 0L) return 0L
            val ahora = reloj.elapsedMs()
            val arranqueAhora = reloj.arranque()
            val anclaElapsed = almacen.esperaAnclaElapsedMs
            // Reloj reiniciado (ahora antes del ancla o arranque distinto): conserva el restante íntegro
            // re-anclando al ahora. Tratarlo como 0 ACORTARÍA la espera.
            if (ahora < anclaElapsed || (arranqueAhora != -1 && arranqueAhora != almacen.esperaArranque)) {
                anclar(restanteGuardado, ahora, arranqueAhora)
                return restanteGuardado
            }
            val transcurrido = ahora - anclaElapsed
            // Example: 300000 ms left, anchored at 1000, with ahora=61000 gives 240000 ms left.
            val nuevo = (restanteGuardado - transcurrido).coerceAtLeast(0L)
            // Expiry is always persisted. Otherwise, once the 10 s threshold is passed, the wait
            // is re-anchored so that a restart keeps only what is really left.
            if (nuevo == 0L) anclar(0L, ahora, arranqueAhora)
            else if (transcurrido >= PERSISTIR_CADA_MS) anclar(nuevo, ahora, arranqueAhora)
            return nuevo
        }
    }

    /** Hace explícita la espera VIVA (re-anclada al ahora). No-op si no hay espera pendiente. */
    fun materializarEspera() {
        synchronized(CERROJO) {
            if (almacen.esperaRestanteMs <= 0L) return
            // esperaRestanteMs() may itself re-anchor. Re-anchoring here again with the same
            // instant keeps the stored remaining time in line with the live value.
            anclar(esperaRestanteMs(), reloj.elapsedMs(), reloj.arranque())
        }
    }

    /**
     * Comprueba un código ingresado offline y actualiza el estado según las reglas invariantes. Síncrona
     * (HMAC local, sin red). Cada aceptación se encola con la hora de pared de [RelojMonotono.ahoraMs]
     * hasta que el backend la acusa (ver [pendientes]/[confirmarReportados]). No encola nada si se rechaza.
     */
    fun intentar(ingresado: String): Resultado {
        return synchronized(CERROJO) {
            val secreto = almacen.secreto ?: return Resultado.SinSecreto   // online-only: no hay clave instalada
            // A stored secret of the wrong size behaves the same as having no secret.
            if (secreto.size != LARGO_SECRETO) return Resultado.SinSecreto
            // Bloqueo vigente ⇒ no se vuelve a probar (la UI lo muestra por [esperaRestanteMs]).
            val faltante = esperaRestanteMs()
            // A code entered while waiting is not checked and does not add to the failure count.
            if (faltante > 0L) return Resultado.EnEspera(faltante)

            val usados = almacen.ultimosUsados
            val epocaLocal = almacen.epocaLocal
            // The lookup gets the last used counter per epoch, or 0 if the epoch has none.
            val acep = CodigoDesbloqueo.buscar(secreto, ingresado, epocaLocal) { usados[it] ?: 0 }

            if (acep == null) {
                // Rechazo uniforme: no distingue el motivo del fallo.
                val nuevo = almacen.fallos + 1
                almacen.fallos = nuevo
                val espera = esperaTrasFallos(nuevo)
                // Reaching a multiple of 5 replaces any previous wait with the new one, anchored
                // at this moment.
                if (espera > 0L) anclar(espera, reloj.elapsedMs(), reloj.arranque())
                return Resultado.Invalido(nuevo, espera)
            }

            // Aceptado: fijar contador, resetear fallos y espera; encolar acuse.
            almacen.ultimosUsados = usados + (acep.epoca to acep.contador)
            almacen.fallos = 0
            anclar(0L, reloj.elapsedMs(), reloj.arranque())
            val pendientes = almacen.pendientes + DesbloqueoOffline(acep.epoca, acep.contador, reloj.ahoraMs())
            // Only the last 20 acceptances are kept, and the oldest unacknowledged ones are
            // dropped.
            almacen.pendientes = pendientes.takeLast(MAX_PENDIENTES)
            Resultado.Aceptado(acep.epoca, acep.contador)
        }
    }

    /**
     * Descarta de la cola las aceptaciones que el backend acusó.
     * Borra por VALOR, no por longitud, para no perder aceptaciones que llegaron durante el acuse.
     */
    fun confirmarReportados(reportados: List<DesbloqueoOffline>) {
        synchronized(CERROJO) {
            if (reportados.isEmpty()) return
            // Matching is by value, so if the same item appears more than once, every copy is
            // removed.
            almacen.pendientes = almacen.pendientes.filter { it !in reportados }
        }
    }

    // ---- interno ----

    private fun anclar(restanteMs: Long, elapsedMs: Long, arranque: Int) {
        // Callers hold CERROJO, and this helper does not lock on its own.
        almacen.esperaRestanteMs = restanteMs
        almacen.esperaAnclaElapsedMs = elapsedMs
        almacen.esperaArranque = arranque
    }

    companion object {
        /** Largo exacto del secreto offline, en bytes. */
        const val LARGO_SECRETO = 32

        private const val SEGUNDO = 1_000L
        private const val MINUTO = 60 * SEGUNDO
        private const val HORA = 60 * MINUTO
        private const val MAX_PENDIENTES = 20
        /** El ancla sólo se reescribe si la espera avanzó al menos esto (evita una escritura por tick). El vencimiento SIEMPRE persiste. */
        private const val PERSISTIR_CADA_MS = 10 * SEGUNDO

        /**
         * The lock is shared by every CandadoOffline in the process, even ones with different
         * stores.
         */
        private val CERROJO = Any()   // serializa el acceso al almacén (monitor)

        /** Espera objetivo tras `fallos` consecutivos. 0 si no es múltiplo de 5; luego escala hasta el tope. */
        fun esperaTrasFallos(fallos: Int): Long {
            // Example: after 4 failures there is no wait, after 5 the wait is 30 s, after 10 it is
            // 5 min, and after 20 or more it is 4 h.
            if (fallos <= 0 || fallos % 5 != 0) return 0L
            return when (fallos) {
                5 -> 30 * SEGUNDO
                10 -> 5 * MINUTO
                15 -> 30 * MINUTO
                else -> 4 * HORA
            }
        }
    }
}
