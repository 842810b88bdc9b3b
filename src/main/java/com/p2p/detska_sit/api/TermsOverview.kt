/*
 * Holds a serializable snapshot of the viewer's term lists by status, plus flags for approving and
 * administering them.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Only canApprove lacks a default, so decoding fails without it; any absent list decodes as empty
 * and isAdmin as false.
 */
@Serializable
data class TermsOverview(
    val canApprove: Boolean,
    val isAdmin: Boolean = false,
    val categories: List<TermCategory> = emptyList(),
    val builtIn: List<BuiltInTerm> = emptyList(),
    val approved: List<BlockedTerm> = emptyList(),
    val exceptions: List<BlockedTerm> = emptyList(),
    val pending: List<BlockedTerm> = emptyList(),
    val mine: List<BlockedTerm> = emptyList(),
)
