/*
 * Returns the API-cached string for a key, with each literal backslash-n turned into a newline.
 * Otherwise it returns the bundled resource.
 */
package ru.galmerex.galmerex.helpers

import android.content.Context

import ru.galmerex.galmerex.Api.ApiCache

object StringsHelper {
    fun getString(apiId: String, context: Context, contextId: Int): String {
        return if (ApiCache.strings.containsKey(apiId) && ApiCache.strings[apiId] != null) {
            ApiCache.strings[apiId].toString().replace("\\n", "\n")

        } else {
            context.getString(contextId)
        }
    }
}
