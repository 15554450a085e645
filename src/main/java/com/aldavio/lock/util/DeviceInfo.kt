package com.aldavio.lock.util

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import org.json.JSONObject

/**
 * Every method reads platform state on each call, so a report reflects the moment of the call and
 * nothing is cached here.
 */
object DeviceInfo {

    // `serial` uses Build.getSerial(); if that call throws, ANDROID_ID is
    // used instead, or "unknown" when there is none.
    fun props(context: Context): JSONObject {
        // The cast is unchecked, so it throws if the policy service is missing rather than
        // reporting false.
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return JSONObject()
            .put("serial", serial(context))
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("androidVersion", Build.VERSION.RELEASE)
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("buildFingerprint", Build.FINGERPRINT)
            .put("agentVersion", 103)
            .put("isDeviceOwner", dpm.isDeviceOwnerApp(context.packageName))
            // IMEI opcional: si no se puede leer, el campo se omite.
            .apply { imei(context)?.let { put("imei", it) } }
    }

    private fun serial(context: Context): String {
        return try {
            @Suppress("DEPRECATION")
            Build.getSerial()
        } catch (_: Throwable) {
            // ANDROID_ID can be null, so "unknown" keeps `serial` a non-null string in the report.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: "unknown"
        }
    }

    // Primer IMEI legible entre las ranuras del módem. Cualquier excepción
    // de TelephonyManager cuenta como dato ausente (null).
    private fun imei(context: Context): String? {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return null
        // activeModemCount is used from API R onward; a failure in either call falls back to one
        // slot.
        val slots = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) tm.activeModemCount
            else tm.phoneCount
        }.getOrNull() ?: 1
        // coerceAtLeast(1) means a reported count of zero still probes slot 0.
        for (slot in 0 until slots.coerceAtLeast(1)) {
            val valor = runCatching { tm.getImei(slot) }.getOrNull()?.trim()
            // A value counts only if it is non-blank, has at least one digit and is not the
            // literal "unknown"; for example, "  " or "UNKNOWN" move on to the next slot.
            if (!valor.isNullOrEmpty() && valor.any { it.isDigit() } && !valor.equals("unknown", ignoreCase = true))
                return valor
        }
        return null
    }
}
