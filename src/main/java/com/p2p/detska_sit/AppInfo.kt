package com.p2p.detska_sit

/**
 * A compile-time constant, so its value is inlined wherever it is read.
 */
const val APP_VERSION = "1.2.10"
