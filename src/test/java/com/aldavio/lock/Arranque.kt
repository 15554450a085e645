package com.aldavio.lock

import android.Manifest
import android.app.Activity
import android.app.admin.DeviceAdminReceiver as AdminDelSistema
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.aldavio.lock.alta.AltaReceiver
import java.time.Duration
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * El arranque del agente en su anfitrión, Robolectric: hace lo que harían el teléfono y su
 * aprovisionamiento y deja correr la app. Ver «Run» en el README:
 *
 *     mvn -q test -Dtest=Arranque -Daldavio.backend=http://127.0.0.1:8080 -Dboleto=BOLETO [-Dsegundos=120]
 */
@Config(instrumentedPackages = ["androidx.work"]) // WorkManager mide el tiempo con el reloj de Robolectric
class Arranque : Equipo() {
    @Test
    fun correr() {
        ShadowLog.stream = System.out
        redValidada()
        hacerDeviceOwner()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION)
        tonoDeAlarma()
        app.sendBroadcast(Intent(AdminDelSistema.ACTION_DEVICE_ADMIN_ENABLED)
            .setComponent(ComponentName(app, DeviceAdminReceiver::class.java)))
        System.getProperty("boleto")?.let { b ->
            val (codigo, _) = alta { putExtra(AltaReceiver.EXTRA_BOLETO, b) }
            println("alta: resultado $codigo")
        }
        val fin = System.currentTimeMillis() + 1000L * (System.getProperty("segundos") ?: "120").toLong()
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            abrirActividades()
            Thread.sleep(1000)
        }
    }

    /** Abre las actividades que la app pidió, como lo haría el sistema. */
    private fun abrirActividades() {
        while (true) {
            val pedida = shadowOf(app).nextStartedActivity ?: return
            val clase = pedida.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            runCatching { Robolectric.buildActivity(Class.forName(clase) as Class<Activity>, pedida).setup() }
                .onFailure { println("actividad $clase: $it") }
        }
    }
}
