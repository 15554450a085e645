package com.aldavio.lock.marca

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Copia local (caché) de la marca blanca, lado Android: marca, pantalla de pago y logo.
 *
 * Atomicidad: los archivos se guardan con `AtomicFile` (escritura temporal + rename), para que
 * una lectura nunca vea un archivo a medio escribir.
 */
class MarcaLocal(context: Context) {

    // Los archivos viven bajo almacenamiento cifrado DEL DISPOSITIVO (filesDir del contexto
    // protegido), legible antes del primer desbloqueo.
    private val dir = File(context.applicationContext.createDeviceProtectedStorageContext().filesDir, "marca").apply {
        // mkdirs returns false when the directory already exists, and the result is ignored here.
        mkdirs()
    }

    private val archivoMarca = AtomicFile(File(dir, "marca.json"))
    private val archivoPantalla = AtomicFile(File(dir, "pantalla.json"))
    private val archivoLogo = AtomicFile(File(dir, "logo.bin"))

    // Estado de marca (`logo_sha256`, `version_aplicada`) en SharedPreferences del mismo
    // almacenamiento cifrado del dispositivo.
    private val prefs = context.applicationContext
        .createDeviceProtectedStorageContext()
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Marca guardada, o null si no hay o el archivo no se puede leer o interpretar.
     */
    fun marca(): Marca? {
        val j = leer(archivoMarca) ?: return null
        return runCatching { parsearMarca(j) }.getOrNull()
    }

    /**
     * Guarda la marca recibida como caché vigente. Devuelve la marca aplicada, o null si vino
     * malformada (la caché previa queda intacta).
     */
    fun guardarMarca(json: JSONObject): Marca? {
        // On malformed input nothing is written, and the previous marca.json stays as it was.
        val marca = runCatching { parsearMarca(json) }.getOrNull() ?: return null
        escribir(archivoMarca, aJson(marca).toString().toByteArray(Charsets.UTF_8))
        return marca
    }

    /** `version` de la última marca aplicada. */
    var versionAplicada: String?
        get() = prefs.getString(K_VERSION_APLICADA, null)
        set(value) {
            // commit() writes synchronously, so the value is on disk when the setter returns.
            prefs.edit().putString(K_VERSION_APLICADA, value).commit()
        }

    /** Pantalla guardada, o null si no hay o el archivo no se puede leer o interpretar. */
    fun pantalla(): Pantalla? {
        val j = leer(archivoPantalla) ?: return null
        return runCatching { parsearPantalla(j) }.getOrNull()
    }

    /**
     * Guarda la pantalla recibida como caché vigente. A diferencia de la marca, el archivo SOLO se
     * reescribe cuando la pantalla cambió. Devuelve null si vino malformada.
     */
    fun guardarPantalla(json: JSONObject): Pantalla? {
        val nuevo = runCatching { parsearPantalla(json) }.getOrNull() ?: return null
        // Data-class equality compares the normalized fields, so a payload that differs only in
        // whitespace or ignored keys does not rewrite the file.
        if (pantalla() != nuevo) escribir(archivoPantalla, aJson(nuevo).toString().toByteArray(Charsets.UTF_8))
        return nuevo
    }

    /** SHA-256 hex del logo en caché, o null si no hay (también si falta el archivo). */
    fun logoSha256(): String? {
        val sha = prefs.getString(K_LOGO_SHA, null) ?: return null
        // A tag whose file is gone counts as no logo, so the caller sees null and does not trust a
        // stale hash.
        return sha.takeIf { archivoLogo.baseFile.exists() }
    }

    /**
     * Guarda el logo como caché CON SU ETIQUETA, solo si el hash verifica contra `shaEsperado`
     * y los bytes caben en [MAX_LOGO_BYTES] y son PNG/JPEG/WebP según su magic number.
     * Devuelve false (sin tocar el archivo) si alguna falla.
     */
    fun guardarLogo(bytes: ByteArray, shaEsperado: String): Boolean {
        // The cheap size and magic-number checks run before hashing, so oversized or non-image
        // input is rejected without a digest.
        if (bytes.isEmpty() || bytes.size > MAX_LOGO_BYTES) return false
        if (!esImagen(bytes)) return false
        // The hash is compared without regard to case because sha256() always yields lowercase
        // hex.
        if (!sha256(bytes).equals(shaEsperado, ignoreCase = true)) return false
        escribir(archivoLogo, bytes)
        // The tag is written only after the bytes are in place, so a failed write never leaves a
        // new tag. It is stored lowercase to match what sha256() returns.
        prefs.edit().putString(K_LOGO_SHA, shaEsperado.lowercase()).commit()
        return true
    }

