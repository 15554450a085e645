/*
 * Self-updates the agent. applyIfNew requires a versionCode above 103, device owner status with an
 * active admin, and a declared size within the cap, then downloads the APK through BackendClient
 * into the cache dir. The file must match the declared size and SHA-256, and its package name,
 * versionCode and signing certificates must match the installed agent before install stages it in
 * a PackageInstaller session. The attempt version and time are stored in LocalState only after
 * verification, which throttles retries of that version. The install outcome arrives later in
 * AgentUpdateReceiver.
 */
package com.aldavio.lock.update

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import com.aldavio.lock.DeviceAdminReceiver
import com.aldavio.lock.diario.Diario
import com.aldavio.lock.net.BackendClient
import com.aldavio.lock.state.LocalState
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * Descarga, verifica e instala nuevas versiones del agente mediante PackageInstaller, siendo
 * Device Owner.
 */
object AgentUpdater {

    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes, used both for the declared size check and as the
     * download limit.
     */
    private const val MAX_APK_BYTES = 25L * 1024 * 1024
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, the window in which a verified attempt for the same
     * versionCode is not repeated.
     */
    private const val RETRY_AFTER_MS = 6L * 60 * 60 * 1000

    /**
     * Synchronized on the object, so concurrent calls cannot download into or delete the same
     * cache file at once.
     */
    @Synchronized
    fun applyIfNew(ctx: Context, backend: BackendClient, update: BackendClient.AgentUpdate) {
        // 103 = versionCode de este agente.
        if (update.versionCode <= 103L) return
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(ctx, DeviceAdminReceiver::class.java)
        // Both checks must pass; otherwise the skip is logged with the target version and nothing
        // is downloaded.
        if (!dpm.isDeviceOwnerApp(ctx.packageName) || !dpm.isAdminActive(admin)) {
            Diario.e(ctx, "agent.update.skip", JSONObject()
                .put("motivo", "el agente no es Device Owner")
                .put("versionObjetivo", update.versionCode))
            return
        }
        // The range rejects zero, negative and oversized declared sizes before any network use.
        if (update.sizeBytes !in 1..MAX_APK_BYTES) {
            Diario.e(ctx, "agent.update.skip", JSONObject()
                .put("motivo", "tamano invalido")
                .put("bytes", update.sizeBytes))
            return
        }
        val state = LocalState(ctx)
        val now = System.currentTimeMillis()
        // Example: if version 110 was attempted at time T, a call for 110 at T + 2 h returns
        // silently, while one at T + 7 h tries again. A different versionCode is never throttled.
        if (state.agentUpdateAttemptVersion == update.versionCode &&
            now - state.agentUpdateAttemptAt < RETRY_AFTER_MS) return
        // The file name includes the versionCode, and any leftover copy from an earlier run is
        // deleted before the download.
        val apk = File(ctx.cacheDir, "custodia-agent-${update.versionCode}.apk").apply { delete() }
        // A null result from the download ends the call here without a log entry.
        val descargado = backend.downloadLatestAgent(apk, MAX_APK_BYTES) ?: return
        // Failures thrown by require, error or install are caught and logged as
        // agent.update.failed. The finally deletes the cached APK in every case.
        try {
            require(descargado == update.sizeBytes) {
                "tamano $descargado, esperado ${update.sizeBytes}"
            }
            val sha256 = sha256(apk)
            require(sha256.equals(update.sha256, ignoreCase = true)) {
                "la huella SHA-256 no coincide"
            }
            verifyPackageVersionAndSigner(ctx, apk, update.versionCode)
            // Recorded only after every check passes, so a corrupt or mismatched download does not
            // start the retry window.
            state.agentUpdateAttemptVersion = update.versionCode
            state.agentUpdateAttemptAt = now
            install(ctx, apk, update)
        } catch (t: Throwable) {
            Diario.e(ctx, "agent.update.failed", JSONObject()
                .put("versionObjetivo", update.versionCode)
                .put("error", "${t.javaClass.simpleName}: ${t.message}"))
        } finally {
            apk.delete()
        }
    }

