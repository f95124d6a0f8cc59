/*
 * Places one marker per cached monitoring post on a Google map and opens that post's diagram
 * screen when its marker is tapped. Once the view exists, the child map fragment is taken from the
 * layout and set up asynchronously: styled, capped in zoom, filled with markers from
 * ApiCache.mapMarkers and framed to their bounds. Each marker carries its post id as its tag, and
 * the click listener matches that id against every cached city's observatories to find the post's
 * name.
 */
package ru.galmerex.galmerex.ui.map

import android.os.Bundle
import android.util.Log
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import java.math.BigDecimal
import java.math.RoundingMode

import ru.galmerex.galmerex.Api.ApiCache
import ru.galmerex.galmerex.R
import ru.galmerex.galmerex.helpers.MapMarkerFactory
import ru.galmerex.galmerex.helpers.PdkColorHelper
import ru.galmerex.galmerex.helpers.StringsHelper

/**
 * Shows the monitoring posts on a map, coloured by their highest pollution level.
 */
class MapFragment : Fragment() {


    private var map: GoogleMap? = null
    private var rootView: View? = null
    private var locationMap: SupportMapFragment? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If inflation throws, the error is logged and rootView keeps its earlier value, null on
        // first creation, which is then returned.
        try {
                rootView = inflater.inflate(R.layout.fragment_map, container, false)
        } catch (e: InflateException) {
            Log.e(tag, "Inflate Exception in onCreateView; Caused by map fragment", e)
        }

        return fragmentView
    }

    /**
     * Inside onCreateView the fragment's view is not yet set, so this yields rootView there.
     */
    private val fragmentView: View?
        get() = view ?: rootView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as AppCompatActivity).supportActionBar?.title = StringsHelper.getString("map_title", requireContext(), R.string.map_title)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        locationMap = childFragmentManager.findFragmentById(R.id.locationMap) as SupportMapFragment
        // The map arrives in this callback only once it is ready, so map stays null until then.
        locationMap!!.getMapAsync { googleMap: GoogleMap ->
            map = googleMap
            googleMap.setMaxZoomPreference(17f)

            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.map_style))
            val builder = LatLngBounds.Builder()
            for (post in ApiCache.mapMarkers) {
                val marker = MarkerOptions()
                marker.position(LatLng(post.lat, post.lon))
                // Centres the icon on the coordinate instead of anchoring it at its bottom edge.
                marker.anchor(.5f, .5f)
                marker.icon(MapMarkerFactory.build(post.highestPollution?.pdk, PdkColorHelper.getColorForPdk(post.highestPollution?.pdk, requireContext()), StringsHelper.getString("post_maintenance_abbr", requireContext(), R.string.post_maintenance_abbr)))
                if (post.highestPollution != null) {
                    marker.title(BigDecimal(post.highestPollution.pdk.toString()).setScale(2, RoundingMode.HALF_UP).toDouble().toString())
                }
                builder.include(marker.position)

                // The tag is read by the click listener below; if addMarker returns null, no tag
                // is set.
                googleMap.addMarker(marker)?.tag = post.id
            }
            try {
                // The 130 pixel padding keeps markers off the edges; with no posts, build() throws
                // and the camera stays where it was.
                val cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 130)
                googleMap.moveCamera(cameraUpdate)
            } catch (e: Exception){}
            googleMap.setOnMarkerClickListener { marker: Marker ->
                // The marker tag holds the post id; open that post's diagram
                if (marker.tag is Int) {
                    for (city in ApiCache.cities.values) {
                        for (post in city.observatories) {
                            if (post.id == marker.tag) {

                                val args = bundleOf("postId" to marker.tag, "postName" to post.name)
                                findNavController().navigate(R.id.action_nav_map_to_nav_diagram, args)
                                return@setOnMarkerClickListener true
                            }
                        }
                    }
                }
                // Returning true consumes the tap even when no post matches, so the map's default
                // marker behaviour does not run.
                true
            }
        }
    }
}
