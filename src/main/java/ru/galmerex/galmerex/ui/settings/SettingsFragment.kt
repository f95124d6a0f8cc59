/*
 * Shows the settings screen as a list whose only entry opens a city picker and saves the chosen
 * city as the favorite. onCreateView fills the shared SettingsItems.ITEMS once and hands that list
 * to the adapter, with this fragment as the click delegate. A tap reaches clickItem, which builds
 * a dialog from the names in ApiCache.cities. Picking a name looks the city up again, shows a
 * confirmation toast and stores its id through SharedPrefsHelper.
 */
package ru.galmerex.galmerex.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.galmerex.galmerex.Api.ApiCache
import ru.galmerex.galmerex.Api.City
import ru.galmerex.galmerex.R
import ru.galmerex.galmerex.helpers.SharedPrefsHelper
import ru.galmerex.galmerex.helpers.StringsHelper
import ru.galmerex.galmerex.ui.settings.dummy.SettingsItems

class SettingsFragment : Fragment(), SettingsItemRecyclerViewDelegate {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_settings_item_list, container, false)

        // ITEMS lives in a singleton object and outlives this fragment, so without this check
        // every recreated view would append another city entry.
        if (SettingsItems.ITEMS.size == 0) {
            SettingsItems.ITEMS.add(
                SettingsItems.SettingsItem(  //Кнопка выбора города
                    "city",
                    StringsHelper.getString("settings_selectcity", context!!, R.string.settings_selectcity),
                    resources.getDrawable(R.drawable.city, null)
                )
            )
        }

        // The adapter is attached only when the inflated root is itself a RecyclerView; any other
        // root leaves the list empty.
        if (view is RecyclerView) {
            with(view) {
                layoutManager = LinearLayoutManager(context)
                adapter =
                    SettingsItemRecyclerViewAdapter(
                        SettingsItems.ITEMS,
                        this@SettingsFragment
                    )
            }
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (this.activity as AppCompatActivity).supportActionBar?.title =
            StringsHelper.getString("settings_title", context!!, R.string.settings_title)
    }

    /**
     * The id is ignored, so every row opens the city dialog.
     */
    override fun clickItem(id: String) {
        showCityDialog()
    }

    private fun showCityDialog() {
        val cities = arrayListOf<String>()

        // Names are collected in the map's iteration order, so the dialog's index `which` maps
        // back to a name through this same list.
        for ((_, value) in ApiCache.cities) {
            cities.add(value.name)
        }

        val alert = AlertDialog.Builder(context!!)
            .setTitle(
                StringsHelper.getString(
                    "settings_cityalert_title",
                    context!!,
                    R.string.settings_cityalert_title
                )
            )
            .setItems(cities.toTypedArray()) { _, which: Int ->
                var citiesInDialog = mutableMapOf<Int, City>()

                //Фильтрация городов, чтобы вывести только тот, который выбрал пользователь
                val citiesFilter = ApiCache.cities.filter { it.value.name == cities[which] }

                // The lookup matches by name; if two cities share a name, the first entry in map
                // order wins at the first() call below.
                if(citiesFilter.isNotEmpty()) {
                    citiesInDialog = citiesFilter.toMutableMap()
                }

                if (citiesInDialog.isNotEmpty()) {
                    val city = citiesInDialog.values.first()
                    Toast.makeText(
                        context!!,
                        StringsHelper.getString(
                            "settings_cityalert_confirm",
                            context!!,
                            R.string.settings_cityalert_confirm
                        )
                            .replace("{city}", city.name), Toast.LENGTH_LONG
                    ).show()
                    // Only the id is persisted; the toast above uses the name with "{city}"
                    // replaced.
                    SharedPrefsHelper.setFavoriteCityId(context!!, city.id)
                }
            }
            .create()
        alert.show()
    }
}
