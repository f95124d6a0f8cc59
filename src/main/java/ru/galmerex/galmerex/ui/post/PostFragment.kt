/*
 * Lists the posts of one city from ApiCache, chosen by the "cityId" argument, and handles taps on
 * the list items. onActivityCreated looks up the city and sets the toolbar title. It also
 * publishes the city's posts to ApiCache.mapMarkers and to PostViewModel.posts, and builds the
 * adapter with this fragment as its delegate. The adapter reports taps as post ids. postClicked
 * and infoClicked both resolve those ids through viewModel.posts, so they rely on
 * onActivityCreated having filled it. postClicked opens the diagram screen, and infoClicked shows
 * a dialog about the post's highest pollution reading.
 */
package ru.galmerex.galmerex.ui.post

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import ru.galmerex.galmerex.Api.ApiCache
import ru.galmerex.galmerex.Api.Post
import ru.galmerex.galmerex.R
import ru.galmerex.galmerex.helpers.StringsHelper
import ru.galmerex.galmerex.ui.components.PostListItemViewDelegate
import ru.galmerex.galmerex.ui.components.PostRecycleAdapter

class PostFragment() : Fragment(),
    PostListItemViewDelegate {

    private lateinit var viewModel: PostViewModel
    private lateinit var postRecyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val view = inflater.inflate(R.layout.post_fragment, container, false)
        // The field is assigned only when the view is found. Otherwise its first use in
        // onActivityCreated throws UninitializedPropertyAccessException.
        view.findViewById<RecyclerView>(R.id.postRecycleView)?.let { postRecyclerView = it }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Use the ViewModelProviders class to associate your ViewModel with a View Controller
        viewModel = ViewModelProviders.of(this).get(PostViewModel::class.java)

        postRecyclerView.layoutManager = LinearLayoutManager(context!!)

        // getInt returns 0 for a missing key. The result is null only when there is no arguments
        // bundle at all.
        val cityId = arguments?.getInt("cityId")
        if (cityId != null) {
            val city = ApiCache.cities[cityId]
            // When no city matches, the list gets no adapter and the title stays unchanged.
            if (city != null) {
                // Any code that reads ApiCache.mapMarkers afterwards gets this city's posts
                // instead of the previous ones.
                ApiCache.mapMarkers = city.observatories

                val toolbar: Toolbar? = activity?.findViewById(R.id.toolbar)
                toolbar?.title = city.name

                // The ViewModel keeps the list so that tap handlers can find a post by its id.
                viewModel.posts.value = city.observatories
                val posts = city.observatories.toTypedArray()

                postRecyclerView.adapter = PostRecycleAdapter(posts, this)
            }
        }
    }

    override fun postClicked(postId: Int) {
        // first throws NoSuchElementException if no post has this id. The null check only covers
        // posts that were never set.
        val post = viewModel.posts.value?.first { it.id == postId }
        if (post != null) {
            // The diagram screen receives the post id and name as its arguments.
            val bundle = bundleOf("postId" to postId, "postName" to post.name)
            findNavController().navigate(R.id.action_nav_post_to_nav_diagram, bundle)
        }
    }

    override fun infoClicked(postId: Int) {
        val post = viewModel.posts.value?.first { it.id == postId }
        if (post != null) {
            // Parses text in the form yyyy-MM-ddTHH:mm:ss with no zone, so the device's default
            // time zone applies. A missing or unreadable time shows no dialog.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            // Parsing with a ParsePosition reports failure as null instead of throwing, and any
            // text after the seconds is ignored.
            val date = post.highestPollution?.captured_at?.let { format.parse(it, ParsePosition(0)) } ?: return

            val builder = AlertDialog.Builder(context)
            builder.setTitle(
                StringsHelper.getString(
                    "post_info_alert_title",
                    context!!,
                    R.string.post_info_alert_title
                )
            )
                .setMessage(prepareInfoAlertString(date, post))
                .setNeutralButton("Ok", null)
                .show()
        }
    }

    /**
     * Fills the {date}, {post} and {pollutant} placeholders in the template. The date uses the
     * device locale's short date and time format, and a null pollutant name appears as the text
     * "null".
     */
    private fun prepareInfoAlertString(date: Date, post: Post) = StringsHelper.getString(
        "post_info_alert",
        context!!,
        R.string.post_info_alert
    )
        .replace("{date}",  DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date))
        .replace("{post}", post.name)
        .replace("{pollutant}", "${post.highestPollution?.pollutant_name}")}
