/*
 * Suspends on the supplied loader once and returns its result, which the T : Any bound keeps
 * non-null.
 */
package com.p2p.detska_sit.ui

suspend fun <T : Any> runLoad(load: suspend () -> T): T = load()
