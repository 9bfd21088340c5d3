/*
 * Pairs an icon resource id with a title resource id.
 */
package com.dalvero.myedit

data class ImageSourceItem(
    val iconResId: Int,
    val titleResId: Int,
)
