/*
 * Holds one frame of an icon: a 2-D grid of int pixels and a display delay in milliseconds. It is
 * Parcelable, with the pixel grid written as a Java Serializable. It is Cloneable so that a copy
 * can get its own pixel grid.
 */
package com.solnenix.jalvazo.pelraro.config.icon.editor;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ArrayUtils;

/**
 * Represents a frame of icon.
 */
public final class Frame implements Parcelable, Cloneable {

    private int[][] pixels;

    /**
     * The default is 100 ms when a constructor is not given a delay. The constructors store
     * whatever delay they are given, without the lower bound that setDelay applies.
     */
    private int delay = 100;

    Frame(Parcel in) {
        pixels = (int[][]) in.readSerializable();
        delay = in.readInt();
    }

    Frame(int[][] pixels) {
        this.pixels = pixels;
    }

    Frame(int[][] pixels, int delay) {
        this.pixels = pixels;
        this.delay = delay;
    }

    @Override
    protected Frame clone() throws CloneNotSupportedException {
        Frame result = (Frame) super.clone();
        // super.clone() copies only the reference to the array. Replacing it with
        // ArrayUtils.deepCopy keeps edits to the clone's grid from reaching this frame.
        result.pixels = ArrayUtils.deepCopy(this.pixels);
        result.delay = this.delay;
        return result;
    }

    /**
     * Returns the internal array itself, so changes made by the caller change this frame.
     */
    public int[][] getPixels() {
        return pixels;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int millis) {
        // Delays are clamped to at least 20 ms. For example, setDelay(5) stores 20 and
        // setDelay(150) stores 150.
        if (millis < 20) {
            millis = 20;
        }
        delay = millis;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Frame{");
        sb.append("mDelay=").append(delay);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Frame(Parcel): pixels first, then delay.
        dest.writeSerializable(this.pixels);
        dest.writeInt(this.delay);
    }

    public static final Parcelable.Creator<Frame> CREATOR = new Parcelable.Creator<Frame>() {
        @Override
        public Frame createFromParcel(Parcel source) {
            return new Frame(source);
        }

        @Override
        public Frame[] newArray(int size) {
            return new Frame[size];
        }
    };

}
