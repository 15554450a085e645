@file:JvmName("EstadoOfflineKt")

package com.aldavio.lock.offline

import android.content.Context

/** El [CandadoOffline] de producción: [EstadoOffline] + [RelojAndroid]. */
fun candadoOffline(context: Context): CandadoOffline =
    CandadoOffline(EstadoOffline(context), RelojAndroid(context))
