package com.garvoza.app.net

/**
 * Data class: hits are equal only when index, key and pos match.
 */
private data class Hit(val index: Int, val key: String, val pos: Int)