    /** Borra el archivo del logo Y su etiqueta. */
    fun borrarLogo() {
        runCatching { archivoLogo.delete() }
        // The tag is removed even if deleting the file throws, so logoSha256() returns null
        // afterwards either way.
        prefs.edit().remove(K_LOGO_SHA).commit()
    }

    /** Logo en caché decodificado a bitmap, o null si no hay. */
    fun logo(): Bitmap? = runCatching {
        val f = archivoLogo.baseFile
        // This `return` leaves logo() itself, not just the runCatching block.
        if (!f.exists()) return null
        // Cota de memoria ANTES de decodificar: se leen solo las dimensiones (sin píxeles) y se
        // sub-muestrea en potencias de 2 hasta que el lado mayor quede en LADO_MAXIMO_PX o menos.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, bounds)
        // When the file is not a decodable image, bounds decoding returns no bitmap and leaves the
        // dimensions non-positive, so this returns null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var muestreo = 1
        // Worked example: a 2000×1000 logo gives 2000/1 and then 1000/2, both over 512, so it
        // stops at muestreo 4 (500 ≤ 512) and decodes to about 500×250. The division is integer,
        // so the test compares rounded-down values.
        while (maxOf(bounds.outWidth, bounds.outHeight) / muestreo > LADO_MAXIMO_PX) muestreo *= 2
        BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = muestreo })
    }.getOrNull()

    // ── Serialización ────────────────────────────────────────────────────────

    /** Un campo con formato inválido se descarta solo él (null, o el teléfono se omite), no toda
     *  la marca. */
    private fun parsearMarca(o: JSONObject): Marca {
        val telefonos = mutableListOf<Telefono>()
        val arr = o.optJSONArray("telefonos") ?: JSONArray()
        for (i in 0 until arr.length()) {
            // Only accepted numbers count toward the cap, so malformed entries before valid ones
            // do not use up slots.
            if (telefonos.size >= MAX_TELEFONOS) break
            val item = arr.optJSONObject(i) ?: continue
            // The number is trimmed to 30 characters before the digit count, so digits past that
            // cut do not count.
            val numero = TextoPantalla.recortar(item.texto("numero"), 30) ?: continue
            // Solo se guarda un número con al menos 3 dígitos marcables.
            if (TextoPantalla.marcable(numero).count { it.isDigit() } >= 3) {
                telefonos.add(Telefono(TextoPantalla.recortar(item.texto("etiqueta"), 30), numero))
            }
        }
        val sha = o.texto("logoSha256")
            ?.lowercase()?.takeIf { it.matches(Regex("^[a-f0-9]{64}$")) }
        return Marca(
            version = o.texto("version").orEmpty(),
            nombreVisible = TextoPantalla.recortar(o.texto("nombreVisible"), 40),
            colorPrimario = o.texto("colorPrimario"),
            colorAcento = o.texto("colorAcento"),
            colorFondo = o.texto("colorFondo"),
            telefonos = telefonos,
            whatsapp = TextoPantalla.recortar(o.texto("whatsapp"), 30),
            mensajeBloqueo = TextoPantalla.recortar(o.texto("mensajeBloqueo"), 240),
            logoSha256 = sha,
        )
    }

    private fun aJson(m: Marca): JSONObject = JSONObject()
        .put("version", m.version)
        .put("nombreVisible", m.nombreVisible)
        .put("colorPrimario", m.colorPrimario)
        .put("colorAcento", m.colorAcento)
        .put("colorFondo", m.colorFondo)
        .put("telefonos", JSONArray(m.telefonos.map { JSONObject().put("etiqueta", it.etiqueta).put("numero", it.numero) }))
        .put("whatsapp", m.whatsapp)
        .put("mensajeBloqueo", m.mensajeBloqueo)
        .put("logoSha256", m.logoSha256)

    private fun parsearPantalla(o: JSONObject): Pantalla = Pantalla(
        version = o.texto("version").orEmpty(),
        mensajePago = TextoPantalla.recortar(o.texto("mensajePago"), 240),
        monto = TextoPantalla.recortar(o.texto("monto"), 40),
        vencidoDesde = TextoPantalla.recortar(o.texto("vencidoDesde"), 40),
        proximoVence = TextoPantalla.recortar(o.texto("proximoVence"), 40),
        proximoMonto = TextoPantalla.recortar(o.texto("proximoMonto"), 40),
    )

    private fun aJson(p: Pantalla): JSONObject = JSONObject()
        .put("version", p.version)
        .put("mensajePago", p.mensajePago)
        .put("monto", p.monto)
        .put("vencidoDesde", p.vencidoDesde)
        .put("proximoVence", p.proximoVence)
        .put("proximoMonto", p.proximoMonto)

    /** Texto sin espacios en los extremos de un campo; null si falta, es null o queda vacío. */
    private fun JSONObject.texto(clave: String): String? {
        // isNull is true both for a missing key and for an explicit JSON null. Without this check,
        // optString would turn a JSON null into text.
        if (isNull(clave)) return null
        return optString(clave, "").trim().takeIf { it.isNotEmpty() }
    }

    // ── E/S ───────────────────────────────────────────────────────────────────

    private fun leer(archivo: AtomicFile): JSONObject? = runCatching {
        if (!archivo.baseFile.exists()) return null
        JSONObject(String(archivo.readFully(), Charsets.UTF_8))
    }.getOrNull()

    // Escritura atómica: si algo falla, se descarta el temporal y se relanza el error.
    private fun escribir(archivo: AtomicFile, bytes: ByteArray) {
        val out = archivo.startWrite()
        try {
            out.write(bytes)
            archivo.finishWrite(out)
        } catch (e: Throwable) {
            // failWrite discards the temporary file, and the previous committed file stays
            // readable.
            archivo.failWrite(out)
            throw e
        }
    }

    data class Telefono(val etiqueta: String?, val numero: String)

    data class Marca(
        val version: String,
        val nombreVisible: String?,
        val colorPrimario: String?,
        val colorAcento: String?,
        val colorFondo: String?,
        val telefonos: List<Telefono>,
        val whatsapp: String?,
        val mensajeBloqueo: String?,
        val logoSha256: String?,
    )

    data class Pantalla(
        val version: String,
        val mensajePago: String?,
        val monto: String?,
        val vencidoDesde: String?,
        val proximoVence: String?,
        val proximoMonto: String?,
    ) {
        /** ¿Hay algo que mostrar? */
        fun tieneAlgo(): Boolean =
            listOf(mensajePago, monto, vencidoDesde, proximoVence, proximoMonto).any { !it.isNullOrBlank() }
    }

    companion object {
        private const val PREFS = "marca_estado"
        private const val K_LOGO_SHA = "logo_sha256"
        private const val K_VERSION_APLICADA = "version_aplicada"

        /** Techo duro del tamaño del logo aceptado. */
        const val MAX_LOGO_BYTES = 300 * 1024

        /** Tope de teléfonos guardados. */
        const val MAX_TELEFONOS = 3

        /** Lado máximo (px) del bitmap DECODIFICADO del logo: cota dura de píxeles (~1 MB ARGB). */
        private const val LADO_MAXIMO_PX = 512

        /**
         * Always returns 64 lowercase hex characters, two per digest byte.
         */
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun coincideFirma(bytes: ByteArray, firma: IntArray, desplazamiento: Int = 0): Boolean {
            // This guard stops out-of-range reads. For example, the WebP check needs at least 12
            // bytes (offset 8 plus 4).
            if (bytes.size < desplazamiento + firma.size) return false
            // Masking with 0xFF turns signed bytes into 0..255. Without it, 0x89 would read as
            // -119 and never match.
            return firma.indices.all { (bytes[desplazamiento + it].toInt() and 0xFF) == firma[it] }
        }

        /** ¿Los bytes son PNG, JPEG o WebP por magic number? */
        fun esImagen(b: ByteArray): Boolean {
            val png = coincideFirma(b, intArrayOf(0x89, 0x50, 0x4E, 0x47))        // ‰PNG
            val jpeg = coincideFirma(b, intArrayOf(0xFF, 0xD8, 0xFF))             // JPEG
            val webp = coincideFirma(b, intArrayOf(0x52, 0x49, 0x46, 0x46)) &&    // RIFF
                coincideFirma(b, intArrayOf(0x57, 0x45, 0x42, 0x50), desplazamiento = 8) // WEBP
            return png || jpeg || webp
        }
    }
}
