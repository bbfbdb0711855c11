/*
 * Immutable holder for a count of new messages that can be passed between Android components as a
 * Parcelable. writeToParcel stores the one int, and ParcelCreator reads it back from the same
 * position, so the two must change together if fields are added. Equality, hashing and the string
 * form all depend on that one count.
 */
package com.solnenix.jalvazo.model.inbox;

import kotlin.jvm.internal.Intrinsics;

import android.os.Parcel;
import android.os.Parcelable;

public final class InboxStatus implements Parcelable {

    public static final Parcelable.Creator<InboxStatus> CREATOR = new ParcelCreator();

    private final int newMessages;

    public InboxStatus(int newMessages) {
        this.newMessages = newMessages;
    }

    public final int getNewMessages() {
        return newMessages;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeInt(this.newMessages);
    }

    public static final class ParcelCreator implements Parcelable.Creator<InboxStatus> {

        @Override
        public final InboxStatus createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Reads back the single int written by writeToParcel, so a parcel holding 3 yields
            // InboxStatus(newMessages=3).
            return new InboxStatus(parcel.readInt());
        }

        @Override
        public final InboxStatus[] newArray(int size) {
            return new InboxStatus[size];
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof InboxStatus)) return false;
        InboxStatus that = (InboxStatus) other;
        return newMessages == that.newMessages;
    }

    @Override
    public int hashCode() { return newMessages; }

    @Override
    public String toString() { return "InboxStatus(newMessages=" + newMessages + ")"; }
}
