package com.aldavio.lock

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.net.BackendClient
import com.aldavio.lock.net.EstadoRemoto
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.state.LocalState
import com.aldavio.lock.util.DeviceInfo
import com.aldavio.lock.work.HeartbeatWorker
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Registro idempotente con el backend. */
object Registrar {

    // Solo un registro a la vez.
    private val enCurso = AtomicBoolean(false)
    /**
     * These flags limit each warning to one per process until boletoNuevo resets them.
     */
    private val avisadoSinBoleto = AtomicBoolean(false)
    private val avisadoBoletoMuerto = AtomicBoolean(false)

    fun ensure(context: Context) {
        val ctx = context.applicationContext
        val state = LocalState(ctx)
        if (state.deviceId != null) {
            // Ya registrado: solo hace falta pedir el token FCM si el enviado
            // no coincide con el actual.
            if (state.sentFcmToken != null && state.sentFcmToken == state.fcmTokenActual) return
            // The token request is asynchronous; the heartbeat it triggers delivers a changed
            // token.
            pedirTokenFcm(ctx)
        } else {
            // Sin deviceId: se pide el token FCM y se intenta el registro.
            pedirTokenFcm(ctx)
            registrarSiFalta(ctx)
        }
    }

    /**
     * Registra si aún no hay deviceId. Sin boleto → aviso único; boleto muerto →
     * aviso único, sin intentar de nuevo. Con enEsteHilo corre en el hilo actual,
     * si no en un hilo nuevo.
     */
    fun registrarSiFalta(context: Context, enEsteHilo: Boolean = false) {
        val ctx = context.applicationContext
        val state = LocalState(ctx)
        // Exits early once registered, so a repeated call never redeems a ticket twice.
        if (state.deviceId != null) return
        val boleto = state.boleto
        if (boleto == null) {
            if (avisadoSinBoleto.compareAndSet(false, true)) {
                Diario.w(ctx, "registro.sin_boleto")
            }
            return
        }
        // A ticket marked dead stays blocked until boletoNuevo clears the mark.
        if (state.boletoMuerto != null) {
            // Boleto rechazado de forma definitiva: no se vuelve a intentar (se avisa una vez).
            if (avisadoBoletoMuerto.compareAndSet(false, true)) {
                Diario.w(ctx, "registro.boleto_muerto", JSONObject().put("motivo", state.boletoMuerto))
            }
            return
        }
        // Only one registration runs at a time; a concurrent call returns without waiting.
        if (!enCurso.compareAndSet(false, true)) return
        val trabajo = Runnable {
            try {
                registrar(ctx, state, boleto, encolarLatido = !enEsteHilo)
            } catch (t: Throwable) {
                Diario.e(ctx, "registro.excepcion", JSONObject().put("error", t.javaClass.simpleName))
            } finally {
                // The flag is released in finally, so an exception cannot block future attempts.
                enCurso.set(false)
                Diario.vaciar(ctx)
            }
        }
        // On the caller's thread the immediate heartbeat is not queued; on a new thread it is.
        if (enEsteHilo) trabajo.run() else Thread(trabajo).start()
    }

    /**
     * Guarda un boleto nuevo, limpia el estado de boleto muerto y los avisos,
     * y vuelve a intentar el registro.
     */
    fun boletoNuevo(context: Context, boleto: String) {
        val state = LocalState(context)
        state.boleto = boleto
        // Clearing the dead mark and both warning flags lets the new ticket be tried and warned
        // about again.
        state.boletoMuerto = null
        avisadoSinBoleto.set(false)
        avisadoBoletoMuerto.set(false)
        ensure(context)
        HeartbeatWorker.enqueueImmediate(context)
    }

