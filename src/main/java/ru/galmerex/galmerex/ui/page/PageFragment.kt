/*
 * Shows an HTML page in a WebView, with the toolbar title and the page body both read from the
 * fragment arguments "title" and "content". onCreateView inflates the layout and sets the
 * WebView's forced dark mode from the system night setting. onActivityCreated then gets the
 * PageViewModel and observes its two LiveData fields. After that it writes the argument values
 * into those fields, and the observers push them to the WebView and the activity toolbar.
 */
package ru.galmerex.galmerex.ui.page

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import ru.galmerex.galmerex.R

/**
 * A simple [Fragment] subclass.
 * Use the [PageFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class PageFragment : Fragment() {
    private lateinit var viewModel: PageViewModel
    private lateinit var contentView: WebView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.page_fragment, container, false)

        contentView = view.findViewById(R.id.page_content)

        // Forced dark is changed only where the installed WebView supports it. Elsewhere the page
        // keeps the WebView's default rendering.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // The mask keeps only the night bits of uiMode. An undefined night mode is treated
            // like day.
            when (this.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO,
                Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                    WebSettingsCompat.setForceDark(contentView.settings, WebSettingsCompat.FORCE_DARK_OFF)
                }
                Configuration.UI_MODE_NIGHT_YES -> {
                    WebSettingsCompat.setForceDark(contentView.settings, WebSettingsCompat.FORCE_DARK_ON)
                }
            }
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Use the ViewModelProviders class to associate your ViewModel with a View Controller
        viewModel = ViewModelProviders.of(this).get(PageViewModel::class.java)

        // The observers are bound to the view lifecycle, so they stop when the view is destroyed
        // even if the fragment object lives on.
        viewModel.content.observe(this.viewLifecycleOwner, Observer<String?> {
            // With a base URL the HTML is taken as it is, so '#' and '%' are not read as URL escapes.
            contentView.loadDataWithBaseURL(null, it, "text/html; charset=utf-8", "UTF-8", null)
        })

        viewModel.title.observe(this.viewLifecycleOwner, Observer<String?> {
            // The toolbar belongs to the activity, not this fragment. If the activity is gone or
            // has no such view, the title is silently skipped.
            val toolbar: Toolbar? = activity?.findViewById(R.id.toolbar)
            toolbar?.title = it
        })

        // With no arguments bundle both values become null. A missing key or a null value gives an
        // empty string.
        viewModel.title.value = arguments?.getString("title","")
        viewModel.content.value = arguments?.getString("content","")
    }

    companion object {
        /**
         * The fragment this returns has no arguments bundle, so its title and content end up null
         * unless the caller sets arguments.
         */
        fun newInstance(): PageFragment {
            return PageFragment()
        }
    }
}
