/*
 * Groups the user list and report list with a lastReportId value.
 */
package com.garvoza.app.net

data class AdminOverview(
    val users: List<AdminUser>,
    val reports: List<AdminReport>,
    val lastReportId: Long,
)
