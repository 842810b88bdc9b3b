package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** Read by no screen: the app decodes it but uses none of its fields. */
@Serializable
class SyncAdminStatus
