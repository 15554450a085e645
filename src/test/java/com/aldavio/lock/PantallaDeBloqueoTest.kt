package com.aldavio.lock

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.offline.CodigoDesbloqueo
import com.aldavio.lock.offline.EstadoOffline
import com.aldavio.lock.offline.candadoOffline
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PantallaDeBloqueoTest : Equipo() {
    /** La pantalla tal como la abre la app. */
    private fun abrir(): Activity {
        estado().restricted = true
        LockActivity.launch(app)
        val pedida = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(LockActivity::class.java, pedida).setup().get()
    }

    private fun textos(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is LinearLayout -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun muestraLaMarcaLaPantallaDePagoYLosTelefonos() {
        val m = JSONObject(AltaTest.ESTADO)
        MarcaLocal(app).guardarMarca(m.getJSONObject("marca"))
        MarcaLocal(app).guardarPantalla(m.getJSONObject("pantalla"))
        val a = abrir()
        assertEquals("Celulares del Centro", a.requireViewById<TextView>(R.id.nombre).text.toString())
        assertTrue(textos(a.requireViewById(R.id.tarjeta)).contains("5 dic 2026"))
        val tel = a.requireViewById<LinearLayout>(R.id.contactos).getChildAt(0) as Button
        assertTrue(tel.text.contains("Cobranza"))
        tel.performClick()
        assertEquals("tel:+525512345678", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun unCodigoBuenoDesbloqueaYCincoMalosApaganElBotonConCuentaRegresiva() {
        val secreto = ByteArray(32) { it.toByte() }
        candadoOffline(app).guardarSecreto(Base64.getEncoder().encodeToString(secreto), 1)
        var a = abrir()
        val codigo = a.requireViewById<EditText>(R.id.codigo)
        val boton = a.requireViewById<Button>(R.id.desbloquear)
        repeat(5) {
            codigo.setText("00000000")
            boton.performClick()
        }
        assertFalse(boton.isEnabled)
        assertTrue(a.requireViewById<TextView>(R.id.aviso).text.contains("0:30"))
        assertEquals(5, EstadoOffline(app).fallos)

        EstadoOffline(app).esperaRestanteMs = 0
        a = abrir()
        val bueno = CodigoDesbloqueo.codigo(secreto, 0, 1)
        a.requireViewById<EditText>(R.id.codigo).setText(bueno)
        assertEquals(CodigoDesbloqueo.formatear(bueno), a.requireViewById<EditText>(R.id.codigo).text.toString())
        a.requireViewById<Button>(R.id.desbloquear).performClick()
        assertFalse(estado().restricted)
        assertTrue(a.isFinishing)
    }
}
