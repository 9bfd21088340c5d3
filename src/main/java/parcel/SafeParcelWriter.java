/*
 * Writes fields into a Parcel in a tagged layout, where each field starts with an int header
 * holding its id in the low 16 bits and its byte size in the high 16 bits. Fixed-size values (int,
 * long, float, double, boolean) put their size straight into that header. Variable-size values set
 * the high bits all to ones and write a placeholder int and then the payload; the placeholder is
 * then patched with the payload length. A whole object is framed the same way, with beginHeader
 * and finishHeader around its field writes. For nullable arguments, the boolean flag decides
 * whether a null is written as an empty size-0 field or skipped entirely.
 */
package parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

public abstract class SafeParcelWriter {

    /**
     * Copies every byte of the given Parcel as the field body, from offset 0 up to its data size.
     */
    public static void writeParcel(Parcel out, int i, Parcel parcel, boolean z) {
        if (parcel == null) {
            if (z)
                writeFixedHeader(out, i, 0);
        } else {
            i = beginVariableHeader(out, i);
            out.appendFrom(parcel, 0, parcel.dataSize());
            finishVariableHeader(out, i);
        }
    }

    public static void writeParcelList(Parcel out, int i, List list, boolean z) {
        if (list == null) {
            if (z)
                writeFixedHeader(out, i, 0);
            return;
        }
        int j = beginVariableHeader(out, i);
        i = list.size();
        out.writeInt(i);
        // Inside the field the layout is the element count, then each element's byte length and
        // bytes; a null element is only a 0 length.
        for (int k = 0; k < i; k++) {
            Parcel item = (Parcel) list.get(k);
            if (item != null) {
                out.writeInt(item.dataSize());
                out.appendFrom(item, 0, item.dataSize());
            } else {
                out.writeInt(0);
            }
        }

        finishVariableHeader(out, j);
    }

    /**
     * The flags j go straight to writeToParcel, and the object writes directly into out between
     * the header and the patched length.
     */
    public static void writeParcelable(Parcel out, int i, Parcelable parcelable, int j, boolean flag) {
        if (parcelable == null) {
            if (flag)
                writeFixedHeader(out, i, 0);
            return;
        } else {
            i = beginVariableHeader(out, i);
            parcelable.writeToParcel(out, j);
            finishVariableHeader(out, i);
            return;
        }
    }

    /**
     * A short takes a full 4-byte int slot, with header size 4.
     */
    public static void writeShort(Parcel out, int i, short word0) {
        writeFixedHeader(out, i, 4);
        out.writeInt(word0);
    }

    /**
     * Parcel.writeString puts its own length prefix inside the body, so the field size covers both
     * the prefix and the characters.
     */
    public static void writeString(Parcel out, int i, String s, boolean flag) {
        if (s == null) {
            if (flag)
                writeFixedHeader(out, i, 0);
            return;
        }
        int j = beginVariableHeader(out, i);
        out.writeString(s);
        finishVariableHeader(out, j);
    }

    public static void writeStringArray(Parcel out, int i, String[] as, boolean flag) {
        if (as == null) {
            if (flag)
                writeFixedHeader(out, i, 0);
            return;
        }
        int j = beginVariableHeader(out, i);
        out.writeStringArray(as);
        finishVariableHeader(out, j);
    }

    public static void writeStringList(Parcel out, int i, List list, boolean flag) {
        if (list == null) {
            if (flag)
                writeFixedHeader(out, i, 0);
            return;
        }
        int j = beginVariableHeader(out, i);
        out.writeStringList(list);
        finishVariableHeader(out, j);
    }

    /**
     * Each element is framed by writeNestedParcelable with the caller's flags, and a null element
     * is a single 0 int. For example, two elements with the second null give the count 2, then a
     * length and body, then 0.
     */
    public static void writeParcelableArray(Parcel out, int i, Parcelable[] aparcelable, int j, boolean flag) {

        if (aparcelable == null) {
            if (flag)
                writeFixedHeader(out, i, 0);
            return;
        }

        int k = beginVariableHeader(out, i);
        i = aparcelable.length;
        out.writeInt(i);

        for (int l = 0; l < i; l++) {
            Parcelable item = aparcelable[l];
            if (item == null) {
                out.writeInt(0);
            } else {
                writeNestedParcelable(out, item, j);
            }
        }
        finishVariableHeader(out, k);
    }

    public static void writeParcelableList(Parcel out, int i, List list, boolean flag) {
        if (list == null) {
            if (flag)
                writeFixedHeader(out, i, 0);
            return;
        }
        int j = beginVariableHeader(out, i);
        i = list.size();
        out.writeInt(i);
        for (int k = 0; k < i; k++) {
            Parcelable item = (Parcelable) list.get(k);
            if (item == null) {
                out.writeInt(0);
            } else {
                // Unlike writeParcelableArray, list elements are always written with flags 0.
                writeNestedParcelable(out, item, 0);
            }
        }

        finishVariableHeader(out, j);
    }

