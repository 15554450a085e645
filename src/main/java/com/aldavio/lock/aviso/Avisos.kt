package com.aldavio.lock.aviso

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.aldavio.lock.R
import com.aldavio.lock.marca.Colores
import com.aldavio.lock.marca.MarcaLocal
import com.aldavio.lock.marca.TextoPantalla

/**
 * Muestra un recordatorio del negocio como notificacion en el telefono.
 *
 * - Canal propio de importancia ALTA.
 * - El texto se recorta con TextoPantalla.recortar y se muestra como texto plano, en
 *   contenido y BigText.
 * - Best-effort: todo va en try/catch y el resultado es un booleano.
 */
object Avisos {
    /** Canal de recordatorios de pago. */
    const val CANAL = "avisos_pago"

    fun asegurarCanal(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // An existing channel is left as is, so the user's changes to it are kept and new name or
        // importance values here never reach it.
        if (nm.getNotificationChannel(CANAL) != null) return
        val ch = NotificationChannel(CANAL, "Avisos de pago", NotificationManager.IMPORTANCE_HIGH)
        ch.description = "Recordatorios del negocio donde adquiriste este equipo."
        ch.setShowBadge(true)
        nm.createNotificationChannel(ch)
    }

    /** true si salio a pantalla; false si no se pudo (sin permiso, notificaciones
     *  apagadas, mensaje vacio tras recortar, error). Todo se absorbe y se devuelve false,
     *  NUNCA se propaga. */
    fun mostrar(ctx: Context, commandId: String, titulo: String?, mensaje: String): Boolean {
        return try {
            asegurarCanal(ctx)
            // The POST_NOTIFICATIONS runtime permission exists only from API 33. Older versions
            // skip this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                return false
            }
            val nmc = NotificationManagerCompat.from(ctx)
            if (!nmc.areNotificationsEnabled()) return false
            // A branding failure falls back to null, which gives the default palette and the
            // "Aviso" title.
            val m = runCatching { MarcaLocal(ctx).marca() }.getOrNull()
            val p = Colores.paleta(m?.colorPrimario, m?.colorAcento, m?.colorFondo)
            // The title is cut to 80 characters. When recortar yields null, it falls back to the
            // brand name, then "Aviso".
            val tit = TextoPantalla.recortar(titulo, 80) ?: (m?.nombreVisible ?: "Aviso")
            // The body is cut to 500 characters. A null result means there is nothing to show, so
            // no notification is posted.
            val cuerpo = TextoPantalla.recortar(mensaje, 500) ?: return false
            val n = NotificationCompat.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_aviso)
                .setColor(p.primario)
                .setContentTitle(tit)
                .setContentText(cuerpo)
                .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .build()
            // Un aviso por comando: el id sale del commandId, asi no se pisan dos
            // recordatorios seguidos.
            nmc.notify(commandId.hashCode(), n)
            true
        } catch (t: Throwable) {
            // Throwable also catches Errors, which keeps the promise that nothing propagates to
            // the caller.
            false
        }
    }
}
