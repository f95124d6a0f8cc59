/*
 * Binds notifications to list rows that show the send date, the content and a share button.
 * onBindViewHolder parses each sent_at string and reformats it for display. A tap on share hands
 * the notification's content to the delegate. Each ViewHolder looks up its three child views once,
 * when it is created.
 */
package ru.galmerex.galmerex.ui.notification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.galmerex.galmerex.Api.Notification
import ru.galmerex.galmerex.R
import ru.galmerex.galmerex.helpers.DateHelper

/**
 * The list is kept by reference and read at bind time, so getItemCount and positions follow its
 * current contents.
 */
class MyNotificationRecyclerViewAdapter(private val mValues: List<Notification>, private val delegate: NotificationListItemDelegate) : RecyclerView.Adapter<MyNotificationRecyclerViewAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_notification, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notification: Notification = mValues[position]
        var date: Date? = null
        try {
            // Tries the format with a fraction first, the fraction cut or padded to milliseconds,
            // and falls back to whole seconds. sent_at must match one of the two, because a second
            // ParseException is not caught.
            date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault()).parse(DateHelper.withMillis(notification.sent_at))
            // SimpleDateFormat() with no arguments formats with the default locale's short date
            // and time pattern.
            holder.mDateTextView.setText(SimpleDateFormat().format(date))
        } catch (e: ParseException) {
            date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(notification.sent_at)
            holder.mDateTextView.setText(SimpleDateFormat().format(date))
        }
        holder.mContentView.setText(notification.content)
        holder.mNotificationShareBtn.setOnClickListener {
            delegate.shareNotification(notification.content)
        }
        // The row's tag holds the bound notification, replaced each time the holder is reused for
        // another position.
        holder.mView.tag = notification
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mDateTextView: TextView
        val mContentView: TextView
        val mNotificationShareBtn: ImageButton
        override fun toString(): String {
            // Adds the row's content text to the default description, for logging.
            return super.toString() + " '" + mContentView.text + "'"
        }

        init {
            mDateTextView = mView.findViewById(R.id.date)
            mContentView = mView.findViewById(R.id.content)
            mNotificationShareBtn = mView.findViewById(R.id.notificationShareBtn)
        }
    }
}
