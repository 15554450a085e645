package com.aldavio.lock

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.aldavio.lock.command.CommandProcessor
import com.aldavio.lock.policy.PolicyEnforcer
import com.aldavio.lock.sound.AlarmBeeper
import com.aldavio.lock.work.HeartbeatWorker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ComandosTest : Equipo() {
    private fun resultados(b: backend.Backend) =
        b.recibidos().filter { it.tipo == "result" }.associate { it.id to JSONObject(it.cuerpo) }

    @Test
    fun lockYUnlockRestringenYLiberanConSusEstados() {
        val b = backend()
        registrar(b)
        latir()
        val lock = b.encolar("LOCK", null).single()
        latir()
        assertTrue(estado().restricted)
        assertTrue(LockActivity::class.java.name in abiertas())
        val unlock = b.encolar("UNLOCK", null).single()
        latir()
        assertFalse(estado().restricted)
        val r = resultados(b)
        assertEquals("LOCKED", r[lock]!!.getString("deviceStateAfter"))
        assertEquals("UNLOCKED", r[unlock]!!.getString("deviceStateAfter"))
        assertTrue(r[lock]!!.getBoolean("success") && r[unlock]!!.getBoolean("success"))
        val ack = b.recibidos().first { it.tipo == "ack" && it.id == unlock }
        assertEquals("LOCKED", JSONObject(ack.cuerpo).getString("deviceStateBefore"))
    }

    @Test
    fun notifyPublicaUnaVezYUnTipoDesconocidoFalla() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val b = backend()
        registrar(b)
        latir()
        val payload = """{"titulo":"Recordatorio","mensaje":"Tu pago vence el viernes"}"""
        val aviso = b.encolar("NOTIFY", payload).single()
        val raro = b.encolar("FORMATEAR", null).single()
        latir()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(1, shadowOf(nm).allNotifications.size)
        assertTrue(resultados(b)[aviso]!!.getBoolean("success"))
        assertFalse(resultados(b)[raro]!!.getBoolean("success"))
        assertEquals("tipo desconocido: FORMATEAR", resultados(b)[raro]!!.getString("error"))

        nm.cancelAll()
        CommandProcessor(app).handle("NOTIFY", aviso, JSONObject(payload))
        assertEquals(0, shadowOf(nm).allNotifications.size)
        assertEquals(1, b.recibidos().count { it.tipo == "ack" && it.id == aviso })
    }

    @Test
    fun releaseLiberaElEquipoYElAgenteSeRetiraAlRechazarseLaCredencial() {
        hacerDeviceOwner()
        val b = backend()
        registrar(b)
        latir()
        val release = b.encolar("RELEASE", null).single()
        latir()
        assertFalse(PolicyEnforcer(app).isDeviceOwner())
        assertNotNull(estado().informeLiberacion)
        assertTrue(resultados(b)[release]!!.getJSONObject("policyReport").getBoolean("liberado"))

        latir()
        assertTrue(estado().retirado)
        HeartbeatWorker.enqueueImmediate(app)
        HeartbeatWorker.enqueuePeriodic(app)
        val wm = WorkManager.getInstance(app)
        val vivas = (wm.getWorkInfosForUniqueWork("heartbeat-now").get() + wm.getWorkInfosForUniqueWork("heartbeat").get())
            .filter { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }
        assertEquals(emptyList<WorkInfo>(), vivas)
    }

    @Test
    fun elBipAcotaLosSegundosYAlApagarDevuelveElVolumen() {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        tonoDeAlarma()
        assertEquals(5, AlarmBeeper.start(app, 1).getInt("segundos"))
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals(120, AlarmBeeper.start(app, 500).getInt("segundos"))
        AlarmBeeper.stop(app)
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM))
    }
}
