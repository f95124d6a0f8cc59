/*
 * Holds the posts shown in the list; it starts with no value.
 */
package ru.galmerex.galmerex.ui.post

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.galmerex.galmerex.Api.Post

class PostViewModel : ViewModel() {

    var posts: MutableLiveData<List<Post>> = MutableLiveData()

}
