/*
 * Holds the screen state for the Plex media section as read-only StateFlows backed by private
 * mutable flows, covering sign-in, library lists, browsed or searched content and the
 * continue-watching row. On creation it restores the saved token and server URL from
 * SettingsRepository and loads data if a token exists. Sign-in runs in two steps: startLinking
 * requests a PIN, then a background job polls until the PIN yields a token, which is persisted
 * before libraries load. Every network call runs in viewModelScope, so all work stops when the
 * ViewModel is cleared.
 */
package ch.renridex.drivehub.media.plex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ch.renridex.drivehub.data.settings.SettingsRepository
import ch.renridex.drivehub.util.UrlValidator
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PlexViewModel(
    private val repository: PlexRepository,
    internal val settingsRepository: SettingsRepository
) : ViewModel() {

    /**
     * Moves from Unauthenticated to Linking after a PIN is issued, then to Authenticated once a
     * token exists; Error is set only when no PIN could be obtained.
     */
    private val _authState = MutableStateFlow<PlexAuthState>(PlexAuthState.Unauthenticated)
    val authState: StateFlow<PlexAuthState> = _authState.asStateFlow()

    private val _libraries = MutableStateFlow<List<PlexDirectory>>(emptyList())
    val libraries: StateFlow<List<PlexDirectory>> = _libraries.asStateFlow()

    private val _content = MutableStateFlow<List<PlexMetadata>>(emptyList())
    val content: StateFlow<List<PlexMetadata>> = _content.asStateFlow()

    private val _continueWatching = MutableStateFlow<List<PlexMetadata>>(emptyList())
    val continueWatching: StateFlow<List<PlexMetadata>> = _continueWatching.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _libraryFilter = MutableStateFlow<String?>(null)
    val libraryFilter: StateFlow<String?> = _libraryFilter.asStateFlow()

    internal val _serverUrl = MutableStateFlow<String?>(null)
    val serverUrl: StateFlow<String?> = _serverUrl.asStateFlow()

    private val _token = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = _token.asStateFlow()

    internal val _serverUrlWarning = MutableStateFlow<String?>(null)
    val serverUrlWarning: StateFlow<String?> = _serverUrlWarning.asStateFlow()

    /**
     * Keeps at most one polling loop alive, so it can be cancelled by a new link attempt or by
     * signOut.
     */
    private var pinCheckJob: Job? = null

    init {
        checkInitialAuth()
    }

    /**
     * Takes only the first stored value of each setting; later changes in settings are not
     * observed here.
     */
    private fun checkInitialAuth() {
        viewModelScope.launch {
            val initialToken = settingsRepository.plexToken.first()
            val initialUrl = settingsRepository.plexServerUrl.first()
            _token.value = initialToken
            _serverUrl.value = initialUrl

            if (initialToken != null) {
                _authState.value = PlexAuthState.Authenticated
                loadLibraries()
                loadContinueWatching()
            } else {
                _authState.value = PlexAuthState.Unauthenticated
            }
        }
    }

    /**
     * isLoading covers only the PIN request; it is already false again while polling is in
     * progress.
     */
    fun startLinking() {
        viewModelScope.launch {
            _isLoading.value = true
            val pin = repository.getPin()
            _isLoading.value = false
            
            if (pin != null) {
                _authState.value = PlexAuthState.Linking(pin.code, pin.id)
                startPolling(pin.id)
            } else {
                _authState.value = PlexAuthState.Error("Could not get PIN from Plex.tv")
            }
        }
    }

    /**
     * The loop has no attempt limit and ends only when checkPin returns a token or the job is
     * cancelled. With the 5 second delay, a token that becomes available just after a check is
     * picked up up to 5 seconds later.
     */
    private fun startPolling(pinId: Int) {
        pinCheckJob?.cancel()
        pinCheckJob = viewModelScope.launch {
            while (true) {
                delay(5000) // Poll every 5 seconds
                val token = repository.checkPin(pinId)
                if (token != null) {
                    // The token is persisted before the state flips, so a restart after this point
                    // goes straight to Authenticated via checkInitialAuth.
                    settingsRepository.setPlexToken(token)
                    _token.value = token
                    
                    // The server URL is read again here because it may have been set in settings
                    // while linking was in progress.
                    val url = settingsRepository.plexServerUrl.first()
                    _serverUrl.value = url
                    
                    _authState.value = PlexAuthState.Authenticated
                    loadLibraries()
                    break
                }
            }
        }
    }

    /**
     * Only records the filter; it is applied the next time loadLibraries finishes.
     */
    fun setLibraryFilter(filter: String?) {
        _libraryFilter.value = filter
    }

    fun loadLibraries() {
        viewModelScope.launch {
            _isLoading.value = true
            val libs = repository.getLibraries()
            _libraries.value = libs
            _isLoading.value = false
            
            // Filter-Parameter anwenden falls gesetzt
            val filterType = _libraryFilter.value
            if (filterType != null) {
                // Matches a library by title, ignoring case, so a filter of "movies" selects a
                // library titled "Movies". If no title matches, content is left unchanged.
                val library = libs.find { it.title.equals(filterType, ignoreCase = true) }
                if (library != null) {
                   loadLibraryContent(library.key)
                }
            }
            loadContinueWatching()
        }
    }

    fun loadContinueWatching() {
        viewModelScope.launch {
            _continueWatching.value = repository.getContinueWatching()
        }
    }

    /**
     * Writes to the same content list as search, so whichever call finishes last decides what is
     * shown.
     */
    fun loadLibraryContent(libraryKey: String) {
        viewModelScope.launch {
            _isLoading.value = true
            val items = repository.getLibraryContent(libraryKey)
            _content.value = items
            _isLoading.value = false
        }
    }

    fun search(query: String) {
        viewModelScope.launch {
            _isLoading.value = true
            val items = repository.search(query)
            _content.value = items
            _isLoading.value = false
        }
    }

    fun updateServerUrl(url: String) {
        viewModelScope.launch {
            val cleanUrl = url.trim()
            val result = UrlValidator.validateServerUrl(cleanUrl)
            // The warning is only informational: the trimmed URL is saved and published below for
            // every validation result, including Invalid.
            _serverUrlWarning.value = when (result) {
                is UrlValidator.Result.Insecure ->
                    "Warnung: Plex-Server verwendet unverschlüsseltes HTTP ($cleanUrl). Für Fernzugriff wird HTTPS empfohlen."
                is UrlValidator.Result.Invalid ->
                    "Ungültige URL: ${result.reason}"
                else -> null
            }
            settingsRepository.setPlexServerUrl(cleanUrl)
            _serverUrl.value = cleanUrl
        }
    }

    fun signOut() {
        // Cancelled before the coroutine starts, so a poll that finishes later cannot write a
        // token back after sign-out.
        pinCheckJob?.cancel()
        pinCheckJob = null
        viewModelScope.launch {
            settingsRepository.setPlexToken(null)
            _token.value = null
            _authState.value = PlexAuthState.Unauthenticated
            // The server URL and library filter are kept, so a later sign-in reuses them.
            _libraries.value = emptyList()
            _content.value = emptyList()
            _continueWatching.value = emptyList()
        }
    }
}
