/*
 * Static wrapper that lets Java call the String.removeWordWrap extension.
 */
package org.test.flashtest.util.kotlin

object StringHelper {

    @JvmStatic
    fun removeWordWrap(str: String): String {
        return str.removeWordWrap()
    }
}
