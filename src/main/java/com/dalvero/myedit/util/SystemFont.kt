/*
 * Holds one scanned font file: its display name, absolute path and bare file name.
 */
package com.dalvero.myedit.util

data class SystemFont(
    val name: String,
    val path: String,
    val fileName: String
)
