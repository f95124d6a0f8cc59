/*
 * Holds the page's title and HTML content as observable values, both starting empty.
 */
package ru.galmerex.galmerex.ui.page

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class PageViewModel : ViewModel() {
    var title: MutableLiveData<String?> = MutableLiveData("")
    var content: MutableLiveData<String?> = MutableLiveData("")
}
