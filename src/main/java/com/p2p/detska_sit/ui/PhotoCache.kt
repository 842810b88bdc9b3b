/*
 * Keeps decoded bitmaps in one shared in-memory map keyed by URL; set overwrites an existing entry
 * and entries stay until clear().
 */
package com.p2p.detska_sit.ui

import androidx.compose.ui.graphics.ImageBitmap

object PhotoCache {
    private val images = mutableMapOf<String, ImageBitmap>()

    fun get(url: String): ImageBitmap? = images[url]

    fun set(url: String, image: ImageBitmap) {
        images[url] = image
    }
    fun clear() {
        images.clear()
    }
}
