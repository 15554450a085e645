/*
 * Talks to the MDM backend over HTTP for one device: registration, heartbeats that return pending
 * commands and an optional agent update offer, command ack, result and lookup, and downloads of
 * the logo and the agent APK. JSON calls go through enviar, which writes the body, reads the
 * response from the input or error stream, logs to Diario under a grouped path, and turns every
 * outcome into a Respuesta, with estado -1 when an exception occurs. request reduces that to a
 * body or null. The device id and token come from LocalState, except in register, which sends a
 * token supplied by the caller. The two downloads open their own connections so they can stream
 * under a byte cap.
 */
package com.aldavio.lock.net

import android.content.Context
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.state.LocalState
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP del backend MDM. Toda llamada es bloqueante: ejecutar SIEMPRE desde
 * un hilo secundario. Errores de red devuelven null / false.
 */
class BackendClient(context: Context) {

    private val ctx = context.applicationContext
    private val state = LocalState(context)
    private val base = System.getProperty("aldavio.backend", "https://mdm.backend.example").trimEnd('/')

    /** Heartbeat devuelve comandos Y (opcional) la versión de agente disponible. */
    data class HeartbeatResponse(
        val commands: List<PendingCommand>,
        val agentUpdate: AgentUpdate?,
        val cuerpo: JSONObject,
    )

    /** Comando pendiente. */
    data class PendingCommand(val commandId: String, val type: String, val payload: JSONObject)

    /** Actualización de agente disponible. */
    data class AgentUpdate(
        val versionCode: Long,
        val versionName: String,
        val sha256: String,
        val sizeBytes: Long,
    )

    /** POST /api/devices/register, autenticado con el boleto como Bearer. */
    fun register(
        boleto: String,
        props: JSONObject,
        fcmToken: String?,
        policyReport: JSONObject,
    ): Respuesta {
        // The toString round trip copies props, so the put calls never change the caller's object.
        // A null fcmToken is sent as JSON null, because org.json would drop the key if put were
        // given a Kotlin null.
        val body = JSONObject(props.toString())
            .put("fcmToken", fcmToken ?: JSONObject.NULL)
            .put("policyReport", policyReport)
        return enviar("POST", "/api/devices/register", body, token = boleto)
    }

    /**
     * POST /api/devices/:id/heartbeat -> comandos pendientes + actualización (si hay).
     * null si no hay credenciales, si falla la red o si el HTTP no es 2xx. Deja en
     * [ultimoEstadoLatido] el código HTTP.
     */
    fun heartbeat(telemetry: JSONObject): HeartbeatResponse? {
        // When there is no id or token, no network call is made and ultimoEstadoLatido keeps its
        // previous value.
        val id = state.deviceId ?: return null
        val token = state.deviceToken ?: return null
        // The status is stored before the ok check, so failures are recorded too, including -1
        // from an exception.
        val r = enviar("POST", "/api/devices/$id/heartbeat", telemetry, token = token).also {
            ultimoEstadoLatido = it.estado
        }
        if (!r.ok) return null
        // enviar gives a null cuerpo for a 2xx response that is not JSON. It is treated as empty,
        // which means no commands and no update.
        val cuerpo = r.cuerpo ?: JSONObject()
        return HeartbeatResponse(
            commands = parseCommands(cuerpo.optJSONArray("commands")),
            agentUpdate = parseAgentUpdate(cuerpo.optJSONObject("agentUpdate")),
            cuerpo = cuerpo,
        )
    }

    /** Código HTTP del último heartbeat (-1 si hubo fallo de red). */
    var ultimoEstadoLatido: Int = 0
        /**
         * Only heartbeat writes this value. It stays 0 until the first heartbeat reaches enviar.
         */
        private set

