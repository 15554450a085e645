package com.aldavio.lock

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.work.WorkManager
import com.aldavio.lock.boot.BootReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EncendidoTest : Equipo() {
    @Test
    fun alEncenderseRestringidoAbreLaPantallaYEncolaUnLatido() {
        estado().restricted = true
        val latidos = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("heartbeat-now").get().size }
        assertEquals(0, latidos())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(app, BootReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(LockActivity::class.java.name in abiertas())
        esperar { latidos() == 1 }
    }

    @Test
    fun laAppRestringidaVuelveAAbrirLaPantallaAlIniciar() {
        estado().restricted = true
        (app as App).onCreate()
        assertTrue(LockActivity::class.java.name in abiertas())
    }
}
