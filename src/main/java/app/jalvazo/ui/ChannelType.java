/*
 * Lists notification channel kinds, each holding a fixed string id that getId returns;
 * PRODUCT_NEWS is the only constant, and getEntries exposes the constants as Kotlin EnumEntries.
 */
package app.jalvazo.ui;

import androidx.annotation.NonNull;

public enum ChannelType {
    PRODUCT_NEWS("channel_product_news");

    @NonNull
    private final String channelId;

    ChannelType(@NonNull String channelId) {
        this.channelId = channelId;
    }

    @NonNull
    public final String getId() {
        return channelId;
    }

    @NonNull
    public static kotlin.enums.EnumEntries getEntries() {
        return $ENTRIES;
    }

    @NonNull
    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
