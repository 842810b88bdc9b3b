/*
 * Sends an approval decision of false for the approval's user id.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Approval

suspend fun rejectPhoto(api: ApiClient, approval: Approval) {
    api.decideApproval(approval.user.id, false)
}
