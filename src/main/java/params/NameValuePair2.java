/*
 * Immutable name/value pair with a required name and an optional value. Equality ignores the
 * name's letter case but compares values exactly, with two null values counting as equal.
 */
package params;

import java.io.Serializable;
import java.util.Objects;

import pairs.NamedValue;

import httputil.HashUtil;
import httputil.Preconditions;
import httputil.StringHash;

public class NameValuePair2 implements NamedValue, Serializable {

	private final String name;
	private final String value;

	public NameValuePair2(String name, String value) {
		super();
		this.name = Preconditions.checkNotNull(name, "Name");
		// NOTE : value can be null
		this.value = value;
	}

	@Override
	public boolean equals(final Object object) {
		if (this == object)
			return true;
		if (object instanceof NameValuePair2) {
			NameValuePair2 that = (NameValuePair2) object;
			return (this.name.equalsIgnoreCase(that.name)) && Objects.equals(this.value, that.value);
		} else {
			return false;
		}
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
		hash = HashUtil.combine(hash, StringHash.hash(this.name));
		hash = HashUtil.combine(hash, this.value);
		return hash;
	}

	@Override
	public String toString() {
		if (this.value == null) {
			return this.name;
		} else {
			int len = this.name.length() + 1 + this.value.length();
			StringBuilder buffer = new StringBuilder(len);
			buffer.append(this.name).append("=").append(this.value);
			return buffer.toString();
		}
	}
}
