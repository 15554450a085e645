package com.aldavio.lock.net

import android.content.Context
import com.aldavio.lock.LockActivity
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.offline.candadoOffline
import com.aldavio.lock.policy.PolicyEnforcer
import org.json.JSONObject

/**
 * Aplicación compartida del "estado remoto" que traen las respuestas del backend: los campos
 * offline (`claveOfflineVersion`/`secretoOffline`/`epoca`) y el bloque `marca` (+ `pantalla`).
 * Toda persistencia es best-effort e independiente entre sí: un fallo en un paso nunca tumba los demás.
 */
internal object EstadoRemoto {

    /** Aplica el secreto offline, la época y el bloque `marca`/`pantalla` de [cuerpo], si vienen. */
    fun aplicar(ctx: Context, cuerpo: JSONObject) {
        // Offline goes first, so a failure while saving the brand cannot keep a new secret or
        // epoch from being stored.
        paso(ctx, "offline") { aplicarOffline(ctx, cuerpo) }
        paso(ctx, "marca") {
            cuerpo.optJSONObject("marca")?.let { guardarMarca(ctx, it) }
        }
        paso(ctx, "pantalla") {
            // The screen block is read separately from `marca`, so a response can update one
            // without the other.
            cuerpo.optJSONObject("pantalla")?.let { MarcaLocal(ctx).guardarPantalla(it) }
        }
        // Redibuja la pantalla de bloqueo con la marca nueva.
        LockActivity.refrescar()
    }

    /**
     * Sincroniza el logo guardado con el `logoSha256` de la marca actual. Si ya hay uno aplicado con
     * el mismo hash, sólo marca la versión como aplicada (dedup). Si la marca no trae logo, borra el
     * local. Si no, lo descarga de [backend] y lo guarda verificando el hash; si la descarga o la
     * verificación fallan, queda **pendiente** para un próximo intento. NO toca nombre/colores.
     * Best-effort: cualquier fallo deja el logo actual.
     */
    fun completarLogo(ctx: Context, backend: BackendClient) {
        try {
            val local = MarcaLocal(ctx)
            val marca = local.marca() ?: return
            // Leaving early needs both the applied version and the stored logo to match. A logo
            // deleted or corrupted after applying the version is still downloaded again.
            if (local.versionAplicada == marca.version && logoAlDia(local, marca)) return
            val hashEsperado = marca.logoSha256
            if (hashEsperado == null) {
                local.borrarLogo()
                // With no expected hash, only deleting the logo is needed to count this version as
                // applied.
                local.versionAplicada = marca.version   // marca al día (sin logo)
                LockActivity.refrescar()
                return
            }
            if (local.logoSha256() == hashEsperado) {   // ya aplicado (dedup)
                local.versionAplicada = marca.version
                LockActivity.refrescar()
                return
            }
            // Descarga con tope de 300 KiB; guardarLogo verifica el sha256 esperado.
            val logo = backend.descargarLogo(MarcaLocal.MAX_LOGO_BYTES)
            // The applied version only advances when the hash is verified. On failure it stays
            // behind, and the next call tries again.
            if (logo != null && local.guardarLogo(logo, hashEsperado)) {
                local.versionAplicada = marca.version
                LockActivity.refrescar()
            } else {
                Diario.w(ctx, "marca.logo_pendiente", JSONObject().put("version", marca.version))
            }
        } catch (e: Throwable) {
            // Any exception, including one from the download, is only logged, and the current logo
            // stays.
            Diario.e(ctx, "estado_remoto.fallo", JSONObject().put("paso", "logo").put("error", e.javaClass.simpleName))
        }
    }

    // Al día = el logo guardado coincide con el hash de la marca (o ambos faltan).
    private fun logoAlDia(local: MarcaLocal, marca: MarcaLocal.Marca): Boolean =
        if (marca.logoSha256 == null) local.logoSha256() == null else local.logoSha256() == marca.logoSha256

    // ---- offline / marca / pantalla ----

    private fun aplicarOffline(ctx: Context, data: JSONObject) {
        val offline = candadoOffline(ctx)
        // An explicit JSON null counts as absent. Without this check, optString could return the
        // text "null" as the secret.
        val secreto = if (data.isNull("secretoOffline")) null else data.optString("secretoOffline", "")
        if (!secreto.isNullOrBlank()) {
            // A missing version becomes 0, which guardarSecreto rejects because it is below 1.
            val version = data.optInt("claveOfflineVersion", 0)
            if (offline.guardarSecreto(secreto, version)) {
                Diario.i(ctx, "codigo_offline.secreto_recibido", JSONObject().put("claveOfflineVersion", version))
            } else {
                Diario.w(ctx, "codigo_offline.secreto_invalido", JSONObject().put("claveOfflineVersion", version))
            }
        }
        // La época solo avanza. Si falta, se conserva la local intacta.
        if (data.has("epoca") && !data.isNull("epoca")) {
            // A negative or non-numeric epoch is ignored, so the local epoch stays as it is.
            val epoca = data.optInt("epoca", -1)
            if (epoca >= 0) offline.actualizarEpoca(epoca)
        }
    }

    private fun guardarMarca(ctx: Context, json: JSONObject) {
        val guardada = MarcaLocal(ctx).guardarMarca(json)
        if (guardada == null) {
            // An invalid brand stops here, so the system brand is not applied and no receipt is
            // logged.
            Diario.w(ctx, "marca.invalida", null)
            return
        }
        // Best-effort: un fallo al aplicar la marca del sistema no impide registrar la recepción.
        runCatching { PolicyEnforcer(ctx).aplicarMarcaDelSistema(guardada) }
        Diario.i(
            ctx, "marca.recibida",
            JSONObject().put("version", guardada.version).put("logo", guardada.logoSha256 != null).put("telefonos", guardada.telefonos.size),
        )
    }

    /**
     * Corre un paso aislado; un fallo se registra en el diario como `estado_remoto.fallo` y no sale del objeto.
     */
    private inline fun paso(ctx: Context, nombre: String, bloque: () -> Unit) {
        // The block is inline, so a `return` inside it would return from the caller.
        try {
            bloque()
        } catch (e: Throwable) {
            // Only the exception's class name is logged, never its message.
            Diario.e(ctx, "estado_remoto.fallo", JSONObject().put("paso", nombre).put("error", e.javaClass.simpleName))
        }
    }
}
