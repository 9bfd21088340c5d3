/*
 * Picks the text encoding of a file from its leading bytes, and offers strict encoding and display
 * names for charsets. Detection runs in a fixed order: a whole-file plain-ASCII scan returns
 * UTF-8, ICU4J guesses from the first 2048 bytes, a strict UTF-8 decode of the 64 KiB sample
 * overrides any non-UTF guess, and a JVM-supported guess is accepted with EUC-KR widened to an
 * MS949 alias. resolveCharset uses an explicit supported name and otherwise detects. When nothing
 * usable is found, the locale-based fallback charset is returned.
 */
package com.dalvero.myedit.util

import com.ibm.icu.text.CharsetDetector
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * 파일의 문자 인코딩을 감지하는 유틸리티 객체입니다.
 */
object CharsetDetectorUtil {
    /**
     * ICU4J sees at most this many bytes, while the ASCII and UTF-8 checks use the whole
     * 65536-byte sample.
     */
    private const val BUFFER_SIZE = 2048
    /**
     * ICU4J confidence runs from 0 to 100. A non-UTF guess below 30 on a sample that holds
     * non-ASCII bytes is flagged as low confidence.
     */
    private const val LOW_CONFIDENCE_THRESHOLD = 30
    private const val UTF8_SAMPLE_SIZE = 65536
    private const val TAG = "CharsetDetectorUtil"

    private val MS949_NAMES = listOf("x-windows-949", "MS949", "windows-949")

    // JVM 이 지원하는 첫 번째 MS949 별칭
    private val ms949Name: String? by lazy {
        // Aliases are tried in list order; isSupported can throw on an illegal name, and
        // runCatching turns that into false.
        MS949_NAMES.firstOrNull {
            runCatching { java.nio.charset.Charset.isSupported(it) }.getOrDefault(false)
        }
    }

    private val ms949Charset: Charset? by lazy {
        ms949Name?.let { Charset.forName(it) }
    }

    /**
     * isLowConfidence is true only after a weak non-UTF ICU4J guess on non-ASCII data, whether
     * that guess or the fallback is returned.
     */
    class DetectResult(
        val charset: Charset,
        val isLowConfidence: Boolean
    )

    @JvmStatic
    fun detectCharset(file: File): Charset =
        detectCharsetWithConfidence(file).charset

