/*
 * Holds a server URL, user identity, token and admin flag (default false).
 */
package com.garvoza.app.net

data class Account(
    val serverUrl: String,
    val email: String,
    val name: String,
    val token: String,
    val admin: Boolean = false,
)
