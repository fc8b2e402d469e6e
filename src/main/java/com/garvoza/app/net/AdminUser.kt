/*
 * Summarizes one user with item and sales counts; lastSync is nullable.
 */
package com.garvoza.app.net

data class AdminUser(
    val name: String,
    val email: String,
    val createdAt: Long,
    val items: Int,
    val sales: Int,
    val lastSync: Long?,
)
