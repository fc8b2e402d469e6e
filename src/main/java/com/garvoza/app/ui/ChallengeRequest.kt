/*
 * Pairs a URL with a no-argument retry callback for the holder to invoke.
 */
package com.garvoza.app.ui

data class ChallengeRequest(val url: String, val retry: () -> Unit)
