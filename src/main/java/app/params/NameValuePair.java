/*
 * Immutable name/value pair whose name must be non-null and compares without regard to case, while
 * the value may be null and must match exactly. equals and hashCode both follow that rule.
 * toString renders the pair as "name=value", or as the bare name when the value is null.
 */
package app.params;

import core.NamedValue;
import util.Checks;
import util.HashUtil;
import util.TextUtil;

import java.io.Serializable;
import java.util.Objects;

public class NameValuePair implements NamedValue, Serializable {

    private final String name;
    private final String value;

    public NameValuePair(final String name, final String value) {
        // The name goes through Checks.notNull, and the later methods dereference it without their
        // own null checks; the value is stored as given and may be null.
        this.name = (String) Checks.notNull(name, "Name");
        this.value = value;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof NameValuePair) {
            final NameValuePair that = (NameValuePair) object;
            // Names match ignoring case, so "Host"="a" equals "host"="a"; Objects.equals makes two
            // null values count as equal.
            return this.name.equalsIgnoreCase(that.name)
                    && Objects.equals(this.value, that.value);
        }
        return false;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // Hashing the lowercased name keeps hashCode consistent with the case-insensitive equals,
        // so "Host" and "host" land in the same bucket.
        hash = HashUtil.combine(hash, TextUtil.toLowerCase(this.name));
        hash = HashUtil.combine(hash, this.value);
        return hash;
    }

    @Override
    public String toString() {
        final String value = this.value;
        if (value == null) {
            return this.name;
        }
        // Exact capacity: the name, one '=' and the value, so name "ab" with value "c" sizes the
        // builder to 4.
        final int len = this.name.length() + 1 + value.length();
        final StringBuilder buffer = new StringBuilder(len);
        buffer.append(this.name);
        buffer.append("=");
        buffer.append(this.value);
        return buffer.toString();
    }

}
