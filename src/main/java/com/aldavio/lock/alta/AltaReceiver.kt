package com.aldavio.lock.alta

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.aldavio.lock.Registrar
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.state.LocalState

import org.json.JSONObject

/**
 * Receptor del alta: recibe el boleto por extra y lo entrega a Registrar, o responde a una
 * consulta sobre si el telefono ya esta registrado. El resultado va en el codigo de
 * resultado del broadcast.
 */
class AltaReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val state = LocalState(context)
        // Registration is decided only by a stored deviceId. Any other saved data does not count.
        val registrado = state.deviceId != null
        // Consulta: el resultado dice si ya se registro antes, sin entregar boleto.
        if (intent.getBooleanExtra(EXTRA_CONSULTA, false)) {
            resultCode = if (registrado) YA_REGISTRADO else SIN_REGISTRO
            // Si el alta fue rechazada, el data lleva el texto del rechazo con su prefijo.
            val rechazo = if (!registrado) state.boletoMuerto else null
            rechazo?.let { setResultData("$PREFIJO_RECHAZO$it") }
            Diario.i(context, "alta.consulta", JSONObject().put("registrado", registrado)
                .put("rechazo", rechazo))
            return
        }
        if (registrado) {
            resultCode = YA_REGISTRADO
            // No se sobreescribe el boleto: el registrado gana, llegue lo que llegue.
            Diario.w(context, "alta.boleto_ignorado", JSONObject().put("motivo", "ya_registrado"))
            return
        }
        // The ticket is trimmed before validation, so surrounding whitespace is accepted and the
        // trimmed value is what gets stored.
        val boleto = intent.getStringExtra(EXTRA_BOLETO)?.trim()
        if (boleto.isNullOrEmpty() || !FORMATO.matches(boleto)) {
            resultCode = MALFORMADO
            // Only the length is logged, never the ticket itself. A missing extra logs 0.
            Diario.w(context, "alta.boleto_malformado", JSONObject().put("largo", boleto?.length ?: 0))
            return
        }
        // GUARDADO is set only after boletoNuevo returns. If it throws, no result code is assigned
        // here.
        Registrar.boletoNuevo(context, boleto)
        resultCode = GUARDADO
        Diario.i(context, "alta.boleto_recibido", null)
    }

    companion object {
        /** Extra con el boleto en base64url (43 caracteres, '=' final opcional). */
        const val EXTRA_BOLETO = "boleto"

        /** Extra booleano que hace de consulta ("este telefono ya se registro?") con la
         * respuesta en el codigo de resultado. */
        const val EXTRA_CONSULTA = "consulta"
        /**
         * Codes 1 to 3 answer a ticket delivery. SIN_REGISTRO (4) is returned only to a query.
         */
        const val GUARDADO = 1
        const val YA_REGISTRADO = 2
        const val MALFORMADO = 3

        /** Respuesta de consulta cuando el telefono aun no tiene registro. */
        const val SIN_REGISTRO = 4

        /** Prefijo del data de la respuesta de consulta cuando el alta fue rechazada: el
         * resto es el texto del rechazo. */
        const val PREFIJO_RECHAZO = "rechazado:"

        // Base64url de 43 caracteres con '=' final opcional.
        private val FORMATO = Regex("^[A-Za-z0-9_-]{43}=?\$")
    }
}
