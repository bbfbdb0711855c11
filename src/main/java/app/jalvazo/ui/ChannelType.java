package app.jalvazo.ui;

import androidx.annotation.NonNull;

/**
 * Each constant holds a fixed channel id string, and getId returns it as given.
 */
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
    public static z6.a_2 getEntries() {
        return $ENTRIES;
    }

    @NonNull
    private static final z6.a_2 $ENTRIES = z6.b_2.a(values());
}
