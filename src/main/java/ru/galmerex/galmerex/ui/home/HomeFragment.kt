/*
 * Shows an air-quality home screen that loads one index response, caches its parts in ApiCache and
 * shows it either as a list of city rows with a colour legend or as a map of per-post markers for
 * one selected pollutant. loadData moves HomeViewModel.dataLoaded from LOADING to LOADED or
 * FAILED, and the observer on that value picks the skeleton, loaded or failed rendering. The
 * dropdown selections also live in HomeViewModel: the city observer moves the camera and keeps the
 * pollutant valid for that city, and the pollutant observer redraws every marker. Markers can only
 * be drawn once getMapAsync delivers the map, so that callback re-posts the current pollutant to
 * trigger the first draw.
 */
package ru.galmerex.galmerex.ui.home

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.supercharge.shimmerlayout.ShimmerLayout
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import retrofit2.HttpException
import ru.galmerex.galmerex.Api.ApiCache
import ru.galmerex.galmerex.Api.ApiRepository
import ru.galmerex.galmerex.Api.ApiRepositoryProvider
import ru.galmerex.galmerex.Api.City
import ru.galmerex.galmerex.Api.IndexResponse
import ru.galmerex.galmerex.Api.Post
import ru.galmerex.galmerex.MainViewModel
import ru.galmerex.galmerex.R
import ru.galmerex.galmerex.helpers.DateHelper
import ru.galmerex.galmerex.helpers.MapMarkerFactory
import ru.galmerex.galmerex.helpers.PdkColorHelper
import ru.galmerex.galmerex.helpers.SharedPrefsHelper
import ru.galmerex.galmerex.helpers.StringsHelper
import ru.galmerex.galmerex.ui.components.CityListItemStarDelegate
import ru.galmerex.galmerex.ui.components.CityListItemView

/**
 * Serves as the star delegate passed to every CityListItemView row and as the pull-to-refresh
 * listener of the list mode.
 */
class HomeFragment : Fragment(), CityListItemStarDelegate, SwipeRefreshLayout.OnRefreshListener {

    private lateinit var homeViewModel: HomeViewModel
    private lateinit var mainViewModel: MainViewModel

    /**
     * Supplies getIndex, the single request this screen makes, both on first load and on each
     * refresh or retry.
     */
    private var repository: ApiRepository = ApiRepositoryProvider.provideApiRepository()
    /**
     * Holds the index subscription so that onDestroy can cancel it.
     */
    private val compositeDisposable = CompositeDisposable()

    private var locationMap: SupportMapFragment? = null
    private var cityTextView: TextView? = null
    private var mapTitleTextView: TextView? = null
    private var dateTextView: TextView? = null
    private var startTextView: TextView? = null
    private var endTextView: TextView? = null
    private var pickCityButton: AppCompatButton? = null
    private var pickPollutantButton: AppCompatButton? = null
    /**
     * Stays null until the getMapAsync callback runs; the pollutant observer draws markers only
     * once it is set.
     */
    private var map: GoogleMap? = null

    private lateinit var rootLayout: LinearLayout
    private lateinit var bottomPanel: LinearLayout

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Tracks the markers added to the map so that each pollutant change can remove them before
     * drawing the new set.
     */
    private var markers: MutableList<Marker> = mutableListOf()

    /**
     * Pull-to-refresh reloads everything; the spinner is turned off again in the LOADED and FAILED
     * branches of the dataLoaded observer.
     */
    override fun onRefresh() {
        loadData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to the fragment, so cities, selections and screen mode outlive a recreated view,
        // and the load check further down relies on that.
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_home, container, false)

        rootLayout = root.findViewById(R.id.home_linear_layout)

        homeViewModel.dataLoaded.observe(viewLifecycleOwner,
            {
                // Maps each load state to one rendering path; LOADING clears the dynamic rows and
                // shows the skeleton before any data is drawn.
                when (it) {
                    DataState.LOADING -> {
                        renderLoadingUi()
                    }
                    DataState.LOADED -> {
                        swipeRefreshLayout?.isRefreshing = false

                        // The bottom mode buttons get their labels and click listeners again on
                        // every LOADED, so a refresh leaves them bound to this view.
                        root.findViewById<AppCompatButton>(R.id.home_bottom_button_list).text =
                            StringsHelper.getString(
                                "home_list_mode_button",
                                requireContext(),
                                R.string.home_list_mode_button
                            )
                        root.findViewById<AppCompatButton>(R.id.home_bottom_button_list)
                            .setOnClickListener {
                                showListModeUI()
                            }
                        root.findViewById<AppCompatButton>(R.id.home_bottom_button_map).text =
                            StringsHelper.getString(
                                "home_map_mode_button",
                                requireContext(),
                                R.string.home_map_mode_button
                            )
                        root.findViewById<AppCompatButton>(R.id.home_bottom_button_map)
                            .setOnClickListener {
                                showMapModeUI()
                            }

                        // Rebuilds the list and then shows whichever screen mode the view model
                        // last held.
                        renderLoadedUI()
                    }
                    DataState.FAILED -> {
                        swipeRefreshLayout?.isRefreshing = false

                        renderFailedUI()
                    }
                    else -> Log.e(tag, "Unknown DataState value")
                }
            })

