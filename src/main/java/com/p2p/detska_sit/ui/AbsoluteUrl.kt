package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiConfig

/** Resolves a (possibly relative) CMS URL against the configured API base URL. */
fun absoluteUrl(href: String): String =
    if (href.startsWith("/")) ApiConfig.baseUrl.trimEnd('/') + href else href
