package com.p2p.detska_sit.ui

import androidx.compose.ui.text.intl.Locale
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ApiException
import com.p2p.detska_sit.api.Profile
import com.p2p.detska_sit.i18n.I18n
import com.p2p.detska_sit.platform.loadLocale
import com.p2p.detska_sit.platform.loadToken
import com.p2p.detska_sit.platform.saveToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Globální stav relace. Token se ukládá přes platformní úložiště; při startu se
 * profil obnoví přes `api.me()`, při 401 se uživatel odhlásí.
 */
class AppViewModel : ViewModel() {

    private var token: String? = loadToken()

    /**
     * The lambda reads `token` on every request, so any later assignment to `token` takes effect
     * at once without rebuilding the client.
     */
    val api: ApiClient = ApiClient { token }

    /**
     * With a stored token the state starts as Loading, and `init` then confirms it through
     * `refreshProfile()`.
     */
    private val _session = MutableStateFlow<SessionState>(
        if (token == null) SessionState.LoggedOut else SessionState.Loading
    )
    val session: StateFlow<SessionState> = _session.asStateFlow()

    /** Chyba přihlášení, text ze serveru. */
    private val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError.asStateFlow()

    init {
        // Uložená volba jazyka, jinak jazyk systému.
        I18n.select(loadLocale(), Locale.current.language)
        if (token != null) refreshProfile()
    }

    /** Přihlášení jménem a heslem; po získání tokenu načte profil. */
    fun login(login: String, password: String) {
        // Clears the previous attempt's error so the UI shows only the result of this attempt.
        _loginError.value = null
        _session.value = SessionState.Loading
        viewModelScope.launch {
            try {
                // Only the login name is trimmed; the password is sent exactly as typed.
                token = api.login(login.trim(), password)
                saveToken(token)   // persistuj, aby přežil restart
                val profile = api.me()
                _session.value = SessionState.LoggedIn(profile)
            } catch (e: ApiException) {
                token = null
                _loginError.value = e.message
                _session.value = SessionState.LoggedOut
            }
        }
    }

    /** Přihlášení obrázky: `code` kontextu, `childId` dítěte a vybrané `pictures`. */
    fun loginWithPictures(code: String, childId: String, pictures: List<String>) {
        _loginError.value = null
        _session.value = SessionState.Loading
        viewModelScope.launch {
            try {
                token = api.loginWithPictures(code, childId, pictures)
                saveToken(token)
                val profile = api.me()
                _session.value = SessionState.LoggedIn(profile)
            } catch (e: ApiException) {
                token = null
                _loginError.value = e.message
                _session.value = SessionState.LoggedOut
            }
        }
    }

    fun logout() {
        // Lokálně se odhlásí hned; odhlášení na serveru je jen best-effort.
        val currentToken = token
        if (currentToken != null) {
            viewModelScope.launch { runCatching { ApiClient { currentToken }.logout() } }
        }
        token = null
        saveToken(null)           // smaž i uložený token
        PhotoCache.clear()
        _session.value = SessionState.LoggedOut
    }

    /** Ověří token a načte profil uživatele. */
    fun refreshProfile() {
        viewModelScope.launch {
            try {
                val profile = api.me()
                _session.value = SessionState.LoggedIn(profile)
            } catch (e: ApiException) {
                if (e.status == 401) {
                    // neplatný token – odhlásit
                    logout()
                } else if (_session.value !is SessionState.LoggedIn) {
                    _loginError.value = e.message
                    _session.value = SessionState.LoggedOut
                }
                // jinak zůstává přihlášená relace beze změny
            }
        }
    }

    /** Nastaví aktualizovaný profil. */
    fun updateProfile(profile: Profile) {
        _session.value = SessionState.LoggedIn(profile)
    }
}
