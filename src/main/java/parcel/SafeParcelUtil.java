/*
 * Turns SafeParcelable objects into raw byte arrays through a Parcel and back, and carries those
 * bytes as Intent extras. Reading them back needs a creator for the same type that wrote the
 * object.
 */
package parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.j_2;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

public abstract class SafeParcelUtil
{

    public static SafeParcelable fromBytes(byte abyte0[], Parcelable.Creator creator)
    {
        j_2.j(creator);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(abyte0, 0, abyte0.length);
        // unmarshall leaves the read position at the end of the data; rewinding to 0 lets the
        // creator read from the first byte.
        parcel.setDataPosition(0);
        SafeParcelable result = (SafeParcelable)creator.createFromParcel(parcel);
        // The pooled Parcel is recycled only after the creator has finished reading from it.
        parcel.recycle();
        return result;
    }

    public static SafeParcelable readFromIntent(Intent intent, String s, Parcelable.Creator creator)
    {
        byte[] bytes = intent.getByteArrayExtra(s);
        // A missing extra gives null rather than an exception.
        if (bytes == null)
        {
            return null;
        } else
        {
            return fromBytes(bytes, creator);
        }
    }

    public static byte[] toBytes(SafeParcelable safeparcelable)
    {
        Parcel parcel = Parcel.obtain();
        safeparcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    public static void putInIntent(SafeParcelable safeparcelable, Intent intent, String s)
    {
        intent.putExtra(s, toBytes(safeparcelable));
    }
}
