package com.aldavio.lock

import android.content.pm.PackageManager
import android.os.Looper
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.net.BackendClient
import com.aldavio.lock.update.AgentUpdater
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ActualizacionTest : Equipo() {
    private fun correr(vararg orden: String) = assertEquals(0, ProcessBuilder(*orden).inheritIO().start().waitFor())

    /**
     * Un APK mínimo de este paquete, empaquetado con aapt y firmado con jarsigner; el agente
     * instalado lleva la misma firma.
     */
    private fun apk(): File {
        val dir = File(app.cacheDir, "apk").apply { mkdirs() }
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="com.aldavio.lock" android:versionCode="104" android:versionName="1.0.4">
            <uses-sdk android:minSdkVersion="28" /></manifest>""")
        val apk = File(dir, "agente.apk")
        correr("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        correr("keytool", "-genkeypair", "-keystore", "$dir/llaves", "-storepass", "secreto", "-alias", "agente",
            "-keyalg", "RSA", "-dname", "CN=Aldavio", "-validity", "2")
        correr("jarsigner", "-keystore", "$dir/llaves", "-storepass", "secreto", apk.path, "agente")
        val pm = app.packageManager
        val firmado = pm.getPackageArchiveInfo(apk.path, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))!!
        shadowOf(pm).getInternalMutablePackageInfo(app.packageName).signingInfo = firmado.signingInfo
        return apk
    }

    private fun conApk(apk: File) = backend("""{"agente": {"apk": "${apk.path}", "versionCode": 104, "versionName": "1.0.4"}}""")

    private fun sesiones() = app.packageManager.packageInstaller.allSessions

    @Test
    fun unLatidoConUnaVersionNuevaLaDescargaVerificaEInstala() {
        hacerDeviceOwner()
        registrar(conApk(apk()))
        latir()
        assertEquals("com.aldavio.lock", sesiones().single().appPackageName)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("agent.update.success" in eventos())
    }

    @Test
    fun soloSeInstalaUnaVersionMayorVerificadaComoDeviceOwnerYNoSeReintentaAntesDeSeisHoras() {
        val apk = apk()
        registrar(conApk(apk))
        val cliente = BackendClient(app)
        fun oferta(v: Long = 104, sha: String = MarcaLocal.sha256(apk.readBytes()), bytes: Long = apk.length()) =
            AgentUpdater.applyIfNew(app, cliente, BackendClient.AgentUpdate(v, "x", sha, bytes))

        oferta()
        hacerDeviceOwner()
        oferta(v = 103)
        oferta(bytes = 0)
        oferta(bytes = 26L * 1024 * 1024)
        oferta(sha = "0".repeat(64))
        oferta(bytes = apk.length() + 1)
        assertEquals(0, sesiones().size)
        val motivos = diario().filter { it.getString("evento").startsWith("agent.update.") && it.getString("evento") != "agent.update.download" }
            .map { it.getJSONObject("datos").optString("motivo").ifEmpty { it.getJSONObject("datos").getString("error") } }
        assertEquals(5, motivos.size)
        assertTrue(motivos[0].contains("Device Owner") && motivos[1] == "tamano invalido" && motivos[2] == "tamano invalido")
        assertTrue(motivos[3].contains("SHA-256") && motivos[4].contains("esperado"))

        oferta()
        oferta()
        assertEquals(1, sesiones().size)
    }
}
