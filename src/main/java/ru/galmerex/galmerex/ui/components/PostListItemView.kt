/*
 * Binds one post to a list row. The side strip and pdk text take a color chosen from the post's
 * highest pollution pdk, the pdk is shown rounded to two places, and temperature, pressure,
 * humidity and wind fill the meteo block. setViewModel stores the post, and the click listeners
 * set in setDelegate read that stored post, so a row must be bound before its info button is
 * tapped.
 */
package ru.galmerex.galmerex.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.math.RoundingMode
import ru.galmerex.galmerex.Api.Post
import ru.galmerex.galmerex.R
import ru.galmerex.galmerex.helpers.PdkColorHelper
import ru.galmerex.galmerex.helpers.StringsHelper
import ru.galmerex.galmerex.helpers.WindDirectionToText

class PostListItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyle, defStyleRes) {

    /**
     * Set by setViewModel and read by the click listeners to get the id.
     */
    var post: Post? = null
    var postName: TextView
    var postSubtitle: TextView
    var postPdk: TextView
    var sidePdkIndicator: View
    var pdkInfoBtn: ImageButton

    private var _delegate: PostListItemViewDelegate? = null

    init {
        inflate(context, R.layout.post_list_item, this)
        postName = findViewById(R.id.post_name)
        postSubtitle = findViewById(R.id.post_subtitle)
        postPdk = findViewById(R.id.post_pdk)
        sidePdkIndicator = findViewById(R.id.sidePdkIndicator)
        pdkInfoBtn = findViewById(R.id.pdk_info)
    }

    /**
     * Replaces both listeners on each call. A row tap with no post does nothing, while the info
     * tap dereferences post with !! and throws if no post is bound.
     */
    fun setDelegate(delegate: PostListItemViewDelegate) {
        _delegate = delegate
        setOnClickListener {
            post?.id?.let {
                _delegate?.postClicked(it)
            }
        }

        pdkInfoBtn.setOnClickListener {
            _delegate?.infoClicked(post!!.id)
        }
    }

    fun setViewModel(post: Post) {
        this.post = post
        postName.text = post.name
        sidePdkIndicator.setBackgroundColor(PdkColorHelper.getColorForPdk(post.highestPollution?.pdk, context))
        postPdk.setTextColor(PdkColorHelper.getColorForPdk(post.highestPollution?.pdk, context))
        // A post without a pdk reading is shown as under maintenance, with the pdk, the info
        // button and the meteo block hidden.
        if (post.highestPollution?.pdk == null) {
                postSubtitle.text = StringsHelper.getString("post_maintenance", context, R.string.post_maintenance)
                postPdk.visibility = View.GONE
                pdkInfoBtn.visibility = View.GONE
                findViewById<LinearLayout>(R.id.post_meteo).visibility = View.GONE
        }
        else {
            // Rows are reused, so both branches set visibility to undo what a previous post hid.
            findViewById<LinearLayout>(R.id.post_meteo).visibility = View.VISIBLE
            postPdk.visibility = View.VISIBLE
            pdkInfoBtn.visibility = View.VISIBLE
            val pdkBigDecimal = BigDecimal(post.highestPollution!!.pdk.toString())
            val roundedBigDecimal = pdkBigDecimal.setScale(2, RoundingMode.HALF_UP)
            val rounded = roundedBigDecimal.toDouble()
            postPdk.setText(rounded.toString() + " " + StringsHelper.getString("pdk_mr", context, R.string.pdk_mr))

            postSubtitle.text = StringsHelper.getString("post_subtitle", context, R.string.post_subtitle)
            post.meteo.t?.let {
                // round sends ties to the even integer before formatting, so 21.6 shows as 22°C
                // and 22.5 also as 22°C.
                val t = kotlin.math.round(it)
                findViewById<TextView>(R.id.post_temperature).text = String.format("%.0f", t) + "°C"
            } ?: run {
                findViewById<TextView>(R.id.post_temperature).text =  StringsHelper.getString("post_meteo_no_data", context, R.string.post_meteo_no_data)
            }

            post.meteo.p?.let {
                findViewById<TextView>(R.id.post_pressure).text = String.format("%.0f", kotlin.math.round(it)) + " мм.рт.ст"
            } ?: run {
                findViewById<TextView>(R.id.post_pressure).text = StringsHelper.getString("post_meteo_no_data", context, R.string.post_meteo_no_data)
            }

            post.meteo.hum?.let {
                findViewById<TextView>(R.id.post_humidity).text = String.format("%.0f", kotlin.math.round(it)) + "%"
            } ?: run {
                findViewById<TextView>(R.id.post_humidity).text = StringsHelper.getString("post_meteo_no_data", context, R.string.post_meteo_no_data)
            }

            // Direction is appended only when speed is present, as in 3 м/с followed by the
            // converted direction. Without speed the no-data text is shown even if a direction
            // exists.
            post.meteo.ws?.let {
                findViewById<TextView>(R.id.post_wind).text = String.format("%.0f", kotlin.math.round(it)) + " м/с"
                post.meteo.wd?.let {
                    findViewById<TextView>(R.id.post_wind).text = findViewById<TextView>(R.id.post_wind).text.toString() + ", " + WindDirectionToText.convert(it, context)

                }
            } ?: run {
                findViewById<TextView>(R.id.post_wind).text = StringsHelper.getString("post_meteo_no_data", context, R.string.post_meteo_no_data)
            }

        }
    }
}