    /**
     * GET /api/devices/:id/marca/logo -> bytes del logo, descargados con Bearer
     * deviceToken. null ante HTTP no 2xx, error de red o si excede [maxBytes].
     */
    fun descargarLogo(maxBytes: Int): ByteArray? {
        val id = state.deviceId ?: return null
        val token = state.deviceToken ?: return null
        val inicio = System.currentTimeMillis()
        val conn = (URL("$base/api/devices/$id/marca/logo").openConnection() as HttpURLConnection)
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.setRequestProperty("Authorization", "Bearer $token")
        return try {
            val estado = conn.responseCode
            if (estado !in 200..299) {
                Diario.w(ctx, "marca.logo.descarga", JSONObject()
                    .put("estado", estado).put("ms", System.currentTimeMillis() - inicio))
                return null
            }
            // contentLengthLong is -1 when the length is unknown, so such responses pass here and
            // the cap is enforced while reading.
            if (conn.contentLengthLong > maxBytes) return null
            val salida = ByteArrayOutputStream()
            val excedido = conn.inputStream.use { entrada ->
                val buf = ByteArray(16384)
                var excede = false
                while (true) {
                    val leidos = entrada.read(buf)
                    if (leidos < 0) break
                    // The check runs before writing, so salida never holds more than maxBytes.
                    // With maxBytes 20000, after one 16384-byte read the next full read would make
                    // 32768, so the loop stops and the call returns null without logging.
                    if (salida.size() + leidos > maxBytes) { excede = true; break }
                    salida.write(buf, 0, leidos)
                }
                excede
            }
            if (excedido) return null
            Diario.i(ctx, "marca.logo.descarga", JSONObject().put("estado", estado)
                .put("bytes", salida.size()).put("ms", System.currentTimeMillis() - inicio))
            salida.toByteArray()
        } catch (e: Throwable) {
            Diario.w(ctx, "marca.logo.descarga", JSONObject()
                .put("ms", System.currentTimeMillis() - inicio)
                .put("error", e.javaClass.simpleName))
            null
        } finally {
            // This also runs for the early returns inside try.
            conn.disconnect()
        }
    }

    /**
     * GET /api/devices/:id/agent.apk -> guarda el APK del agente en [destination]
     * (streaming a disco, sin cargarlo en memoria). Devuelve el tamaño exacto
     * escrito o null ante error de red/HTTP.
     */
    fun downloadLatestAgent(destination: File, maxBytes: Long): Long? {
        val id = state.deviceId ?: return null
        val token = state.deviceToken ?: return null
        val ruta = "/api/devices/$id/agent.apk"
        val inicio = System.currentTimeMillis()
        val conn = (URL("$base$ruta").openConnection() as HttpURLConnection)
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/vnd.android.package-archive")
        return try {
            val estado = conn.responseCode
            if (estado !in 200..299) {
                // The error body may be missing, in which case it becomes an empty string. It is
                // cut to 200 chars for the log.
                val cuerpo = conn.errorStream?.bufferedReader()?.use { it.readText() }
                    .orEmpty().take(200)
                Diario.w(ctx, "agent.update.download", JSONObject()
                    .put("estado", estado).put("cuerpo", cuerpo)
                    .put("ms", System.currentTimeMillis() - inicio))
                // On this path and on every later failure, destination is deleted, so a leftover
                // or partial file is removed when null is returned.
                destination.delete()
                return null
            }
            // Si el backend declara más que el cap local, no se transfiere nada.
            val declarado = conn.contentLengthLong
            if (declarado > maxBytes) {
                Diario.e(ctx, "agent.update.download", JSONObject()
                    .put("error", "archivo demasiado grande").put("bytes", declarado))
                destination.delete()
                return null
            }
            val escritos = conn.inputStream.use { entrada ->
                destination.outputStream().use { salida ->
                    val buf = ByteArray(65536)
                    var total = 0L
                    while (true) {
                        val n = entrada.read(buf)
                        if (n < 0) break
                        total += n
                        // The total is counted before writing, so the file never goes past
                        // maxBytes. The thrown IllegalStateException is handled by the catch
                        // below, which deletes the partial file.
                        if (total > maxBytes) error("archivo demasiado grande")
                        salida.write(buf, 0, n)
                    }
                    // The bytes are forced to the storage device before the size is returned and
                    // the stream closes.
                    salida.fd.sync()
                    total
                }
            }
            Diario.i(ctx, "agent.update.download", JSONObject()
                .put("estado", estado).put("bytes", escritos)
                .put("ms", System.currentTimeMillis() - inicio))
            escritos
        } catch (e: Throwable) {
            destination.delete()
            Diario.w(ctx, "agent.update.download", JSONObject()
                .put("ms", System.currentTimeMillis() - inicio)
                .put("error", "${e.javaClass.simpleName}: ${e.message}"))
            null
        } finally {
            conn.disconnect()
        }
    }

