/*
 * Value holding an id, a path and a recursive flag defaulting to true.
 */
package com.belsavo.server

data class WatchDir(
    val id: String,
    val path: String,
    val recursive: Boolean = true
)
