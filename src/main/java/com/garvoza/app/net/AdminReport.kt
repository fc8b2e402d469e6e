/*
 * Describes one report: id, time, nullable sender fields and message, with lastScan, candidates
 * and log defaulting to null, an empty list and an empty string.
 */
package com.garvoza.app.net

data class AdminReport(
    val id: Long,
    val at: Long,
    val user: String?,
    val app: String?,
    val device: String?,
    val contact: String?,
    val message: String,
    val lastScan: String? = null,
    val candidates: List<String> = emptyList(),
    val log: String = "",
)
