package com.aldavio.lock

import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import backend.Backend
import com.aldavio.lock.alta.AltaReceiver
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.work.HeartbeatWorker
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource

/**
 * Lo que el teléfono y su aprovisionamiento hacen en las pruebas: el backend de pruebas, la red
 * validada, el Device Owner, las altas y los latidos que corre WorkManager.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Equipo {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var backend: Backend? = null

    private fun estatico(clase: Class<*>, campo: String) = clase.getDeclaredField(campo).apply { isAccessible = true }

    /**
     * Los hilos de una prueba no siguen en la próxima: espera al registro y al latido en curso y
     * olvida el WorkManager, que queda como singleton con la App vieja.
     */
    @After
    fun cerrar() {
        esperar { !(estatico(Registrar::class.java, "enCurso").get(null) as AtomicBoolean).get() }
        WorkManager.getInstance(app).cancelAllWork().result.get()
        synchronized(estatico(HeartbeatWorker::class.java, "TURNO").get(null)) {}
        backend?.detener()
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { estatico(WorkManagerImpl::class.java, it).set(null, null) }
    }

    /** Arranca el backend de pruebas en un puerto libre y apunta el agente a él. */
    fun backend(estado: String? = null): Backend {
        val b = Backend.iniciar(0).also { backend = it }
        System.setProperty("aldavio.backend", "http://127.0.0.1:${b.puerto()}")
        if (estado != null) estado(b, estado)
        return b
    }

    fun estado(b: Backend, json: String) {
        val f = File(app.cacheDir, "estado.json")
        f.writeText(json)
        b.estado(f.toPath())
    }

    fun hacerDeviceOwner() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(dpm).setDeviceOwner(ComponentName(app, DeviceAdminReceiver::class.java))
    }

    /** El teléfono tiene su tono de alarma. */
    fun tonoDeAlarma() = ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), ShadowMediaPlayer.MediaInfo(60_000, 0))

    /** Red validada: la restricción CONNECTED de WorkManager se cumple. */
    fun redValidada() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val red = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(red, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(red, caps) }
    }

    /** Broadcast ordenado al AltaReceiver; devuelve el código y el data del resultado. */
    fun alta(extras: Intent.() -> Unit): Pair<Int, String?> {
        var r: Pair<Int, String?>? = null
        val i = Intent().setComponent(ComponentName(app, AltaReceiver::class.java)).apply(extras)
        app.sendOrderedBroadcast(i, null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, x: Intent) { r = resultCode to resultData }
        }, null, Activity.RESULT_CANCELED, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        return r!!
    }

    /** Un boleto del backend entregado por el alta, hasta que el teléfono queda registrado. */
    fun registrar(b: Backend) {
        alta { putExtra(AltaReceiver.EXTRA_BOLETO, b.boleto()) }
        esperar { estado().deviceId != null }
    }

    /** Las actividades que la app pidió abrir. */
    fun abiertas(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }
        .mapNotNull { it.component?.className }.toList()

    fun estado() = com.aldavio.lock.state.LocalState(app)

    /** Las entradas del diario del agente, ya vaciadas a su archivo. */
    fun diario(): List<JSONObject> {
        Diario.vaciar(app)
        val f = File(app.createDeviceProtectedStorageContext().filesDir, "diario.jsonl")
        return if (f.exists()) f.readLines().map(::JSONObject) else emptyList()
    }

    fun eventos() = diario().map { it.getString("evento") }

    /** Pide un latido inmediato y espera a que WorkManager lo termine. */
    fun latir() {
        redValidada()
        HeartbeatWorker.enqueueImmediate(app)
        esperar {
            val latidos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("heartbeat-now").get()
            latidos.all { it.state.isFinished } && (latidos.any { it.state == WorkInfo.State.SUCCEEDED } || estado().retirado)
        }
    }

    fun esperar(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 20_000
        while (!condicion()) {
            check(System.currentTimeMillis() < fin) { "no se cumplió a tiempo" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
