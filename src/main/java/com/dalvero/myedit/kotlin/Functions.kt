/*
 * Small control helpers: run code only when two values are non-null, turn any Throwable into null,
 * and run a block on the IO dispatcher.
 */
package com.dalvero.myedit.kotlin

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

inline fun <A, B, R> ifNotNull(a: A?, b: B?, code: (A, B) -> R) {
    if (a != null && b != null) {
        code(a, b)
    }
}

/**
 * A null result can mean either that the block threw or that it returned null.
 */
inline fun <R> tryCatching(block: () -> R): R? {
    return try {
        block()
    } catch (t: Throwable) {
        t.printStackTrace()
        null
    }
}

suspend fun <T> withIOContext(block: suspend CoroutineScope.() -> T): T {
    val context = coroutineContext
    // When already on IO, coroutineScope runs the block in place without a dispatcher switch.
    return if (context[ContinuationInterceptor] == Dispatchers.IO) {
        coroutineScope { block() }
    } else {
        withContext(Dispatchers.IO, block)
    }
}
