/*
 * A preference holding an ordered list of child preferences. Adding a new child or clearing the
 * list reports a hierarchy change to the internal change listener, if one is set, which lets an
 * owning adapter rebuild its rows. Adding a child already present changes nothing and sends no
 * notification.
 */
package com.solnenix.jalvazo.pelraro.config.preference;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PreferenceGroup2 extends BasePreference {

    private final List children = new ArrayList();

    /** @noinspection WeakerAccess*/
    public PreferenceGroup2(final Activity activity) { super(activity); }

    /** @return <code>true</code> if the preference is in the group afterwards, <code>false</code> if it could not be added. */
    public boolean addChild(final BasePreference preference) {
        // A duplicate is reported as present without being added again, and no notification is
        // sent.
        if (children.contains(preference)) {
            return true;
        }

        if (children.add(preference)) {
            notifyChildrenChanged();
            return true;
        }
        return false;
    }

    public BasePreference getChild(final int idx) { return (BasePreference) children.get(idx); }

    public int getChildCount() { return children.size(); }

    /** @noinspection WeakerAccess*/
    protected void notifyChildrenChanged() {
        if (mInternalChangeListener != null) {
            mInternalChangeListener.onHierarchyChanged(this);
        }
    }

    public void clearChildren() {
        // The notification is sent even when the list was already empty.
        children.clear();
        notifyChildrenChanged();
    }
}
