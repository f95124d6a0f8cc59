package ru.galmerex.galmerex.ui.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ru.galmerex.galmerex.Api.City

class HomeViewModel : ViewModel() {
    var cities = MutableLiveData<List<City>?>(null)
    var dataLoaded = MutableLiveData<DataState?>(null)
    var serverError = MutableLiveData<Boolean?>(null)

    /**
     * Starts in list mode: a render with no mode falls through to the failed screen.
     */
    var screenMode = MutableLiveData(ScreenMode.LIST)

    var dropdownSelectedCityId = MutableLiveData<Int?>(null)
    var dropdownSelectedPollutantId = MutableLiveData<Int?>(null)

    var currentTime = MutableLiveData<String?>(null)
    var mapDataStartTime = MutableLiveData<String?>(null)
    var mapDataEndTime = MutableLiveData<String?>(null)
}
