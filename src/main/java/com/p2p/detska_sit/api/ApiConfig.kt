package com.p2p.detska_sit.api

/**
 * A single process-wide var, so it can be reassigned at runtime.
 */
object ApiConfig {
    /** Server base URL without trailing slash. */
    var baseUrl: String = "https://server.example"
}
