package app.io

import java.io.File

// Builds "file -> target: detail" text; the target and detail parts are left out when null.
fun File.toMessage(target: File?, detail: String?): String = buildMessage(this, target, detail)

/**
 * "a.txt -> b.txt: exists", or "a.txt: exists" when target is null.
 */
private fun buildMessage(source: File, target: File?, detail: String?): String {
    val sb = StringBuilder(source.toString())
    if (target != null) sb.append(" -> $target")
    if (detail != null) sb.append(": $detail")
    return sb.toString()
}
