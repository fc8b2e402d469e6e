/*
 * Pairs the card picker's search query with the PickerTarget that says where the selection goes.
 */
package com.garvoza.app.ui

data class PickerRequest(val searchQuery: String, val target: PickerTarget)