    /** POST /api/commands/:id/ack. */
    fun ack(commandId: String, deviceStateBefore: String?) {
        // The response is ignored. A null deviceStateBefore removes the key, so the field is
        // omitted, not sent as null.
        request("POST", "/api/commands/$commandId/ack",
            JSONObject().put("deviceStateBefore", deviceStateBefore), state.deviceToken)
    }

    /**
     * POST /api/commands/:id/result. [location]: geoubicación opcional que se
     * adjunta al resultado. Devuelve si el resultado llegó (HTTP 2xx).
     */
    fun result(
        commandId: String, success: Boolean, deviceStateAfter: String?,
        policyReport: JSONObject?, error: String?, location: JSONObject? = null,
    ): Boolean {
        // Null fields are left out of the JSON for the same reason as in ack.
        val body = JSONObject().put("success", success)
            .put("deviceStateAfter", deviceStateAfter)
            .put("policyReport", policyReport)
            .put("error", error)
        if (location != null) body.put("location", location)
        // request returns a non-null body for any 2xx, even an unparseable one, so this is true
        // exactly when the HTTP status is 2xx.
        return request("POST", "/api/commands/$commandId/result", body, state.deviceToken) != null
    }

    /** GET /api/commands/:id. */
    fun getCommand(commandId: String): JSONObject? =
        request("GET", "/api/commands/$commandId", null, state.deviceToken)

    // ----- internals -----