    /**
     * Stages the APK in a new full-install session for this package and commits it with a
     * PendingIntent aimed at AgentUpdateReceiver.
     */
    private fun install(ctx: Context, apk: File, update: BackendClient.AgentUpdate) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply {
            setAppPackageName(ctx.packageName)
            setSize(apk.length())
            setInstallReason(PackageManager.INSTALL_REASON_POLICY)
            // On Android 12 and later, the session asks for no user confirmation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setPackageSource(PackageInstaller.PACKAGE_SOURCE_OTHER)
            }
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out, 64 * 1024) }
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out)
                }
                val callback = Intent(ctx, AgentUpdateReceiver::class.java)
                    .setAction(AgentUpdateReceiver.ACTION_INSTALL_STATUS)
                    .putExtra(AgentUpdateReceiver.EXTRA_TARGET_VERSION, update.versionCode)
                // FLAG_MUTABLE on Android 12 and later lets the installer add its status extras to
                // the callback intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                // Using sessionId as the request code gives each session its own PendingIntent, so
                // FLAG_UPDATE_CURRENT cannot overwrite another session's target version.
                val pending = PendingIntent.getBroadcast(ctx, sessionId, callback, flags)
                Diario.i(ctx, "agent.update.commit", JSONObject()
                    .put("versionActual", 103)
                    .put("versionObjetivo", update.versionCode)
                    .put("nombre", update.versionName)
                    .put("sessionId", sessionId))
                // commit returns before installation finishes; the result is delivered to
                // AgentUpdateReceiver.
                session.commit(pending.intentSender)
            } catch (t: Throwable) {
                // A failed write or commit abandons the session, so its staged data doesn't linger.
                runCatching { session.abandon() }
                // Rethrown so that applyIfNew logs the failure.
                throw t
            }
        }
    }

    /**
     * Throws unless the archive has the same package name, exactly the expected versionCode, and
     * the same signer set as the installed agent.
     */
    private fun verifyPackageVersionAndSigner(ctx: Context, apk: File, expectedVersion: Long) {
        val pm = ctx.packageManager
        val archiveFlags = PackageManager.GET_SIGNING_CERTIFICATES.toLong()
        // API 33 and later use the PackageInfoFlags overload; older releases use the deprecated
        // int-flag variant.
        val archive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.PackageInfoFlags.of(archiveFlags))
        } else {
            @Suppress("DEPRECATION") pm.getPackageArchiveInfo(apk.absolutePath, archiveFlags.toInt())
        } ?: error("Android no reconoce el APK")
        require(archive.packageName == ctx.packageName) { "el APK pertenece a otro paquete" }
        require(archive.longVersionCode == expectedVersion) {
            "version interna ${archive.longVersionCode}, esperada $expectedVersion"
        }
        val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageInfo(ctx.packageName, PackageManager.PackageInfoFlags.of(archiveFlags))
        } else {
            @Suppress("DEPRECATION") pm.getPackageInfo(ctx.packageName, archiveFlags.toInt())
        }
        // Both sides are sorted digest arrays, so the order of certificates does not affect the
        // comparison.
        require(signers(archive).contentEquals(signers(installed))) {
            "el APK no tiene la firma del agente instalado"
        }
    }

    /**
     * With several signers it uses the current content signers, otherwise the full certificate
     * history. Null signingInfo yields an empty array.
     */
    private fun signers(info: PackageInfo): Array<String> {
        val signingInfo = info.signingInfo ?: return emptyArray()
        val certificates =
            if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
            else signingInfo.signingCertificateHistory
        return certificates.map { sha256(it.toByteArray()) }.sorted().toTypedArray()
    }

    /**
     * Reads in 64 KiB chunks, so the whole APK is never held in memory at once.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, for example 0x0a becomes "0a", giving 64
        // characters; applyIfNew compares the result ignoring case.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
