/*
 * Holds FileSession objects in a process-wide map keyed by an integer index and tells registered
 * listeners whenever a slot is set or emptied. Reads, writes and listener registration all
 * synchronize on one lock. Listeners run on the caller's thread while that lock is held, so other
 * threads wait until every callback returns.
 */
package com.dalvero.myedit.db

object FileSessionBuffer {

    /**
     * A map rather than a list, so indices need not be contiguous.
     */
    private val buffer = mutableMapOf<Int, FileSession>()
    private val listeners = mutableListOf<OnBufferChangeListener>()
    // 쓰레드 안전을 위한 락
    private val lock = Any()

    interface OnBufferChangeListener {
        fun onChanged(index: Int, session: FileSession?)
    }

    /**
     * Called only from inside synchronized blocks, so the listener list can't change during the
     * loop.
     */
    private fun notifyListeners(index: Int, session: FileSession?) {
        listeners.forEach { it.onChanged(index, session) }
    }

    fun addListener(listener: OnBufferChangeListener) {
        synchronized(lock) { listeners.add(listener) }
    }

    fun removeListener(listener: OnBufferChangeListener) {
        synchronized(lock) { listeners.remove(listener) }
    }

    fun size(): Int = synchronized(lock) { buffer.size }

    fun get(index: Int): FileSession? = synchronized(lock) { buffer[index] }

    fun put(index: Int, session: FileSession) {
        synchronized(lock) {
            buffer[index] = session
            // Listeners are notified even when the same session is put again at the same index.
            notifyListeners(index, session)
        }
    }

    /**
     * 삭제한 세션을 반환해준다
     */
    fun remove(index: Int): FileSession? {
        synchronized(lock) {
            val removed = buffer.remove(index)
            // Removing an empty index returns null and notifies no one.
            if (removed != null) {
                notifyListeners(index, null)
            }
            return removed
        }
    }

    fun clear() {
        // Empties the buffer without calling listeners, unlike remove.
        synchronized(lock) { buffer.clear() }
    }
}