    private fun parseCommands(arr: JSONArray?): List<PendingCommand> {
        if (arr == null) return emptyList()
        val out = mutableListOf<PendingCommand>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects, or that lack a non-blank commandId or type, are
            // skipped without logging. A missing payload becomes an empty object.
            val o = arr.optJSONObject(i) ?: continue
            val cid = o.optString("commandId", "").takeIf { it.isNotBlank() } ?: continue
            val type = o.optString("type", "").takeIf { it.isNotBlank() } ?: continue
            out.add(PendingCommand(cid, type, o.optJSONObject("payload") ?: JSONObject()))
        }
        return out
    }

    /** Valida la oferta de actualización del agente; null si falta o es inválida. */
    private fun parseAgentUpdate(o: JSONObject?): AgentUpdate? {
        if (o == null) return null
        val code = o.optLong("versionCode", -1L)
        val name = o.optString("versionName", "").trim()
        // The hash is lowercased so that uppercase hex is accepted. It must then be exactly 64 hex
        // chars.
        val sha = o.optString("sha256", "").trim().lowercase()
        val size = o.optLong("sizeBytes", -1L)
        // The -1 defaults fail the positivity checks, so a missing versionCode or sizeBytes
        // rejects the whole offer.
        val valida = code > 0L && name.isNotEmpty() &&
            sha.matches(Regex("^[a-f0-9]{64}$")) && size > 0L
        if (!valida) {
            Diario.e(ctx, "agent.update.manifest", JSONObject().put("error", "manifiesto invalido"))
            return null
        }
        return AgentUpdate(code, name, sha, size)
    }

    /** Hace la llamada y devuelve el cuerpo JSON si 2xx; si no, null. */
    private fun request(
        method: String, path: String, body: JSONObject?, token: String?,
    ): JSONObject? {
        val r = enviar(method, path, body, token)
        // A 2xx response with a null cuerpo, meaning a non-JSON body, is still reported as success
        // with an empty object.
        if (r.ok) return r.cuerpo ?: JSONObject()
        return null
    }

    /** Resultado crudo de una llamada. */
    data class Respuesta(val estado: Int, val cuerpo: JSONObject?, val error: String?) {
        /**
         * estado is -1 after an exception, so ok is false.
         */
        val ok: Boolean get() = estado in 200..299
    }

    /**
     * Ejecuta una llamada y la registra en el diario LOCAL (método, ruta agrupada,
     * estado HTTP, duración; en respuestas de error, el cuerpo truncado a 200
     * chars). 401/403 quedan como `error`, el resto de fallos HTTP como `warn`.
     */
    private fun enviar(method: String, path: String, body: JSONObject?, token: String?): Respuesta {
        val inicio = System.currentTimeMillis()
        val ruta = agrupable(path)
        // path is appended as given and must start with "/".
        val conn = (URL("$base$path").openConnection() as HttpURLConnection)
        conn.requestMethod = method
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        // doOutput and the content type are set only when there is a body, so a GET without a body
        // writes nothing.
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
        }
        return try {
            if (body != null) {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val estado = conn.responseCode
            // errorStream can be null, and then texto is empty.
            val stream = if (estado in 200..299) conn.inputStream else conn.errorStream
            val texto = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val ms = System.currentTimeMillis() - inicio
            if (estado !in 200..299) {
                // Auth rejections (401 or 403) are logged at error level, and all other non-2xx
                // statuses at warn.
                Diario.anotar(ctx, if (estado == 401 || estado == 403) "error" else "warn", "api",
                    JSONObject().put("metodo", method).put("ruta", ruta).put("estado", estado)
                        .put("ms", ms).put("cuerpo", texto.take(200)))
                val cuerpo = runCatching { JSONObject(texto) }.getOrNull()
                // error is filled only when the body parses and its "error" field is present, not
                // JSON null and not blank. Both {"error":null} and {"error":" "} give null.
                val error = cuerpo
                    ?.let { if (it.isNull("error")) null else it.optString("error", "") }
                    ?.takeIf { it.isNotBlank() }
                Respuesta(estado, cuerpo, error)
            } else {
                Diario.i(ctx, "api", JSONObject().put("metodo", method).put("ruta", ruta)
                    .put("estado", estado).put("ms", ms))
                // A blank 2xx body becomes an empty object, while a non-blank body that is not
                // JSON becomes null.
                val cuerpo = if (texto.isBlank()) JSONObject()
                    else runCatching { JSONObject(texto) }.getOrNull()
                Respuesta(estado, cuerpo, null)
            }
        } catch (e: Throwable) {
            Diario.w(ctx, "api", JSONObject().put("metodo", method).put("ruta", ruta)
                .put("ms", System.currentTimeMillis() - inicio)
                .put("error", "${e.javaClass.simpleName}: ${e.message}"))
            // This single shape covers connection, write and read failures. The cause appears only
            // in the log.
            Respuesta(-1, null, null)
        } finally {
            conn.disconnect()
        }
    }

    /** Segmentos con ids opacos (>=12 chars con dígito+letra) → `:id` para agrupar. */
    private fun agrupable(path: String): String = path.split("/").joinToString("/") { s ->
        val opaco = s.length >= 12 && s.any { it.isDigit() } && s.any { it.isLetter() }
        // For "/api/devices/a1b2c3d4e5f6/heartbeat", the 12-char segment has both digits and
        // letters and becomes ":id", while "heartbeat" has no digit and stays. A purely numeric or
        // shorter id would not be grouped.
        if (opaco) ":id" else s
    }
}
