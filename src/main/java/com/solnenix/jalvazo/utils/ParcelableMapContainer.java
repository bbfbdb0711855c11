/*
 * Wraps a raw Map so it can travel as a Parcelable: the map is written with Parcel.writeMap and
 * read back as a HashMap through a class loader chosen by the creator.
 */
package com.solnenix.jalvazo.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class ParcelableMapContainer<K, V> implements Parcelable {

    private final Map map;

    public ParcelableMapContainer(Map map) {
        this.map = map;
    }

    public Map getMap() {
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(map);
    }

    ParcelableMapContainer(Parcel in, ClassLoader loader) {
        // Whatever Map type was written comes back as a HashMap, and the loader is used to rebuild
        // key and value classes.
        map = in.readHashMap(loader);
    }

    public static final Creator<ParcelableMapContainer> CREATOR = new ClassLoaderCreator<ParcelableMapContainer>() {

        @Override
        public ParcelableMapContainer createFromParcel(Parcel source, ClassLoader loader) {
            return new ParcelableMapContainer(source, loader);
        }

        @Override
        public ParcelableMapContainer createFromParcel(Parcel source) {
            // Falls back to this class's own loader when the caller supplies none.
            return createFromParcel(source, ParcelableMapContainer.class.getClassLoader());
        }

        @Override
        public ParcelableMapContainer[] newArray(int size) {
            return new ParcelableMapContainer[size];
        }
    };
}
