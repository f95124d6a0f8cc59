/*
 * Holds the diagram screen's state as LiveData: chosen period, load state, fetched history and a
 * server-error flag, each null until first set.
 */
package ru.galmerex.galmerex.ui.diagram

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import ru.galmerex.galmerex.Api.HistoryElement
import ru.galmerex.galmerex.ui.home.DataState

class DiagramViewModel : ViewModel() {
    /**
     * Period index: 0 day, 1 week, 2 month, anything else year.
     */
    var selectedInterval = MutableLiveData<Int?>(null)
    var dataLoaded = MutableLiveData<DataState?>(null)
    var history = MutableLiveData<List<HistoryElement>?>(null)
    var serverError = MutableLiveData<Boolean?>(null)
}
