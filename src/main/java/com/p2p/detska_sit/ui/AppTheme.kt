/*
 * Lists three theme choices as enum constants: LIGHT, DARK and COLORFUL.
 */
package com.p2p.detska_sit.ui

enum class AppTheme {
    LIGHT,
    DARK,
    COLORFUL
}
