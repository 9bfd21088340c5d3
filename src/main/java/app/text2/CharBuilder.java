/*
 * Growable char buffer that appends single characters and caches the String it last built, so
 * repeated toString calls between appends return the same object.
 */
package app.text2;

public class CharBuilder {

    protected char[] chars;
    protected int length;
    protected String cached;

    public CharBuilder() {
        this(16);
    }

    public void append(char ch) {
        ensureCapacity(length + 1);
        chars[length++] = ch;
        cached = null;
    }

    /**
     * Keeps the array for reuse; only the length and the cache are reset.
     */
    public void reset() {
        cached = null;
        length = 0;
    }

    /**
     * Grows to the larger of the requested size and double the current size; e.g. a full 16-char
     * array becomes 32 on the next append.
     */
    protected void ensureCapacity(int size) {
        if (chars.length < size) {
            char[] tmp = new char[Math.max(size, chars.length * 2)];
            System.arraycopy(chars, 0, tmp, 0, length);
            chars = tmp;
        }
    }

    public CharBuilder(int size) {
        chars = new char[size];
    }

    /**
     * @return the length
     */
    public int length() {
        return length;
    }

    public String toString() {
        // An empty builder yields null rather than an empty string.
        if (length <= 0) {
            return null;
        }

        if (cached != null) {
            return cached;
        }

        return cached = new String(chars, 0, length);
    }
    
}
