package com.zendelix.showcase.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.framework.LocationUtils
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.R

/**
 * The suggestions of a search field: the server's type-ahead suggestions for the typed text (within
 * the base query's kinds) and, while nothing is typed, the suggestions picked before and the user's
 * own location.
 */
class SuggestionViewModel(application: Application) : AndroidViewModel(application) {

    /** The rows to show and the header titles by row position. */
    class SuggestionState(val suggestions: List<Suggestion>, val query: Map<Int, String>)

    private val oax = OAX(application)

    private val suggestionState = MutableLiveData<SuggestionState?>()
    private val loadingState = MutableLiveData(false)

    /** The suggestions picked so far, newest first. */
    private val recent = mutableListOf<Suggestion>()
    /**
     * The request in flight; its callback compares against this to drop the answers of replaced
     * text.
     */
    private var request: BaseRequest<List<Suggestion>>? = null

    private var query: String? = null

    /** Only the suggestions whose title starts with the typed text. */
    var onlyShowDirectSuggestion = false
    /** Only the server's suggestions: nothing while no text is typed. */
    var onlyShowTypeAheadSuggestions = false
    var showUserLocationSuggestion = false
    var baseSuggestQuery: SuggestQuery? = null

    fun getSuggestionState(): LiveData<SuggestionState?> = suggestionState

    /** Whether suggestions are being loaded. */
    fun getLoadingState(): LiveData<Boolean> = loadingState

    /** The text typed last; null after [reset]. */
    fun getQuery(): String? = query

    fun setQuery(query: String?) {
        this.query = query
        // The earlier request is cancelled first, so a slow answer cannot overwrite newer text.
        request?.cancel()
        request = null

        // Null or blank text shows the start suggestions; e.g. "  " counts as empty.
        val text = query?.trim().orEmpty()
        if (text.isEmpty()) {
            loadingState.value = false
            // Null clears the list when only server suggestions may be shown.
            suggestionState.value = if (onlyShowTypeAheadSuggestions) null else startSuggestions()
            return
        }

        // The base query's settings are kept; only the text is set.
        val suggestQuery = (baseSuggestQuery?.newBuilder() ?: SuggestQuery.builder()).query(text).build()
        val suggest = oax.search().suggest(suggestQuery)
        request = suggest
        loadingState.value = true
        // An answer that arrives after a newer setQuery or reset is dropped by the identity check.
        suggest.async { result ->
            if (request !== suggest) return@async
            request = null
            loadingState.value = false

            // A null result counts as none; with onlyShowDirectSuggestion a suggestion without a
            // title is dropped, and the match ignores case against the trimmed text.
            val suggestions = (result ?: emptyList()).filter {
                !onlyShowDirectSuggestion || it.title?.startsWith(text, ignoreCase = true) == true
            }
            // The one header sits at row 0, and only when there are rows.
            val headers = if (suggestions.isEmpty()) emptyMap()
            else mapOf(0 to getApplication<Application>().getString(R.string.suggestion_header_suggestions))
            suggestionState.value = SuggestionState(suggestions, headers)
        }
    }

    /** Keeps the picked suggestion at the top of the recent ones. */
    fun selectSuggestion(suggestion: Suggestion) {
        // A suggestion picked again moves to the top instead of showing twice; id and title both
        // have to match.
        recent.removeAll { it.id == suggestion.id && it.title == suggestion.title }
        recent.add(0, suggestion)
        // At most MAX_RECENT are kept; the oldest go first.
        while (recent.size > MAX_RECENT) {
            recent.removeAt(recent.size - 1)
        }
    }

    /** Forgets the text and clears the list. */
    fun reset() {
        request?.cancel()
        request = null
        query = null
        loadingState.value = false
        suggestionState.value = null
    }

    private fun startSuggestions(): SuggestionState {
        val suggestions = mutableListOf<Suggestion>()
        val headers = mutableMapOf<Int, String>()
        if (showUserLocationSuggestion) {
            // Without a last known location the row is left out.
            userLocation()?.let { suggestions.add(it) }
        }
        // the screens that show start suggestions offer the entry of coordinates (a Pro feature)
        suggestions.add(EnterCoordinatesSuggestion(getApplication<Application>().getString(R.string.suggestion_enter_coordinates)))
        if (recent.isNotEmpty()) {
            // The header key is the row where the recent ones begin, e.g. 2 after the location and
            // coordinates rows, 1 without the location.
            headers[suggestions.size] = getApplication<Application>().getString(R.string.suggestion_header_recent)
            suggestions.addAll(recent)
        }
        return SuggestionState(suggestions, headers)
    }

    /** The device's last known position as a place to pick; null when there is none. */
    private fun userLocation(): LocationSuggestion? {
        val location = LocationUtils.getLastKnownLocation(getApplication()) ?: return null
        // Built as JSON with type LOCATION and a point, then turned into a LocationSuggestion by
        // the shared mapper.
        val json = ObjectMappers.getSharedMapper().createObjectNode()
            .put("type", Suggestion.Type.LOCATION.name)
            .put("title", getApplication<Application>().getString(R.string.suggestion_my_location))
        json.putObject("point").put("latitude", location.latitude).put("longitude", location.longitude)
        return ObjectMappers.getSharedMapper().convertValue(json, LocationSuggestion::class.java)
    }

    override fun onCleared() {
        oax.cancel()
    }

    private companion object {
        const val MAX_RECENT = 5
    }
}
