package com.aldavio.lock.policy

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.PowerManager
import org.json.JSONObject

/**
 * Salud de segundo plano: la app preguntando al SO si puede vivir en background.
 *
 * Tres senales:
 *  - `PowerManager.isIgnoringBatteryOptimizations`: exencion del ahorro de energia de Android;
 *  - `UsageStatsManager.appStandbyBucket`: cubeta de reposo de la app;
 *  - `ActivityManager.isBackgroundRestricted`: bandera del SO.
 * Cada una se lee aparte y un fallo da NULL.
 */
object SaludEnSegundoPlano {

    /**
     * Foto de la salud. `null` en un campo: la API no respondio en este equipo.
     * `sano`: no le falta la exencion, no esta restringida y su cubeta de reposo esta por debajo del tope.
     */
    fun snapshot(context: Context): JSONObject {
        // Each signal is read on its own, so one failing API gives null in its own field without
        // hiding the others.
        val exento = exentoDeAhorroDeEnergia(context)
        val cubeta = cubetaDeReposo(context)
        val restringida = restringidoEnSegundoPlano(context)
        return JSONObject()
            .put("exentoDeAhorro", exento ?: JSONObject.NULL)
            .put("cubetaDeReposo", cubeta ?: JSONObject.NULL)
            .put("restringidoEnSegundoPlano", restringida ?: JSONObject.NULL)
            .put("sano", esSano(exento, cubeta, restringida))
    }

    /** Cubetas de reposo a partir de este valor no se consideran sanas. */
    private const val CUBETA_TOLERADA = 40

    /**
     * `false` si alguna senal conocida delata veto; una senal ausente (`null`) no castiga.
     */
    private fun esSano(exento: Boolean?, cubeta: Int?, restringido: Boolean?): Boolean {
        // Only an explicit false fails; null means unknown and does not count against health.
        if (exento == false) return false
        if (restringido == true) return false
        // Buckets 40 and above (rare and restricted, for example) are unhealthy; 10, 20 and 30
        // pass.
        if (cubeta != null && cubeta >= CUBETA_TOLERADA) return false
        return true
    }

    /** Si la app esta exenta de las optimizaciones de bateria. */
    private fun exentoDeAhorroDeEnergia(context: Context): Boolean? =
        runCatching {
            // A null service or a failed cast is caught by runCatching and becomes null.
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(context.packageName)
        }.getOrNull()

    /** Cubeta de reposo del SO para esta app. */
    private fun cubetaDeReposo(context: Context): Int? =
        runCatching {
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            usm.appStandbyBucket
        }.getOrNull()

    /** `ActivityManager.isBackgroundRestricted`. */
    private fun restringidoEnSegundoPlano(context: Context): Boolean? =
        runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.isBackgroundRestricted
        }.getOrNull()
}
