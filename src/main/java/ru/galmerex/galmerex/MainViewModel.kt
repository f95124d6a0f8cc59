/*
 * Holds screen state as LiveData that survives configuration changes: the user location, several
 * title strings, a website string and a new-notifications flag. Each starts as null, or false for
 * the flag, until something posts a value.
 */
package ru.galmerex.galmerex

import android.location.Location

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel() {
    var userLocation = MutableLiveData<Location?>(null)

    var mainTitle = MutableLiveData<String?>(null)
    var mapTitle = MutableLiveData<String?>(null)
    var notificationTitle = MutableLiveData<String?>(null)
    var infoTitle = MutableLiveData<String?>(null)
    var settingsTitle = MutableLiveData<String?>(null)
    var aboutTitle = MutableLiveData<String?>(null)

    var website = MutableLiveData<String?>(null)

    var newNotifications = MutableLiveData<Boolean>(false)
}
