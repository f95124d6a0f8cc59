/*
 * Row view for a city list; it inflates its layout into itself. It shows the city name, tints two
 * indicator strips with the city's pollution colour and shows a filled or outlined star. Taps on
 * the star go to the delegate with the bound city's id. setViewModel overwrites all shown state,
 * so it must run on every bind.
 */
package ru.galmerex.galmerex.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import ru.galmerex.galmerex.Api.City
import ru.galmerex.galmerex.R
import ru.galmerex.galmerex.helpers.PdkColorHelper

class CityListItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyle, defStyleRes) {

    var cityName: TextView

    var sidePdkIndicator: View
    var bottomPdkIndicator: View
    var cityStarBtn: ImageButton

    var city: City? = null
    var delegate: CityListItemStarDelegate? = null

    /**
     * The views are non-null vars set here, so a layout missing any of the four ids throws during
     * construction.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.city_list_item, this, true)

        cityName = findViewById(R.id.cityNameTextView)

        sidePdkIndicator = findViewById(R.id.sidePdkIndicator)
        bottomPdkIndicator = findViewById(R.id.bottomPdkIndicator)

        cityStarBtn = findViewById(R.id.cityStarBtn)
        // The listener reads city and delegate at tap time. A tap before setViewModel reaches no
        // delegate, and a reused row reports the city it was last bound to.
        cityStarBtn.setOnClickListener {
            delegate?.starBtnClicked(city?.id)
        }
    }

    fun setViewModel(city: City, isFavorite: Boolean, delegate: CityListItemStarDelegate?) {
        this.city = city

        cityName.text = city.name

        bottomPdkIndicator.setBackgroundColor(
            PdkColorHelper.getColorForCity(
                city,
                context
            )
        )

        sidePdkIndicator.setBackgroundColor(
            PdkColorHelper.getColorForCity(
                city,
                context
            )
        )

        if (isFavorite) {
            cityStarBtn.setBackground(
                resources.getDrawable(
                    R.drawable.grade,
                    null
                )
            )

        } else {
            cityStarBtn.setBackground(
                resources.getDrawable(
                    R.drawable.grade_outline,
                    null
                )
            )
        }

        this.delegate = delegate
    }
}
