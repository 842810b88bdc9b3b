package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.RoleCount

// Orders role counts from the highest count to the lowest.
class RoleCountDescendingComparator<T> : Comparator<RoleCount> {
    /**
     * Swapped arguments put the larger count first: a=3, b=7 returns positive, so 7 sorts ahead.
     */
    public override fun compare(a: RoleCount, b: RoleCount): Int = compareValues(b.count, a.count)
}
