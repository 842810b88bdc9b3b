package com.p2p.detska_sit

import com.p2p.detska_sit.ui.SettingsTab

/**
 * Because Route is sealed, a when over routes must cover every case; only MenuPage allows a null
 * id.
 */
sealed interface Route {
    data class MenuPage(val id: String?): Route

    data class Page(val id: String): Route
    
    data class EditPage(val id: String): Route
    
    data class Settings(val tab: SettingsTab): Route
}
