/*
 * Hosts drawer-based navigation, switching the toolbar buttons and the drawer lock by destination,
 * and creates the notification channel whose id FirebaseService posts to. Location and storage
 * permissions are checked before use. If one is missing it is requested, and the matching action
 * resumes in onRequestPermissionsResult, keyed by the two request codes at the bottom. A found
 * location is pushed into MainViewModel. Its LiveData, observed for the activity's lifetime,
 * supplies the drawer item titles, the notifications icon and the website text.
 */
package ru.galmerex.galmerex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import ru.galmerex.galmerex.helpers.StringsHelper
import ru.galmerex.galmerex.ui.home.HomeFragment
import ru.galmerex.galmerex.ui.post.PostFragment
import java.util.Date

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var shareToolbarBtn: ImageButton
    private lateinit var mapToolbarBtn: ImageButton
    private lateinit var navView: NavigationView
    private lateinit var viewModel: MainViewModel
    private var fusedLocationClient: FusedLocationProviderClient? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        // The theme is set before super.onCreate and setContentView so the no-action-bar style is
        // in effect when the layout inflates, which lets the layout's toolbar become the action
        // bar.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        navView = findViewById(R.id.nav_view)
        // A null tint list keeps drawer icons in their own colours, which matters for the dotted
        // and plain comment icons swapped below.
        navView.itemIconTintList = null

        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
                setOf(R.id.nav_home), drawerLayout
        )
        // With only nav_home as top level, every other destination shows an up arrow instead of
        // the drawer toggle.
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        shareToolbarBtn = findViewById(R.id.toolbarShare)
        shareToolbarBtn.setOnClickListener {
            // If storage permission is missing, the tap only triggers the request; the screenshot
            // is taken after the grant.
            if (hasStorageAccess()) shareScreenshot()
        }
        mapToolbarBtn = findViewById(R.id.toolbarMap)
        mapToolbarBtn.setOnClickListener {
            navController.navigate(R.id.nav_map)
        }
        // Runs on every destination change, including the start destination, and matches by
        // fragment class name. Home shows share and map, Post shows map only, and anything else
        // hides both, including non-fragment destinations where className is null.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            val className = (destination as? FragmentNavigator.Destination)?.className
            when(className) {
                HomeFragment::class.java.name -> {
                    showShareBtn()
                    showMapBtn()
                }
                PostFragment::class.java.name -> {
                    showMapBtn()
                    hideShareBtn()
                }
                else                          -> {
                    hideShareBtn()
                    hideMapBtn()
                }
            }
            if (className == HomeFragment::class.java.name) {
                // The drawer can be swiped open only on Home; elsewhere it stays locked closed,
                // matching the up arrow shown there.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }

        }

        // Create channel for push-notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.base_notification_channel)
            val descriptionText = getString(R.string.base_notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // The id comes from the same string resource that FirebaseService passes to its
            // builder, so pushes land on this channel; below API 26 no channel is needed.
            val channel = NotificationChannel(resources.getString(R.string.base_notification_channel_id), name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // If permission is missing this asks for it and loadLocation runs later from
        // onRequestPermissionsResult (REQUEST_LOCATION_PERMISSION_CODE).
        if (hasLocationAccess())
            loadLocation()

        viewModel.mainTitle.observe(this@MainActivity) {
            if (it != null) {
                // Drawer items are addressed by position, so these observers rely on the menu
                // order main, notifications, info, settings, about; a null value keeps the title
                // from the menu resource.
                val menuItem = navView.menu.getItem(0)
                menuItem.title = it
            }
        }

        viewModel.notificationTitle.observe(this@MainActivity) {
            if (it != null) {
                val menuItem = navView.menu.getItem(1)
                menuItem.title = it
            }
        }

        viewModel.infoTitle.observe(this@MainActivity) {
            if (it != null) {
                val menuItem = navView.menu.getItem(2)
                menuItem.title = it
            }
        }

        viewModel.settingsTitle.observe(this@MainActivity) {
            if (it != null) {
                val menuItem = navView.menu.getItem(3)
                menuItem.title = it
            }
        }

        viewModel.aboutTitle.observe(this@MainActivity) {
            if (it != null) {
                val menuItem = navView.menu.getItem(4)
                menuItem.title = it
            }
        }
        viewModel.newNotifications.observe(this@MainActivity) {
            // Item 1 is the notifications entry: true shows the dotted icon, false the plain one.
            if (it) {
                val menuItem = navView.menu.getItem(1)
                menuItem.setIcon(R.drawable.comment_dot)
            } else {
                val menuItem = navView.menu.getItem(1)
                menuItem.setIcon(R.drawable.comment)
            }
        }

        viewModel.website.observe(this@MainActivity) {
            if (it != null) {
                val textView = navView.findViewById<TextView>(R.id.menu_website)
                // The website view is looked up inside the drawer, so the lookup may find nothing;
                // the safe call then skips the update.
                textView?.text = it
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so no check is made and true is
     * returned.
     */
    private fun hasStorageAccess() : Boolean {
        // Returns false while asking for the permission. The share then continues in
        // onRequestPermissionsResult under REQUEST_STORAGE_PERMISSION_CODE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE_PERMISSION_CODE)
            false
        } else true
    }

    private fun hasLocationAccess() : Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION_PERMISSION_CODE)
            false
        } else true
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // Each request asks for exactly one permission, so only the first result is checked; a
        // denial, or the empty result of a cancelled dialog, leaves the action undone.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when(requestCode) {
                REQUEST_STORAGE_PERMISSION_CODE -> {
                    shareScreenshot()
                }
                REQUEST_LOCATION_PERMISSION_CODE -> {
                    loadLocation()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun hideShareBtn() {
        shareToolbarBtn.visibility = View.GONE
    }

    private fun hideMapBtn() {
        mapToolbarBtn.visibility = View.GONE
    }

    private fun showShareBtn() {
        shareToolbarBtn.visibility = View.VISIBLE
    }

    private fun showMapBtn() {
        mapToolbarBtn.visibility = View.VISIBLE
    }

    private fun shareScreenshot() {
        // The share text is set first, so if the capture throws, the chooser still opens with text
        // and no image.
        val builder = ShareCompat.IntentBuilder.from(this)
            .setText(StringsHelper.getString("notification_share_appendix", this, R.string.notification_share_appendix))

        try {
            // The bitmap matches the root view's size, and ARGB_8888 uses 4 bytes per pixel, so a
            // 1080 by 1920 screen takes about 8.3 MB.
            val bitmap = Bitmap.createBitmap(window.decorView.rootView.width, window.decorView.rootView.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            window.decorView.rootView.draw(canvas)
            // insertImage stores the bitmap in the shared image collection and returns its content
            // URI as a string; the title embeds the current Date's text.
            val path = MediaStore.Images.Media.insertImage(contentResolver, bitmap, "GalmerexApp_${Date()}", null)
            val uri = Uri.parse(path)
            builder.setType("image/*")
                .setStream(uri)
        }
        catch (e: Exception) {
            // Failures are only reported to Crashlytics, and the share goes ahead.
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        startActivity(builder.intent)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // With this configuration, navigateUp opens the drawer on nav_home and pops the back stack
        // elsewhere; the super call covers the case where nothing was handled.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    private fun loadLocation() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // lastLocation returns the cached fix without requesting a new one; it can be null when
        // nothing is cached, and that null is stored in the view model as is.
        fusedLocationClient?.lastLocation?.addOnSuccessListener { viewModel.userLocation.value = it }
    }

}

const val TAG = "MainActivity"

/**
 * Request codes tell onRequestPermissionsResult which pending action to resume, so the two must
 * stay distinct.
 */
const val REQUEST_STORAGE_PERMISSION_CODE = 1
const val REQUEST_LOCATION_PERMISSION_CODE = 2
