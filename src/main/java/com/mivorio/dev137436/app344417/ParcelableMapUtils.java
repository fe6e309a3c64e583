/*
 * Writes a String-keyed map of Parcelables into a Parcel as a key array followed by a Bundle, and
 * reads both back in the same order. The reader builds a HashMap, so entry order is not kept.
 */
package com.mivorio.dev137436.app344417;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ParcelableMapUtils {
    private static final String[] EMPTY_KEYS = new String[0];

    public static <V extends Parcelable> Map<String, V> readParcelableMap(Parcel parcel, Class<? extends V> vType) {
        Map<String, V> result = new HashMap<>();
        if (parcel != null) {
            String[] keys = parcel.createStringArray();
            // The value type's class loader lets the Bundle unmarshal app-defined Parcelables. The
            // cast throws ClassCastException if a stored value has another type.
            Bundle bundle = parcel.readBundle(vType.getClassLoader());
            for (String key : keys) {
                V value = vType.cast(bundle.getParcelable(key));
                result.put(key, value);
            }
        }
        return result;
    }

    public static void writeParcelableMap(
        Map<String, ? extends Parcelable> map, Parcel parcel) {
        if (map != null && map.size() > 0) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, ? extends Parcelable> entry : map.entrySet()) {
                bundle.putParcelable(entry.getKey(), entry.getValue());
            }
            Set<String> keySet = map.keySet();
            String[] keys = keySet.toArray(new String[keySet.size()]);
            parcel.writeStringArray(keys);
            parcel.writeBundle(bundle);
        } else {
            // Writing an empty array and bundle keeps the layout the reader expects, even for a
            // null or empty map.
            parcel.writeStringArray(EMPTY_KEYS);
            parcel.writeBundle(Bundle.EMPTY);
        }
    }
}
