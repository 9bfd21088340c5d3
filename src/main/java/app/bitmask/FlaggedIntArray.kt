package app.bitmask

// Fixed-capacity int store where every slot can be flagged present.
// getSlot1()/getSlot7() return -1 / 0xFFFF when the slot is absent, getSlot4() returns
// Int.MAX_VALUE and getSlot5OrDefault() falls back to a caller value.
// The capacity is fixed at 10 values; has(i)/mergeFrom expose the presence flags for callers.
class FlaggedIntArray {

    /**
     * Empty companion object; the class declares no shared constants or factories.
     */
    companion object

    private val values = IntArray(10)
    /**
     * Slot i maps to mask bit 1 shl i, so slot 4 is 0x10 and slot 7 is 0x80.
     */
    private var presentMask = 0 // bit i set means slot i is present

    // Raw value of a slot; meaningless for a slot that was never set.
    operator fun get(i: Int): Int = values[i]

    // Slot 1: present value, or -1 when absent.
    fun getSlot1(): Int = if ((presentMask and 0x2) != 0) values[1] else -1

    // Slot 7: present value, or the 0xFFFF sentinel when absent.
    fun getSlot7(): Int = if ((presentMask and 0x80) != 0) values[7] else 0xFFFF

    // Slot 4: present value, or Int.MAX_VALUE when absent.
    fun getSlot4(): Int = if ((presentMask and 0x10) != 0) values[4] else Int.MAX_VALUE

    // Slot 5: present value, or fallback when absent.
    fun getSlot5OrDefault(fallback: Int): Int = if ((presentMask and 0x20) != 0) values[5] else fallback

    /**
     * Only meaningful for 0..9; bits 10 to 31 are never set, so those slots read as absent.
     */
    fun has(i: Int): Boolean = (presentMask and (1 shl i)) != 0

    // Copies in every present slot of src, leaving the slots src never set untouched here.
    fun mergeFrom(src: FlaggedIntArray) {
        // Overwrites both value and flag for every slot src has; a later merge wins.
        for (i in 0 until 10) if (src.has(i)) set(i, src[i])
    }

    fun set(i: Int, value: Int): FlaggedIntArray {
        // An out-of-range index is ignored without error and marks nothing present.
        if (i < 0 || i >= values.size) return this
        presentMask = presentMask or (1 shl i)
        values[i] = value
        return this
    }

    /**
     * Number of present slots, from 0 to 10.
     */
    fun count(): Int = Integer.bitCount(presentMask)
}
