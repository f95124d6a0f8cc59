package ru.galmerex.galmerex.ui.about

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.webkit.WebSettingsCompat.FORCE_DARK_OFF
import androidx.webkit.WebSettingsCompat.FORCE_DARK_ON
import androidx.webkit.WebSettingsCompat.setForceDark
import androidx.webkit.WebViewFeature.FORCE_DARK
import androidx.webkit.WebViewFeature.isFeatureSupported

import ru.galmerex.galmerex.R
import ru.galmerex.galmerex.helpers.StringsHelper

class AboutFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as AppCompatActivity).supportActionBar?.title = StringsHelper.getString(
            "about_title", requireContext(), R.string.about_title)

        val root = inflater.inflate(R.layout.fragment_about, container, false)
        val webView = root.findViewById<WebView>(R.id.about_text)

        // Force dark is applied only where the WebView supports it; elsewhere the page keeps its
        // own colours.
        if (isFeatureSupported(FORCE_DARK)) {
            // The mask keeps only the night bits of uiMode; an undefined mode is treated as light.
            when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_UNDEFINED -> setForceDark(
                    webView.settings, FORCE_DARK_OFF
                )
                Configuration.UI_MODE_NIGHT_YES -> setForceDark(
                    webView.settings, FORCE_DARK_ON
                )
            }
        }

        // Content comes from the API string cache when present, else the bundled resource; the
        // charset in the MIME type keeps non-ASCII text readable. With a base URL the HTML is taken
        // as it is, so '#' and '%' are not read as URL escapes.
        webView.loadDataWithBaseURL(
            null,
            StringsHelper.getString(
                "about_content_dec_21", requireContext(), R.string.about_content_dec_21
            ),
            "text/html; charset=utf-8",
            "UTF-8",
            null
        )

        return root
    }
}
