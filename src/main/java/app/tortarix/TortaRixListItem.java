/*
 * Holds one list row, either a section header with a title or an app row with a displayable, and
 * the row's type follows from whether a title was given. Equality and hashing cover the title, the
 * app and the type together.
 */
package app.tortarix;

import androidx.annotation.Nullable;

import com.solnenix.jalvazo.ui.store.StoreAppDisplayable;

public class TortaRixListItem {

    private StoreAppDisplayable mApp;
    private String mTitle;
    private Integer mType;

    /**
     * The title alone decides the type. A non-null title makes a header even when an app is also
     * passed.
     */
    TortaRixListItem(String title, StoreAppDisplayable app) {
        mTitle = title;
        mApp = app;
        // 1 marks an app row, 0 a section header
        mType = mTitle == null ? 1 : 0;
    }

    public StoreAppDisplayable getApp() { return mApp; }

    public String getTitle() {
        return mTitle;
    }

    public Integer getType() { return mType; }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TortaRixListItem that = (TortaRixListItem) o;

        // Two items are equal only when title, app and type all match, and a null field matches
        // only null.
        if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;
        if (mApp != null ? !mApp.equals(that.mApp) : that.mApp != null) return false;
        return mType.equals(that.mType);
    }

    @Override
    public int hashCode() {
        int result = mTitle != null ? mTitle.hashCode() : 0;
        result = 31 * result + (mApp != null ? mApp.hashCode() : 0);
        result = 31 * result + mType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "TortaRixListItem{" +
                "mTitle='" + mTitle + '\'' +
                ", mApp=" + mApp +
                ", mType=" + mType +
                '}';
    }
}
