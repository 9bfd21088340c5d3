/*
 * Replaces every ordinary space with a no-break space (U+00A0), so "a b" cannot wrap between its
 * words.
 */
package org.test.flashtest.util.kotlin

fun String.removeWordWrap(): String {
    return this.replace(" ", "\u00A0")
}
