/*
 * Returns the system info by suspending on the given client's systemInfo call, adding nothing.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.SystemInfo

suspend fun fetchSystemInfo(client: ApiClient): SystemInfo = client.systemInfo()
