/*
 * Names the five management areas in a fixed declaration order.
 */
package com.p2p.detska_sit.ui

enum class ManagementSection {
    Overview,
    Schools,
    Users,
    Parents,
    People
}
