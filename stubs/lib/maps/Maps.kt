/*
 * Stand-in for Google Maps' SupportMapFragment, GoogleMap and CameraUpdateFactory: the real map is
 * drawn by Google Play services, which is not here. The fragment shows a plain placeholder and
 * hands over a GoogleMap once its view exists; the map keeps its markers, camera, zoom cap and
 * style, and hands a marker click to its listener.
 */
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private val waiting = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply { setBackgroundColor(Color.rgb(0xCF, 0xE3, 0xD0)) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        waiting.forEach { it.onMapReady(map) }
        waiting.clear()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view != null) callback.onMapReady(map) else waiting.add(callback)
    }
}

class CameraUpdate(val target: LatLng, val zoom: Float?)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)

    /** The padding only matters on a drawn map; the camera looks at the bounds' centre. */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds.center, null)
}

class GoogleMap {
    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    val markers = mutableListOf<Marker>()
    var camera: CameraUpdate? = null
        private set
    var maxZoom = 21f
        private set
    var style: MapStyleOptions? = null
        private set
    private var markerClickListener: OnMarkerClickListener? = null

    fun addMarker(options: MarkerOptions): Marker? = Marker(options) { markers.remove(it) }.also { markers.add(it) }

    fun moveCamera(update: CameraUpdate) {
        camera = update
    }

    fun setMaxZoomPreference(zoom: Float) {
        maxZoom = zoom
    }

    fun setMapStyle(style: MapStyleOptions?): Boolean {
        this.style = style
        return true
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    /** A tap on the marker, as the drawn map would report it. */
    fun click(marker: Marker): Boolean = markerClickListener?.onMarkerClick(marker) ?: false
}
