/*
 * Names four label states: NONE, OK, OUTDATED and PARTIAL.
 */
package com.garvoza.app.data

enum class LabelState { NONE, OK, OUTDATED, PARTIAL }