        // Runs whenever a city is picked, either from the popup or by populateLoadedUI. It looks
        // the id up in the loaded cities, and a null id or an id not in the list falls to the
        // fallback button label.
        homeViewModel.dropdownSelectedCityId.observe(viewLifecycleOwner, { cityId ->
            val city = homeViewModel.cities.value?.find { cityId != null && it.id == cityId }

            if (city != null) {
                pickCityButton?.text = city.name
                // Centres the map on the city at zoom level 10; before the map is ready, map is
                // null and the camera is not moved.
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            city.lat,
                            city.lon
                        ), 10F
                    )
                )

                val pollutantId = homeViewModel.dropdownSelectedPollutantId.value

                // No pollutant chosen yet: the city's first map sensor becomes the selection. If
                // the city has no sensors, nothing is posted.
                if (pollutantId == null) {
                    val firstSensorId = city.mapSensors?.firstOrNull()?.id

                    if (firstSensorId != null) {
                        homeViewModel.dropdownSelectedPollutantId.postValue(firstSensorId)
                    }
                } else {
                    // A pollutant is chosen but this city may not measure it. For example, if
                    // sensor 5 is selected and the city only has sensors 2 and 3, the selection
                    // switches to sensor 2. A city with no sensors keeps the old selection.
                    val sensorExists = city.mapSensors?.any { it.id == pollutantId } ?: false

                    if (city.mapSensors?.any() == true && !sensorExists) {
                        homeViewModel.dropdownSelectedPollutantId.postValue(city.mapSensors[0].id)
                    }
                }
            } else {
                pickCityButton?.text = "Город"
            }
        })

        // Redraws all markers for the selected pollutant. Each call first removes the markers from
        // the previous call, so the map only ever shows one pollutant.
        homeViewModel.dropdownSelectedPollutantId.observe(viewLifecycleOwner, { selectedPollutantId ->
            Log.d("HOME", "GOT VALUE $selectedPollutantId")
            for (marker in markers) {
                marker.remove()
            }

            markers = mutableListOf()

            // With no map yet this only clears; the getMapAsync callback re-posts the value later
            // so the draw happens then.
            if (selectedPollutantId != null && this.map != null) {
                // Only used for the button label below: cities that list the selected sensor among
                // their map sensors.
                val cities = homeViewModel.cities.value
                    ?.filter {
                        it.mapSensors?.any { sensor -> sensor.id == selectedPollutantId } == true
                    }

                // Markers come from every city's observatories, not just the dropdown city, so the
                // map shows all posts that report this sensor.
                homeViewModel.cities.value?.forEach { city ->
                    city.observatories.forEach { post ->
                        post.avgMapSensors?.forEach { sensorData ->
                            if (sensorData.sensorId == selectedPollutantId) {
                                val markerOptions = MarkerOptions()

                                markerOptions.position(LatLng(post.lat, post.lon))
                                markerOptions.title(post.pdkMarkerName)
                                // Centres the icon on the post's coordinates instead of using the
                                // default bottom anchor.
                                markerOptions.anchor(0.5F, 0.5F)
                                // The icon is built from the post's PDK value, the colour
                                // PdkColorHelper picks for that value, and the maintenance
                                // abbreviation string.
                                markerOptions.icon(
                                    MapMarkerFactory.build(
                                        sensorData.pdkValue,
                                        PdkColorHelper.getColorForPdkSs(
                                            sensorData.pdkValue,
                                            requireContext()
                                        ),
                                        StringsHelper.getString(
                                            "post_maintenance_abbr",
                                            requireContext(),
                                            R.string.post_maintenance_abbr
                                        )
                                    )
                                )

                                // If addMarker gives null, the labelled return only skips this
                                // sensor entry; the other sensors and posts are still processed.
                                markers.add(this.map?.addMarker(markerOptions) ?: return@forEach)
                            }
                        }
                    }
                }

                // Takes the sensor name from the first city that lists the selected sensor; if
                // none lists it, a fixed fallback label is shown.
                pickPollutantButton?.text = cities?.firstOrNull()?.mapSensors?.find { sensor -> sensor.id == selectedPollutantId }?.name ?: "Выберите вещество"
            }
        })

        // Only fetch when the view model holds no cities, or when a destroyed fragment's request
        // was cancelled while loading. A recreated view reuses the data that survived in the
        // fragment-scoped view model.
        if (homeViewModel.cities.value.isNullOrEmpty() || homeViewModel.dataLoaded.value == DataState.LOADING) {
            loadData()
        }

        (activity as AppCompatActivity).supportActionBar?.title =
            StringsHelper.getString("home_screen_title", requireContext(), R.string.home_screen_title)

        // The list-mode container is itself the SwipeRefreshLayout, so pulling the list calls
        // onRefresh.
        swipeRefreshLayout = root.findViewById(R.id.home_mode_list)
        swipeRefreshLayout?.setOnRefreshListener(this)

        mapTitleTextView = root.findViewById(R.id.home_map_mode_title)
        dateTextView = root.findViewById(R.id.home_map_mode_time)
        startTextView = root.findViewById(R.id.home_map_mode_start)
        endTextView = root.findViewById(R.id.home_map_mode_end)
        bottomPanel = root.findViewById(R.id.bottomModePanel)

        pickCityButton = root.findViewById(R.id.home_map_mode_citybtn)
        pickCityButton?.setOnClickListener { v -> onCityPickerPressed(v) }
        pickPollutantButton = root.findViewById(R.id.home_map_mode_pollutantbtn)
        pickPollutantButton?.setOnClickListener { v -> onPollutantPickerPressed(v) }

        // The map is a child fragment declared in the layout, so it is looked up in
        // childFragmentManager and cast directly.
        locationMap = childFragmentManager.findFragmentById(R.id.home_map_mode_map) as SupportMapFragment
        locationMap!!.getMapAsync {
            this.map = it
            // Caps zoom at level 17 and applies the bundled raw map style.
            it.setMaxZoomPreference(17F)
            it.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.map_style))
            // On a recreated view the pollutant is already selected but no markers exist on the
            // new map. Re-posting the same value makes the observer run again now that map is set.
            val selected = homeViewModel.dropdownSelectedPollutantId.value

            if (selected != null) {
                Log.d("HOME", "POST VALUE")

                homeViewModel.dropdownSelectedPollutantId.postValue(selected)
            }
        }
        // Most fields used by the rendering methods are assigned above, before the first posted
        // LOADED or LOADING value can be delivered to the observers.
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to the activity, so the user location and menu titles are shared with the host
        // and other screens.
        mainViewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)

        mainViewModel.userLocation.observe(viewLifecycleOwner,
            {
                // Keeps the nearest-city label current as the location changes; cityTextView stays
                // null until populateLoadedUI creates it, so earlier updates do nothing.
                cityTextView?.text = getGeolocName()
            })

        (activity as AppCompatActivity).supportActionBar?.title =
            StringsHelper.getString("home_screen_title", requireContext(), R.string.home_screen_title)
    }

    /**
     * Rebuilds ApiCache.mapMarkers as the flat list of every observatory of every cached city.
     * Each city is written back under its own id as it goes. With an empty cache the result is an
     * empty list.
     */
    private fun setMapMarkers() {
        val posts = ArrayList<Post>()

        // fill cities cache
        for (city in ApiCache.cities.values) {
            ApiCache.cities[city.id] = city

            posts.addAll(city.observatories)
        }

        ApiCache.mapMarkers = posts
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the marker list from whatever cities are cached each time the screen comes
        // back.
        setMapMarkers()
    }

    /**
     * Cancels a request still running, whose callbacks need this fragment attached.
     */
    override fun onDestroy() {
        // Clearing disposes the pending getIndex subscription, so neither of its callbacks runs
        // after the fragment is gone.
        compositeDisposable.clear()
        super.onDestroy()
    }

    /**
     * Estimates how many skeleton rows fill the screen. For example, a 1920 px tall display with a
     * 160 px row height gives 12. getDimension returns pixels, truncated to an int before the
     * division.
     */
    private fun getSkeletonRowCount(context: Context): Int {
        return getDeviceHeight(context) / resources.getDimension(R.dimen.row_layout_height).toInt()
    }

    private fun getDeviceHeight(context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        return displayMetrics.heightPixels
    }

    /**
     * Pushes menu titles through StringsHelper, which is given both a string key and a bundled
     * resource id. It then sets the new-notification flag if any cached notification is newer than
     * the last-read date.
     */
    private fun populateMainVM() {
        mainViewModel.mainTitle.postValue(
            StringsHelper.getString(
                "menu_home",
                requireContext(),
                R.string.menu_home
            )
        )
        mainViewModel.notificationTitle.postValue(
            StringsHelper.getString(
                "menu_notification",
                requireContext(),
                R.string.menu_notification
            )
        )
        mainViewModel.infoTitle.postValue(
            StringsHelper.getString(
                "menu_info",
                requireContext(),
                R.string.menu_info
            )
        )
        mainViewModel.settingsTitle.postValue(
            StringsHelper.getString(
                "menu_settings",
                requireContext(),
                R.string.menu_settings
            )
        )
        mainViewModel.aboutTitle.postValue(
            StringsHelper.getString(
                "menu_about",
                requireContext(),
                R.string.menu_about
            )
        )

        val lastReadNotificationDate = SharedPrefsHelper.getLastReadNotificationDate(requireContext())

        for (notification in ApiCache.notifications) {
            // sent_at is read without a zone offset, so it is taken as local time in the default
            // locale before comparing.
            val isoSentDate = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss",
                Locale.getDefault()
            ).parse(notification.sent_at)

            // Notifications sent at or before the last-read date are skipped. This loop only ever
            // posts true; it never resets the flag to false.
            if (isoSentDate != null && isoSentDate <= lastReadNotificationDate) {
                continue
            }

            // Есть как минимум 1 нотификация, которая
            // новее даты в sharedPrefs.
            mainViewModel.newNotifications.postValue(true)
        }
    }

    /**
     * Showing rebuilds the placeholder rows from scratch, so repeated LOADING states do not stack
     * rows. Hiding stops the shimmer and hides it, but leaves the row container as it is.
     */
    private fun showSkeleton(show: Boolean) {
        val skeletonContainer: LinearLayout? = view?.findViewById(R.id.skeletonLayout)
        val shimmerView: ShimmerLayout? = view?.findViewById(R.id.shimmerSkeleton)
        if (show) {
            skeletonContainer?.removeAllViews()
            // The range is inclusive, so a count of 12 inflates 13 rows.
            for (i in 0..getSkeletonRowCount(requireContext())) {
                skeletonContainer?.addView(layoutInflater.inflate(R.layout.skeleton_layout, null))
            }
            shimmerView?.visibility = View.VISIBLE
            shimmerView?.startShimmerAnimation()
            skeletonContainer?.visibility = View.VISIBLE
            // Keeps the skeleton drawn above the list content while loading.
            skeletonContainer?.bringToFront()
        } else {
            shimmerView?.stopShimmerAnimation()
            shimmerView?.visibility = View.GONE
        }
    }

    private fun loadData() {
        // Posting LOADING first puts the skeleton up; the dataLoaded observer clears the previous
        // list before the response arrives.
        homeViewModel.dataLoaded.postValue(DataState.LOADING)
        compositeDisposable.add(
            repository.getIndex()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response: IndexResponse ->
                    // The fraction of a second is cut or padded to the milliseconds that SSS reads.
                    val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(DateHelper.withMillis(response.currentTime))
                        ?: Date()

                    // This is the header time shown in list mode when settings.show_time is on; it
                    // is formatted in the default locale.
                    homeViewModel.currentTime.value = SimpleDateFormat("d MMMM',' EE',' HH:mm").format(date)

                    val dateFormat = "dd.MM.yyyy HH:mm"
                    val simpleDateFormat = SimpleDateFormat(dateFormat)

                    // The map legend period runs from this end time back one calendar day to the
                    // start time set below, both at the same clock time.
                    homeViewModel.mapDataEndTime.value = simpleDateFormat.format(date)

                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    calendar.add(Calendar.DAY_OF_MONTH, -1)

                    homeViewModel.mapDataStartTime.value = simpleDateFormat.format(calendar.time)
                    // Set synchronously before the cache loop and before LOADED is posted, so
                    // populateLoadedUI and the pickers find the cities in place.
                    homeViewModel.cities.value = response.cities

                    // fill cities cache
                    for (city in response.cities) {
                        // Entries are keyed by city id; a city that appears twice keeps the later
                        // entry.
                        ApiCache.cities[city.id] = city
                    }

                    // Runs after the cache is filled so the marker list includes this response's
                    // observatories.
                    setMapMarkers()

                    ApiCache.pages = response.pages
                    ApiCache.notifications = response.notifications
                    // Caching the string assets here lets later StringsHelper lookups that take a
                    // key use the server values.
                    ApiCache.strings = response.stringAsset

                    ApiCache.settings = response.settings

                    // Posted only after every ApiCache field above is written, because rendering
                    // reads ApiCache.settings and the strings.
                    homeViewModel.dataLoaded.postValue(DataState.LOADED)
                    // Runs after LOADED is posted; since postValue delivers later, these titles
                    // are queued before the loaded UI is rendered.
                    populateMainVM()
                }, { throwable: Throwable ->
                    FirebaseCrashlytics.getInstance().recordException(throwable)

                    // Separates an HTTP error response from other failures, such as no network,
                    // for the message chosen in renderFailedUI. It is set synchronously, before
                    // FAILED is posted.
                    homeViewModel.serverError.value = throwable is HttpException

                    homeViewModel.dataLoaded.postValue(DataState.FAILED)
                })
        )
    }

    /**
     * Returns the name of the city nearest the user's location, or the default geoname string when
     * there is no location yet or no cities are loaded.
     */
    private fun getGeolocName(): String {
        val locationValue = mainViewModel.userLocation.value
        val allCities = homeViewModel.cities.value

        if (locationValue == null || allCities == null || allCities.isEmpty()) {
            return StringsHelper.getString("default_geoname", requireContext(), R.string.default_geoname)
        }

        val closest = getClosestCity(allCities, locationValue)
        return closest.name
    }

    /**
     * Linear scan by straight-line distance in metres from Location.distanceTo. The list must be
     * non-empty because cities[0] seeds the result; on equal distances the earlier city wins
     * because the comparison is strict.
     */
    private fun getClosestCity(cities: List<City>, original: Location): City {
        var closest: City = cities[0]
        var distance = Float.POSITIVE_INFINITY

        for (city in cities) {
            val loc = Location("")
            loc.latitude = city.lat
            loc.longitude = city.lon
            val curDistance = original.distanceTo(loc)
            if (curDistance < distance) {
                closest = city
                distance = curDistance
            }
        }

        return closest
    }

    private fun clearUI() {
        // Drops the views this class added at runtime to the list container: time, geolocation,
        // legend and city rows.
        rootLayout.removeAllViewsInLayout()
    }

    private fun renderLoadingUi() {
        clearUI()

        showSkeleton(true)
        // The mode switch panel is hidden until data is loaded.
        bottomPanel.visibility = View.GONE

        view?.findViewById<View>(R.id.home_mode_list)?.visibility = View.VISIBLE

        // The toolbar map and share buttons live in the activity, so they are looked up there and
        // hidden while loading.
        activity?.findViewById<ImageButton>(R.id.toolbarMap)?.visibility = View.INVISIBLE
        activity?.findViewById<ImageButton>(R.id.toolbarShare)?.visibility = View.INVISIBLE
    }

    /**
     * Swaps every mode container for the failure panel and wires its retry button to loadData.
     */
    private fun renderFailedUI() {
        showSkeleton(false)

        val failedUiLayout = requireView().findViewById<LinearLayout>(R.id.home_mode_failed)

        view?.findViewById<View>(R.id.home_mode_list)?.visibility = View.INVISIBLE
        view?.findViewById<View>(R.id.home_mode_map)?.visibility = View.INVISIBLE
        view?.findViewById<View>(R.id.home_mode_failed)?.visibility = View.VISIBLE

        val failureDescriptionView = failedUiLayout.findViewById<TextView>(R.id.failure_description)

        // Relies on serverError having been set before FAILED was posted. True selects the server
        // message; false selects the no-internet message.
        if (homeViewModel.serverError.value!!) {
            failureDescriptionView.text = StringsHelper.getString(
                "server_error",
                requireContext(),
                R.string.server_error
            )
        } else {
            failureDescriptionView.text = StringsHelper.getString(
                "no_internet_error",
                requireContext(),
                R.string.no_internet_error
            )
        }

        val failureRetryBtn: Button = failedUiLayout.findViewById(R.id.failure_retry_btn)
        failureRetryBtn.text = StringsHelper.getString(
            "retry_btn_text",
            requireContext(),
            R.string.retry_btn_text
        )
        // Retrying passes through LOADING again, so the skeleton is shown while the request runs.
        failureRetryBtn.setOnClickListener {
            loadData()
        }
    }

    /**
     * Full re-render used after a load and after a star toggle. The order matters: the skeleton is
     * hidden, the old rows are cleared, the new ones are built, then the saved screen mode is
     * shown.
     */
    private fun renderLoadedUI() {
        (activity as AppCompatActivity).supportActionBar?.title =
            StringsHelper.getString("home_screen_title", requireContext(), R.string.home_screen_title)

        showSkeleton(false)
        clearUI()
        populateLoadedUI()
        bottomPanel.visibility = View.VISIBLE

        // screenMode chooses the visible container. A value that is neither LIST nor MAP falls
        // through to the failure panel.
        when (homeViewModel.screenMode.value) {
            ScreenMode.LIST ->
                showListModeUI()
            ScreenMode.MAP ->
                showMapModeUI()
            else ->
                renderFailedUI()
        }
    }

    /**
     * Builds the list-mode content and sets the map-mode labels. It also resets both dropdown
     * selections to the first city in display order and that city's first sensor.
     */
    private fun populateLoadedUI() {
        val cityToUse = SharedPrefsHelper.getFavoriteCityId(requireContext())
        // Sorting by a boolean puts the favourite city first, since true sorts above false when
        // descending. The sort is stable, so the rest keep their server order. For example, ids 1,
        // 2, 3 with favourite 3 become 3, 1, 2.
        val cities = homeViewModel.cities.value!!.sortedByDescending {
            cityToUse != null && it.id == cityToUse
        }

        // Both values are posted, so the city observer runs after them and may still change the
        // pollutant if that city lacks it.
        homeViewModel.dropdownSelectedCityId.postValue(cities.firstOrNull()?.id)
        homeViewModel.dropdownSelectedPollutantId.postValue(cities.firstOrNull()?.mapSensors?.firstOrNull()?.id)

        val settings = ApiCache.settings

        if (settings != null && settings.show_time) {
            val params = ViewGroup.MarginLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val verticalPaddingDp = 20f
            val horizontalPaddingDp = 16f
            // At a density of 2.625 this gives 42 px left and right margins and 53 px top and
            // bottom margins.
            params.setMargins(
                getFloatAsDp(horizontalPaddingDp), getFloatAsDp(verticalPaddingDp),
                getFloatAsDp(horizontalPaddingDp), getFloatAsDp(verticalPaddingDp)
            )
            val timeNode = TextView(requireContext())
            timeNode.layoutParams = params
            timeNode.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
            timeNode.textSize = 20F
            timeNode.textAlignment = TextView.TEXT_ALIGNMENT_TEXT_END
            timeNode.text = homeViewModel.currentTime.value
            rootLayout.addView(timeNode)
        }

        // The geolocation label is kept in cityTextView so the userLocation observer can update it
        // later.
        if (settings != null && settings.showGeolocation) {
            val params = ViewGroup.MarginLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val verticalPaddingDp = 20f
            val horizontalPaddingDp = 16f
            params.setMargins(
                getFloatAsDp(horizontalPaddingDp), 0,
                getFloatAsDp(horizontalPaddingDp), getFloatAsDp(verticalPaddingDp)
            )
            cityTextView = TextView(requireContext())
            cityTextView!!.layoutParams = params
            cityTextView!!.textSize = 14F
            cityTextView!!.textAlignment = TextView.TEXT_ALIGNMENT_TEXT_END
            cityTextView!!.text = getGeolocName()
            rootLayout.addView(cityTextView)
        }

        // Legend layout
        val legendLayout = LinearLayout(context)
        legendLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.legendBackground))
        legendLayout.orientation = LinearLayout.VERTICAL

        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        layoutParams.setMargins(
            getFloatAsDp(8F),
            getFloatAsDp(8F),
            getFloatAsDp(8F),
            getFloatAsDp(8F)
        )

        val legendHeaderTv = TextView(context)
        legendHeaderTv.text = StringsHelper.getString("home_legend_title", requireContext(), R.string.home_legend_title)
        legendLayout.addView(legendHeaderTv, layoutParams)

        // Card layout
        val legendRowParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val legendRow = LinearLayout(context)

        legendRow.orientation = LinearLayout.HORIZONTAL

        // All four cards share this one params object, so each is 60 dp wide with an 8 dp left and
        // bottom gap.
        val cardParams = ViewGroup.MarginLayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        cardParams.setMargins(
            getFloatAsDp(8F),
            0,
            0,
            getFloatAsDp(8F)
        )

        cardParams.width = getFloatAsDp(60f)

        // Each card pairs a PDK colour resource, pdk1 to pdk4 in order, with its legend string.
        val pdkFirstCard = CardView(requireContext())
        pdkFirstCard.layoutParams = cardParams
        pdkFirstCard.radius = 8F
        pdkFirstCard.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.pdk1))

        val firstLegendTv = TextView(context)
        firstLegendTv.setPadding(0, getFloatAsDp(5F), 0, getFloatAsDp(5F))
        firstLegendTv.text = StringsHelper.getString("home_legend_first", requireContext(), R.string.home_legend_first)
        firstLegendTv.textSize = 16F
        firstLegendTv.setTextColor(Color.BLACK)
        firstLegendTv.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
        pdkFirstCard.addView(firstLegendTv)

        val pdkSecondCard = CardView(requireContext())
        pdkSecondCard.layoutParams = cardParams
        pdkSecondCard.radius = 8F
        pdkSecondCard.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.pdk2))

        val secondLegendTv = TextView(context)
        secondLegendTv.setPadding(0, getFloatAsDp(5F), 0, getFloatAsDp(5F))
        secondLegendTv.text = StringsHelper.getString(
            "home_legend_second",
            requireContext(),
            R.string.home_legend_second
        )
        secondLegendTv.textSize = 16F
        secondLegendTv.setTextColor(Color.BLACK)
        secondLegendTv.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
        pdkSecondCard.addView(secondLegendTv)

        val pdkThirdCard = CardView(requireContext())
        pdkThirdCard.layoutParams = cardParams
        pdkThirdCard.radius = 8F
        pdkThirdCard.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.pdk3))

        val thirdLegendTv = TextView(context)
        thirdLegendTv.setPadding(0, getFloatAsDp(5F), 0, getFloatAsDp(5F))
        thirdLegendTv.text = StringsHelper.getString(
            "home_legend_third",
            requireContext(),
            R.string.home_legend_third
        )
        thirdLegendTv.textSize = 16F
        thirdLegendTv.setTextColor(Color.BLACK)
        thirdLegendTv.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
        pdkThirdCard.addView(thirdLegendTv)

        val pdkFourthCard = CardView(requireContext())
        pdkFourthCard.layoutParams = cardParams
        pdkFourthCard.radius = 8F
        pdkFourthCard.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.pdk4))

        val fourthLegendTv = TextView(context)
        fourthLegendTv.setPadding(0, getFloatAsDp(5F), 0, getFloatAsDp(5F))
        fourthLegendTv.text = StringsHelper.getString(
            "home_legend_fourth",
            requireContext(),
            R.string.home_legend_fourth
        )
        fourthLegendTv.textSize = 16F
        fourthLegendTv.setTextColor(Color.BLACK)
        fourthLegendTv.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
        pdkFourthCard.addView(fourthLegendTv)

        legendRow.addView(pdkFirstCard)
        legendRow.addView(pdkSecondCard)
        legendRow.addView(pdkThirdCard)
        legendRow.addView(pdkFourthCard)

        legendLayout.addView(legendRow, legendRowParams)

        rootLayout.addView(legendLayout)

        // One row per city in favourite-first order. The row receives this fragment as its star
        // delegate, so a star tap comes back to starBtnClicked.
        for (cityData in cities) {
            val cityListItem = CityListItemView(requireContext())
            cityListItem.setViewModel(cityData, SharedPrefsHelper.isCityFavorite(requireContext(), cityData.id), this)
            rootLayout.addView(cityListItem)
            cityListItem.setOnClickListener {
                // The post screen is opened with the chosen city's id under the cityId key.
                val bundle = bundleOf("cityId" to cityData.id)
                view?.findNavController()?.navigate(R.id.action_nav_home_to_nav_post, bundle)
            }
        }

        // These map-mode legend labels live in the layout itself, so they are only relabelled
        // here, not rebuilt.
        this.view?.findViewById<TextView>(R.id.home_map_mode_pdk1)?.text =
            StringsHelper.getString(
                "home_pdk_ss_legend_first",
                requireContext(),
                R.string.home_pdk_ss_legend_first
            )
        this.view?.findViewById<TextView>(R.id.home_map_mode_pdk2)?.text =
            StringsHelper.getString(
                "home_pdk_ss_legend_second",
                requireContext(),
                R.string.home_pdk_ss_legend_second
            )
        this.view?.findViewById<TextView>(R.id.home_map_mode_pdk0)?.text =
            StringsHelper.getString(
                "home_pdk_ss_legend_third",
                requireContext(),
                R.string.home_pdk_ss_legend_third
            )

        // Here the key passed to StringsHelper and the bundled resource id have different names.
        this.mapTitleTextView?.text =
            StringsHelper.getString(
                "home_pdk_ss_legend_text",
                requireContext(),
                R.string.home_map_mode_title
            )


        this.dateTextView?.text =
            StringsHelper.getString(
                "home_pdk_ss_legend_time",
                requireContext(),
                R.string.home_map_mode_date
            )

        // The period bounds come from the times that loadData computed from the server time.
        this.startTextView?.text = "c ${homeViewModel.mapDataStartTime.value}"
        this.endTextView?.text = "по ${homeViewModel.mapDataEndTime.value}"
    }

    /**
     * Records the mode in the view model first, so later re-renders return to the map. It then
     * swaps the visible containers and hides the toolbar map and share buttons.
     */
    private fun showMapModeUI() {
        homeViewModel.screenMode.postValue(ScreenMode.MAP)
        view?.findViewById<View>(R.id.home_bottom_button_map)?.isSelected = true
        view?.findViewById<View>(R.id.home_bottom_button_list)?.isSelected = false
        view?.findViewById<View>(R.id.home_mode_map)?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.home_mode_failed)?.visibility = View.INVISIBLE
        view?.findViewById<View>(R.id.home_mode_list)?.visibility = View.INVISIBLE
        activity?.findViewById<ImageButton>(R.id.toolbarMap)?.visibility = View.INVISIBLE
        activity?.findViewById<ImageButton>(R.id.toolbarShare)?.visibility = View.INVISIBLE
    }

    /**
     * The list counterpart of showMapModeUI; in this mode the toolbar map and share buttons are
     * visible.
     */
    private fun showListModeUI() {
        homeViewModel.screenMode.postValue(ScreenMode.LIST)
        view?.findViewById<View>(R.id.home_bottom_button_map)?.isSelected = false
        view?.findViewById<View>(R.id.home_bottom_button_list)?.isSelected = true
        view?.findViewById<View>(R.id.home_mode_map)?.visibility = View.INVISIBLE
        view?.findViewById<View>(R.id.home_mode_failed)?.visibility = View.INVISIBLE
        view?.findViewById<View>(R.id.home_mode_list)?.visibility = View.VISIBLE
        activity?.findViewById<ImageButton>(R.id.toolbarMap)?.visibility = View.VISIBLE
        activity?.findViewById<ImageButton>(R.id.toolbarShare)?.visibility = View.VISIBLE
    }

    /**
     * Toggles the favourite: tapping the current favourite clears it, and any other city replaces
     * it, since only one id is stored. A null id changes nothing but still re-renders.
     */
    override fun starBtnClicked(cityId: Int?) {
        if (cityId != null) {
            if (SharedPrefsHelper.getFavoriteCityId(requireContext()) == cityId) {
                SharedPrefsHelper.setFavoriteCityId(requireContext(), null)
            } else {
                SharedPrefsHelper.setFavoriteCityId(requireContext(), cityId)
            }
        }
        // The re-render moves the new favourite to the top and resets both dropdown selections to
        // it.
        renderLoadedUI()
    }

    /**
     * Converts dp to whole pixels at the current density, rounding to the nearest integer. For
     * example, 8 dp at 2.625 gives 21 px.
     */
    private fun getFloatAsDp(f: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            f,
            resources.displayMetrics
        ).roundToInt()
    }

    private fun onCityPickerPressed(anchor: View) {
        PopupMenu(requireContext(), anchor).apply {
            // Item ids are city ids, which lets the click handler post the id directly; order
            // index + 1 keeps the list order.
            homeViewModel.cities.value?.forEachIndexed { index, city ->
                menu.add(1, city.id, index + 1, city.name)
            }

            setOnMenuItemClickListener {
                // Posting the id runs the city observer, which moves the camera and checks the
                // pollutant selection.
                homeViewModel.dropdownSelectedCityId.postValue(it.itemId)

                true
            }
            show()
        }
    }

    private fun onPollutantPickerPressed(anchor: View) {
        PopupMenu(requireContext(), anchor).apply {
            // Chooses whose sensors to list: the dropdown city first, then the saved favourite,
            // then the first loaded city.
            val desiredCity = homeViewModel.dropdownSelectedCityId.value ?: SharedPrefsHelper.getFavoriteCityId(requireContext()) ?: homeViewModel.cities.value?.firstOrNull()?.id
            // Uses the same favourite-first sort as populateLoadedUI to find that city; if no city
            // matches the id, the first loaded city is used.
            val city = homeViewModel.cities.value!!.sortedByDescending {
                desiredCity != null && it.id == desiredCity
            }.firstOrNull()

            city?.mapSensors?.forEachIndexed { index, sensor ->
                menu.add(1, sensor.id, index + 1, sensor.name)
            }

            setOnMenuItemClickListener {
                // Posting the sensor id runs the pollutant observer, which redraws the markers and
                // updates the button label.
                homeViewModel.dropdownSelectedPollutantId.postValue(it.itemId)

                true
            }
            show()
        }
    }
}