    /**
     * 파일 앞부분을 읽어 문자 인코딩을 판정하고, 판정이 불확실한지 여부를 함께 돌려준다.
     */
    @JvmStatic
    fun detectCharsetWithConfidence(file: File): DetectResult {
        // Missing, non-regular or empty files are not read and get the fallback with normal
        // confidence.
        if (!file.exists() || !file.isFile || file.length() == 0L) {
            return DetectResult(getFallbackCharset(), false)
        }
        var lowConfidence = false
        try {
            val buffer = ByteArray(UTF8_SAMPLE_SIZE)
            var count = 0
            var eofReached = false
            val isPlainAscii = FileInputStream(file).use { fis ->
                // 1. 샘플을 읽고, 파일 전체가 순수 ASCII 인지 확인한다
                while (count < buffer.size) {
                    // read may return fewer bytes than requested, so the loop repeats until the
                    // buffer is full or EOF; eofReached records that the whole file fit in the
                    // sample.
                    val n = fis.read(buffer, count, buffer.size - count)
                    if (n < 0) { eofReached = true; break }
                    count += n
                }
                val utf8Short = count > 0 && !hasNonPlainAscii(buffer, count)
                // Without EOF, the rest of the file must also be scanned: a 100 KB file whose only
                // non-ASCII byte sits at offset 70000 is not plain ASCII. ESC, SO and SI count as
                // non-plain because ISO-2022 escape sequences use them.
                utf8Short && (eofReached || isRestPlainAscii(fis))
            }
            if (isPlainAscii) {
                LogUtil.d(TAG, "Plain ASCII file '${file.name}', using UTF-8")
                return DetectResult(StandardCharsets.UTF_8, false)
            }

            // count is zero only if no byte could be read despite a non-zero length; detection is
            // then skipped and the fallback is returned.
            if (count > 0) {
                // 2. ICU4J 로 샘플 앞부분의 인코딩을 추정한다
                val detector = CharsetDetector()
                detector.setText(java.util.Arrays.copyOf(buffer, count.coerceAtMost(BUFFER_SIZE)))
                val match = detector.detect()
                val detected = match?.name
                // A null match is treated as confidence 0.
                val confidence = match?.confidence ?: 0

                LogUtil.d(TAG, "Detected charset for '${file.name}': $detected (confidence: ${match?.confidence})")

                // Any name starting with UTF-, such as UTF-16LE, keeps ICU4J's answer and skips
                // the strict UTF-8 check.
                val isUtf = detected
                    ?.startsWith("UTF-", ignoreCase = true) == true

                // 3. 감지 결과가 UTF 계열이 아니어도 엄격한 UTF-8 디코드에 성공하면 UTF-8 로 처리한다
                if (!isUtf && isStrictUtf8(buffer, count, eofReached)) {
                    LogUtil.d(TAG, "Strict UTF-8 decode succeeded for '${file.name}', using UTF-8")
                    return DetectResult(StandardCharsets.UTF_8, false)
                }

                // Example: ISO-8859-1 at confidence 20 on a sample containing byte 0xB0 gives
                // true; the same guess at 45 gives false.
                lowConfidence = detected
                    ?.startsWith("UTF-", ignoreCase = true) != true &&
                    hasNonAscii(buffer, count) &&
                    confidence < LOW_CONFIDENCE_THRESHOLD

                // 4. JVM 이 지원하는 감지 결과면 채택한다 (EUC-KR 은 MS949 로 확장)
                try {
                    // An unknown or illegal name makes isSupported return false or throw; both
                    // paths fall through to the fallback, and lowConfidence is kept.
                    if (!detected.isNullOrEmpty() && Charset.isSupported(detected)) {
                        return DetectResult(toKoreanSuperset(Charset.forName(detected)), lowConfidence)
                    }
                } catch (e: Throwable) {
                    LogUtil.d(TAG, "Detected charset '$detected' is not supported by JVM: ${e.message}")
                }
            }
        } catch (e: Throwable) {
            // Read errors are logged and also end in the fallback.
            LogUtil.e(TAG, "Error detecting charset for file '${file.absolutePath}'", e)
        }
        return DetectResult(getFallbackCharset(), lowConfidence)
    }

