package com.p2p.detska_sit

/**
 * Each target provides its implementation through the expect getPlatform below.
 */
interface Platform {
    val name: String
}

expect fun getPlatform(): Platform
