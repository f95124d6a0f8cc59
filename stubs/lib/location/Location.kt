/*
 * Stand-in for fused location and its Task: the real client gets its fixes from Google Play
 * services, which is not here. This one answers from Android's LocationManager: the newest last
 * known location of the enabled providers.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task

class FusedLocationProviderClient(private val context: Context) {
    val lastLocation: Task<Location?>
        @SuppressLint("MissingPermission")
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return Task(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        }
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