    /**
     * 비ASCII 바이트가 있고, 버퍼 전체가 엄격한 UTF-8 디코드를 통과하면 true.
     */
    private fun isStrictUtf8(buffer: ByteArray, count: Int, isEof: Boolean): Boolean {
        var hasNonAscii = false
        for (i in 0 until count) {
            if (buffer[i] < 0) { hasNonAscii = true; break }
        }
        // A sample with no byte above 0x7F returns false here, so ICU4J's guess stands for it.
        if (!hasNonAscii) return false
        return try {
            val decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            // Passing isEof lets a multi-byte sequence cut off at the sample edge count as
            // underflow, not malformed, when the file continues. count chars are enough output
            // space because each UTF-8 byte yields at most one char.
            val result = decoder.decode(ByteBuffer.wrap(buffer, 0, count), CharBuffer.allocate(count), isEof)
            !result.isError
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * 비ASCII 바이트나 NUL/ESC/SO/SI 제어 바이트가 하나라도 있으면 true.
     */
    private fun hasNonPlainAscii(buffer: ByteArray, count: Int): Boolean {
        for (i in 0 until count) {
            val token = buffer[i].toInt()
            // Kotlin Byte is signed, so bytes 0x80 to 0xFF read as negative.
            if (token < 0) return true
            if (token == 0x00 || token == 0x1B || token == 0x0E || token == 0x0F) return true
        }
        return false
    }

    /** 비ASCII 바이트(최상위 비트가 1)가 하나라도 있으면 true. */
    private fun hasNonAscii(buffer: ByteArray, count: Int): Boolean {
        for (i in 0 until count) if (buffer[i] < 0) return true
        return false
    }

    /**
     * 스트림의 나머지 부분을 끝까지 읽어 모두 순수 ASCII 이면 true.
     */
    @Throws(IOException::class)
    private fun isRestPlainAscii(stream: java.io.FileInputStream): Boolean {
        val chunk = ByteArray(UTF8_SAMPLE_SIZE)
        while (true) {
            val n = stream.read(chunk)
            // Returns true only after every remaining chunk passes; the caller's use block closes
            // the stream.
            if (n < 0) return true
            if (hasNonPlainAscii(chunk, n)) return false
        }
    }

    @JvmStatic
    fun isAutoDetect(encoding: String?): Boolean =
        encoding.isNullOrBlank() || encoding.trim().let {
            it.equals("AUTO_DETECT", ignoreCase = true) ||
            it.equals("auto", ignoreCase = true) ||
            it.equals("AUTO", ignoreCase = true)
        }

    @JvmStatic
    fun resolveCharset(filePath: String, encoding: String?): Charset =
        resolveCharset(File(filePath), encoding)

    @JvmStatic
    fun resolveCharset(file: File, encoding: String?): Charset {
        if (isAutoDetect(encoding)) return detectCharset(file)
        val target = encoding?.trim()
        return try {
            // An explicit supported name is used as given, without EUC-KR widening; an unknown
            // name, or one that makes isSupported throw, goes to detection.
            if (!target.isNullOrEmpty() && Charset.isSupported(target)) {
                Charset.forName(target)
            } else {
                LogUtil.d(TAG, "Unsupported or invalid encoding '$encoding'. Attempting auto-detection.")
                detectCharset(file)
            }
        } catch (e: Throwable) {
            LogUtil.e(TAG, "Exception resolving charset for '$encoding', falling back to auto-detect/fallback.", e)
            detectCharset(file)
        }
    }

    /**
     * EUC-KR 이면 이를 포함하는 MS949 로 바꾼다 (MS949 를 지원하지 않으면 그대로).
     */
    private fun toKoreanSuperset(charset: Charset): Charset {
        val name = charset.name()
        if (name.equals("EUC-KR", ignoreCase = true)) {
            // When no MS949 alias is supported, EUC-KR is returned unchanged.
            ms949Charset?.let { return it }
        }
        return charset
    }

    /** 인코딩할 수 없는 문자가 있으면 예외를 던지는 엄격한 인코딩. */
    @JvmStatic
    @Throws(CharacterCodingException::class)
    fun encodeStrict(text: String, charset: Charset): ByteArray {
        // REPORT makes encode throw instead of substituting characters; for example, Hangul text
        // encoded to ISO-8859-1 throws UnmappableCharacterException.
        val encoder = charset.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val bb = encoder.encode(CharBuffer.wrap(text))
        // Only the remaining bytes are copied, since the encoder's backing array can be larger
        // than its output.
        val out = ByteArray(bb.remaining()); bb.get(out); return out
    }

    /** 표시용 인코딩 이름. MS949 는 지원되는 별칭으로 표시한다. */
    @JvmStatic
    fun encodingName(charset: Charset): String =
        ms949Name?.takeIf { charset == ms949Charset } ?: charset.name()

    /** 현재 로캘에 맞는 기본 인코딩. 찾지 못하면 UTF-8. */
    @JvmStatic
    fun getFallbackCharset(): Charset = try {
        val localeCharset = com.dalvero.myedit.util.charset.LocaleToCharsetMap.getCharset(java.util.Locale.getDefault())
        // The locale's charset is used only if the JVM supports it, with EUC-KR widened;
        // otherwise, or on any exception, the result is UTF-8.
        if (!localeCharset.isNullOrBlank() && Charset.isSupported(localeCharset)) toKoreanSuperset(Charset.forName(localeCharset)) else StandardCharsets.UTF_8
    } catch (e: Throwable) {
        LogUtil.d(TAG, "Failed to resolve fallback charset from Locale: ${e.message}")
        StandardCharsets.UTF_8
    }
}
