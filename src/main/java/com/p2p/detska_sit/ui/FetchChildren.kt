/*
 * Returns the children list by suspending on the given client's children call, with no further
 * processing.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ChildOverview

suspend fun fetchChildren(client: ApiClient): List<ChildOverview> = client.children()