    /**
     * Writes the id with the upper 16 bits all ones (0xffff0000), which marks a variable-size
     * field, then a 0 placeholder. It returns the position right after the placeholder, which is
     * where the payload starts.
     */
    private static int beginVariableHeader(Parcel parcel, int i) {
        parcel.writeInt(i | 0xffff0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * i is the payload start returned by beginVariableHeader. The length (end minus i) goes into
     * the placeholder at i - 4, and the position returns to the end so that later writes append.
     * For example, a payload that starts at 8 and ends at 20 stores 12 at offset 4.
     */
    private static void finishVariableHeader(Parcel parcel, int i) {
        int j = parcel.dataPosition();
        parcel.setDataPosition(i - 4);
        parcel.writeInt(j - i);
        parcel.setDataPosition(j);
    }

    /**
     * Packs the id and size into one int: id 3 with size 4 gives 3 | 4 << 16 = 0x00040003. The id
     * must fit in 16 bits, or it runs into the size bits.
     */
    private static void writeFixedHeader(Parcel parcel, int i, int j) {
        parcel.writeInt(i | j << 16);
    }

    /**
     * Writes a length-prefixed body with no field id. The 1 is a placeholder that is overwritten
     * with the number of bytes the parcelable wrote, and the position is then restored to the end.
     */
    private static void writeNestedParcelable(Parcel parcel, Parcelable parcelable, int i) {
        int j = parcel.dataPosition();
        parcel.writeInt(1);
        int k = parcel.dataPosition();
        parcelable.writeToParcel(parcel, i);
        int l = parcel.dataPosition();
        parcel.setDataPosition(j);
        parcel.writeInt(l - k);
        parcel.setDataPosition(l);
    }

    /**
     * Opens the outer frame of an object using the fixed id 20293. Keep the returned position and
     * pass it to finishHeader after all field writes, or the object length stays 0.
     */
    public static int beginHeader(Parcel parcel) {
        return beginVariableHeader(parcel, 20293);
    }

    public static void finishHeader(Parcel parcel, int i) {
        finishVariableHeader(parcel, i);
    }

    /**
     * Stored as the two's-complement bytes of the unscaled value followed by the scale, so 12.34
     * becomes the bytes of 1234 and the scale 2.
     */
    public static void writeBigDecimal(Parcel parcel, int i, BigDecimal bigdecimal, boolean flag) {

        if (bigdecimal == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }
        int j = beginVariableHeader(parcel, i);
        parcel.writeByteArray(bigdecimal.unscaledValue().toByteArray());
        parcel.writeInt(bigdecimal.scale());
        finishVariableHeader(parcel, j);
    }

    /**
     * The layout is the count, then each element's unscaled bytes and scale. Elements must be
     * non-null, since each one is dereferenced.
     */
    public static void writeBigDecimalArray(Parcel parcel, int i, BigDecimal abigdecimal[], boolean flag) {
        
        if (abigdecimal == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }

        int j = beginVariableHeader(parcel, i);
        i = abigdecimal.length;
        parcel.writeInt(i);

        for (int k = 0; k < i; k++) {
            parcel.writeByteArray(abigdecimal[k].unscaledValue().toByteArray());
            parcel.writeInt(abigdecimal[k].scale());
        }
        finishVariableHeader(parcel, j);
    }

    /**
     * Uses BigInteger.toByteArray, the minimal big-endian two's-complement form.
     */
    public static void writeBigInteger(Parcel parcel, int i, BigInteger biginteger, boolean flag) {

        if (biginteger == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }
        int j = beginVariableHeader(parcel, i);
        parcel.writeByteArray(biginteger.toByteArray());
        finishVariableHeader(parcel, j);
    }

    public static void writeBigIntegerArray(Parcel parcel, int i, BigInteger abiginteger[], boolean flag) {
        
        if (abiginteger == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }
        int j = beginVariableHeader(parcel, i);
        i = abiginteger.length;
        parcel.writeInt(i);
        for (int k = 0; k < i; k++) {
            parcel.writeByteArray(abiginteger[k].toByteArray());
        }

        finishVariableHeader(parcel, j);
    }

    /**
     * A boolean is stored as a 4-byte int, 1 or 0.
     */
    public static void writeBoolean(Parcel parcel, int i, boolean flag) {

        writeFixedHeader(parcel, i, 4);
        parcel.writeInt(flag ? 1 : 0);
    }

    /**
     * Parcel.writeBooleanArray stores the length, then one int per element.
     */
    public static void writeBooleanArray(Parcel parcel, int i, boolean aflag[], boolean flag) {
        
        if (aflag == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }

        int j = beginVariableHeader(parcel, i);
        parcel.writeBooleanArray(aflag);
        finishVariableHeader(parcel, j);
    }

    /**
     * Unlike the primitive writers, a null Boolean follows the flag rule and becomes either an
     * empty field or nothing.
     */
    public static void writeBooleanObject(Parcel parcel, int i, Boolean boolean1, boolean flag) {
        if (boolean1 == null) {
            if (flag) {
                writeFixedHeader(parcel, i, 0);
            }
        } else {
            writeFixedHeader(parcel, i, 4);
            parcel.writeInt(boolean1.booleanValue() ? 1 : 0);
        }
    }

    public static void writeBundle(Parcel parcel, int i, Bundle bundle, boolean flag) {
        if (bundle == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }
        int j = beginVariableHeader(parcel, i);
        parcel.writeBundle(bundle);
        finishVariableHeader(parcel, j);
    }

    /**
     * Parcel.writeByteArray writes its own length int before the bytes, so the field body holds
     * both.
     */
    public static void writeByteArray(Parcel parcel, int i, byte abyte0[], boolean flag) {
        if (abyte0 == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }
        int j = beginVariableHeader(parcel, i);
        parcel.writeByteArray(abyte0);
        finishVariableHeader(parcel, j);
    }

    /**
     * Each inner array carries its own length from Parcel.writeByteArray, and a null inner array
     * is written by Parcel as length -1.
     */
    public static void writeByteArrayArray(Parcel parcel, int i, byte aabyte0[][], boolean flag) {
        
        if (aabyte0 == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }
        int j = beginVariableHeader(parcel, i);
        i = aabyte0.length;
        parcel.writeInt(i);
        for (int k = 0; k < i; k++) {
            parcel.writeByteArray(aabyte0[k]);
        }
        finishVariableHeader(parcel, j);
    }

    /**
     * Header size 8 matches the 8-byte double.
     */
    public static void writeDouble(Parcel parcel, int i, double d) {
        writeFixedHeader(parcel, i, 8);
        parcel.writeDouble(d);
    }

    public static void writeDoubleArray(Parcel parcel, int i, double ad[], boolean flag) {
        
        if (ad == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }
        int j = beginVariableHeader(parcel, i);
        parcel.writeDoubleArray(ad);
        finishVariableHeader(parcel, j);
    }

    public static void writeDoubleObject(Parcel parcel, int i, Double double1, boolean flag) {
        if (double1 == null) {
            if (flag) {
                writeFixedHeader(parcel, i, 0);
            }
        } else {
            writeFixedHeader(parcel, i, 8);
            parcel.writeDouble(double1.doubleValue());
        }
    }

    public static void writeFloat(Parcel parcel, int i, float f) {
        writeFixedHeader(parcel, i, 4);
        parcel.writeFloat(f);
    }

    public static void writeFloatArray(Parcel parcel, int i, float af[], boolean flag) {
        if (af == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }
        int j = beginVariableHeader(parcel, i);
        parcel.writeFloatArray(af);
        finishVariableHeader(parcel, j);
    }

    public static void writeFloatObject(Parcel parcel, int i, Float float1, boolean flag) {
        if (float1 == null) {
            if (flag) {
                writeFixedHeader(parcel, i, 0);
            }
        } else {
            writeFixedHeader(parcel, i, 4);
            parcel.writeFloat(float1.floatValue());
        }
    }

    /**
     * The body holds a binder object written by writeStrongBinder, not plain bytes.
     */
    public static void writeIBinder(Parcel parcel, int i, IBinder ibinder, boolean flag) {

        if (ibinder == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }
        int j = beginVariableHeader(parcel, i);
        parcel.writeStrongBinder(ibinder);
        finishVariableHeader(parcel, j);
    }

    public static void writeInt(Parcel parcel, int i, int j) {
        writeFixedHeader(parcel, i, 4);
        parcel.writeInt(j);
    }

    public static void writeIntArray(Parcel parcel, int i, int ai[], boolean flag) {

        if (ai == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }
        int j = beginVariableHeader(parcel, i);
        parcel.writeIntArray(ai);
        finishVariableHeader(parcel, j);
    }

    /**
     * The layout is the count, then each value as an int; a null element fails when it is unboxed.
     */
    public static void writeIntegerList(Parcel parcel, int i, List list, boolean flag) {
        if (list == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }
        int j = beginVariableHeader(parcel, i);
        i = list.size();
        parcel.writeInt(i);
        for (int k = 0; k < i; k++) {
            parcel.writeInt(((Integer) list.get(k)).intValue());
        }

        finishVariableHeader(parcel, j);
    }

    public static void writeIntegerObject(Parcel parcel, int i, Integer integer, boolean flag) {
        if (integer == null) {
            if (flag) {
                writeFixedHeader(parcel, i, 0);
            }
        } else {
            writeFixedHeader(parcel, i, 4);
            parcel.writeInt(integer.intValue());
        }
    }

    public static void writeLong(Parcel parcel, int i, long l) {
        writeFixedHeader(parcel, i, 8);
        parcel.writeLong(l);
    }

    public static void writeLongArray(Parcel parcel, int i, long al[], boolean flag) {
        if (al == null) {
            if (flag)
                writeFixedHeader(parcel, i, 0);
            return;
        }
        int j = beginVariableHeader(parcel, i);
        parcel.writeLongArray(al);
        finishVariableHeader(parcel, j);
    }

    public static void writeLongObject(Parcel parcel, int i, Long long1, boolean flag) {
        if (long1 == null) {
            if (flag) {
                writeFixedHeader(parcel, i, 0);
            }
        } else {
            writeFixedHeader(parcel, i, 8);
            parcel.writeLong(long1.longValue());
        }
    }
}