    /**
     * Canjea el boleto en el backend y guarda la identidad recibida.
     * Con encolarLatido pide un latido inmediato tras el éxito o un fallo transitorio.
     */
    private fun registrar(
        ctx: Context,
        state: LocalState,
        boleto: String,
        encolarLatido: Boolean,
    ) {
        val token = state.fcmTokenActual
        val client = BackendClient(ctx)
        // Sends the cached FCM token, which may be null; the registration still proceeds without
        // push.
        val r = client.register(
            boleto,
            DeviceInfo.props(ctx),
            token,
            PolicyEnforcer(ctx).snapshot(),
        )
        if (r.ok) {
            val cuerpo = r.cuerpo ?: JSONObject()
            val deviceId = cuerpo.texto("deviceId")
            val deviceToken = cuerpo.texto("deviceToken")
            // If either value is missing, nothing is stored and the ticket is kept for a later
            // retry.
            if (deviceId == null || deviceToken == null) {
                // Se guarda todo junto o no se guarda nada.
                Diario.e(ctx, "registro.respuesta_incompleta", JSONObject()
                    .put("deviceId", deviceId != null)
                    .put("deviceToken", deviceToken != null))
                return
            }
            // The token is stored before the id, so any reader that sees a deviceId also finds its
            // token.
            state.deviceToken = deviceToken
            state.deviceId = deviceId
            // Because the ticket is cleared, ensure() and registrarSiFalta() will not try to
            // redeem it again.
            state.boleto = null // ya se canjeó; deviceToken/deviceId mandan desde aquí
            state.boletoMuerto = null
            state.informeLiberacion = null
            state.retirado = false
            // The token is marked as sent only when one was actually sent, so a null token is
            // still requested later.
            if (token != null) state.sentFcmToken = token
            // El estado remoto llega en la misma respuesta del registro.
            EstadoRemoto.aplicar(ctx, cuerpo)
            // Runs after aplicar, so the logo is fetched against the state that was just stored.
            EstadoRemoto.completarLogo(ctx, client)
            Diario.i(ctx, "registro.ok", JSONObject().put("deviceId", deviceId).put("push", token != null))
            if (encolarLatido) HeartbeatWorker.enqueueImmediate(ctx)
        } else if (r.estado == 401 && r.error == "boleto_usado") {
            state.boleto = null // el boleto no es reutilizable
            Diario.e(ctx, "registro.boleto_usado")
        } else if (r.estado == 401 || r.estado == 403 || r.estado == 409) {
            // Boleto rechazado: definitivamente muerto, no se reintenta.
            val motivo = r.error ?: "http_${r.estado}"
            // Without an error code the reason is built from the status, for example "http_403".
            state.boletoMuerto = motivo
            // Setting the flag stops registrarSiFalta from logging a second warning for the same
            // rejection.
            avisadoBoletoMuerto.set(true)
            Diario.e(ctx, "registro.boleto_rechazado", JSONObject().put("estado", r.estado).put("motivo", motivo))
        } else {
            // Any other status, such as a 5xx error, keeps the ticket so it can be retried.
            Diario.w(ctx, "registro.fallo", JSONObject().put("estado", r.estado).put("push", token != null))
            if (encolarLatido) HeartbeatWorker.enqueueImmediate(ctx)
        }
    }

    /** Pide el token FCM y lo actualiza en el estado local. */
    fun pedirTokenFcm(context: Context) {
        val ctx = context.applicationContext
        runCatching {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val t = if (task.isSuccessful) task.result else null
                // A failed task and a blank token are treated the same way: a warning is logged
                // and nothing is stored.
                if (t.isNullOrBlank()) {
                    Diario.w(ctx, "fcm.sin_token")
                    return@addOnCompleteListener
                }
                val s = LocalState(ctx)
                s.fcmTokenActual = t
                // Token nuevo estando ya registrado: un latido lo hace llegar al backend.
                if (s.deviceId != null && s.sentFcmToken != t) {
                    HeartbeatWorker.enqueueImmediate(ctx)
                }
            }
        }.onFailure {
            // Covers synchronous failures, such as Firebase not being initialised.
            Diario.w(ctx, "fcm.sin_token", JSONObject().put("error", it.javaClass.simpleName))
        }
    }

    /**
     * Token FCM para reportar en el latido: el cacheado si lo hay; si no, lo pide
     * a Play Services esperando como mucho 10 s y lo guarda.
     */
    fun tokenFcmParaLatido(context: Context): String? {
        // Tasks.await blocks the calling thread, so this must not be called on the main thread.
        val s = LocalState(context)
        s.fcmTokenActual?.let { return it }
        val fresco = runCatching {
            Tasks.await(FirebaseMessaging.getInstance().token, 10, TimeUnit.SECONDS)
        }.getOrNull()?.takeIf(String::isNotBlank)
        return fresco?.also { s.fcmTokenActual = it }
    }

    /** Texto de la clave, recortado; null si falta, es JSON nulo o queda vacío. */
    private fun JSONObject.texto(clave: String): String? {
        // Rejects both a missing key and an explicit JSON null, since optString would otherwise
        // return the text "null".
        if (isNull(clave)) return null
        return optString(clave, "")
            .trim()
            .takeIf { it.isNotEmpty() }
    }
}
