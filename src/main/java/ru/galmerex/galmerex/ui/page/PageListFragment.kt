/*
 * Shows the info pages cached in ApiCache as a list and opens one on tap. onCreateView turns the
 * cached pages into settings rows and registers the fragment as their delegate. A tap comes back
 * through clickItem, which looks the page up by id in the same cache and navigates to the page
 * screen with its title and content.
 */
package ru.galmerex.galmerex.ui.page

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.galmerex.galmerex.Api.ApiCache
import ru.galmerex.galmerex.R
import ru.galmerex.galmerex.helpers.StringsHelper
import ru.galmerex.galmerex.ui.settings.SettingsItemRecyclerViewAdapter
import ru.galmerex.galmerex.ui.settings.SettingsItemRecyclerViewDelegate
import ru.galmerex.galmerex.ui.settings.dummy.SettingsItems

/**
 * Lists the index's info pages by name, in the settings list's rows; a tap opens the page.
 */
class PageListFragment : Fragment(), SettingsItemRecyclerViewDelegate {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The adapter is set only when the inflated root is itself a RecyclerView; any other root
        // is returned bare, with no rows.
        val view = inflater.inflate(R.layout.fragment_settings_item_list, container, false)

        if (view is RecyclerView) {
            with(view) {
                layoutManager = LinearLayoutManager(context)
                // The pages are mapped once here into a new list, so pages added to ApiCache later
                // show only after the view is created again.
                adapter = SettingsItemRecyclerViewAdapter(
                    ApiCache.pages.map { SettingsItems.SettingsItem(it.id, it.name, ColorDrawable()) },
                    this@PageListFragment
                )
            }
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The host must be an AppCompatActivity or the cast throws; the title comes from the API
        // strings under menu_info, else from the bundled resource.
        super.onActivityCreated(savedInstanceState)
        (this.activity as AppCompatActivity).supportActionBar?.title =
            StringsHelper.getString("menu_info", requireContext(), R.string.menu_info)
    }

    override fun clickItem(id: String) {
        // first throws if no cached page has this id, so ids must come from the same
        // ApiCache.pages the rows were built from.
        val page = ApiCache.pages.first { it.id == id }
        findNavController().navigate(R.id.nav_page, bundleOf("title" to page.name, "content" to page.content))
    }
}
