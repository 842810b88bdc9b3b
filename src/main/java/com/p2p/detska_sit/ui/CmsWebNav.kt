package com.p2p.detska_sit.ui

// Moved out of CmsRightMenu.kt: web-target code (webGlobalNav, webGlobalPageId exist only in the web
// build), never called in the app. It stays out of the build (build-excluded.txt).

/**
 * Skok na konkrétní CMS stránku v URL móde (BackNav "/?p=ID").
 */
private fun openCmsPageId(id: Int) {
    webGlobalNav.value = null
    webGlobalPageId.intValue = id
}
