/*
 * Groups a list of menu items under one section name, as a value kotlinx.serialization can encode
 * and decode.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class Menu(val section: String, val items: List<MenuItem>)
