/*
 * Shows the cached notifications in a list and marks them as read when the screen opens.
 * onCreateView first finds the newest sent_at among ApiCache.notifications, compared against the
 * stored last read date. It saves that date through SharedPrefsHelper and posts false to the
 * shared view model's newNotifications flag. Only then does it inflate the list and attach the
 * adapter, with this fragment as its share delegate.
 */
package ru.galmerex.galmerex.ui.notification

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

import ru.galmerex.galmerex.Api.ApiCache
import ru.galmerex.galmerex.MainViewModel
import ru.galmerex.galmerex.R
import ru.galmerex.galmerex.helpers.DateHelper
import ru.galmerex.galmerex.helpers.SharedPrefsHelper
import ru.galmerex.galmerex.helpers.StringsHelper

/**
 * A fragment representing a list of notifications.
 */
class NotificationFragment : Fragment(), NotificationListItemDelegate {

  /**
   * Obtained from the activity, so other screens of the same activity see the same instance and
   * its flag.
   */
  private lateinit var mainViewModel: MainViewModel

  override fun shareNotification(content: String) {
    val sendIntent: Intent = Intent().apply {
      action = Intent.ACTION_SEND
      // The shared text is the content followed by the notification_share_appendix string.
      putExtra(Intent.EXTRA_TEXT, content + StringsHelper.getString("notification_share_appendix", context!!, R.string.notification_share_appendix))
      type = "text/plain"
    }

    // A null title gives the chooser no heading of its own.
    val shareIntent = Intent.createChooser(sendIntent, null)
    startActivity(shareIntent)
  }

  override fun onCreateView(
          inflater: LayoutInflater, container: ViewGroup?,
          savedInstanceState: Bundle?
  ): View? {

    mainViewModel = activity!!.run {
      ViewModelProviders.of(this).get(MainViewModel::class.java)
    }

    // A notification replaces this only when it is strictly later. With a stored 10:00 and
    // notifications at 09:00 and 11:00, 11:00 is saved; if every notification is older, the stored
    // date is saved back unchanged.
    var lastReadDate = SharedPrefsHelper.getLastReadNotificationDate(context!!)

    // Remember the newest notification date as the last read one
    for(notification in ApiCache.notifications)
    {
      var date: Date? = null
      try {
        // Uses the same two-format fallback, with the fraction cut or padded to milliseconds, as
        // the list adapter. A sent_at matching neither format throws here.
        date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(DateHelper.withMillis(notification.sent_at))
        if(date.compareTo(lastReadDate) > 0)
          lastReadDate = date
      } catch (e: ParseException) {
        date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(notification.sent_at)
        if(date.compareTo(lastReadDate) > 0)
          lastReadDate = date
      }
    }

    SharedPrefsHelper.setLastReadNotificationDate(context!!, lastReadDate)
    // postValue may be called from any thread; observers get the value later, on the main thread.
    mainViewModel.newNotifications.postValue(false)

    val view = inflater.inflate(R.layout.fragment_notification_list, container, false)

    // Set the adapter
    if (view is RecyclerView) {
      with(view) {
        layoutManager = LinearLayoutManager(context)
        adapter = MyNotificationRecyclerViewAdapter(ApiCache.notifications, this@NotificationFragment)
      }
    }
    return view
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    (activity as AppCompatActivity).supportActionBar?.title = StringsHelper.getString("notification_title", context!!, R.string.notification_title)
  }



}
