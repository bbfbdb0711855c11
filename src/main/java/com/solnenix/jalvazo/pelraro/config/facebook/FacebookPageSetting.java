/*
 * Holds a Facebook page id and title under the Gson names page_id and page_title, and compares by
 * value.
 */
package com.solnenix.jalvazo.pelraro.config.facebook;

import com.solnenix.jalvazo.utils.gson.GsonSerializable;

public final class FacebookPageSetting implements GsonSerializable {

	public static final String PAGE_TITLE = "page_title";

	public static final String PAGE_ID = "page_id";

	@com.google.gson.annotations.SerializedName(PAGE_TITLE)
	private String mPageTitle;
	@com.google.gson.annotations.SerializedName(PAGE_ID)
	private String mPageId;

	public FacebookPageSetting() {
		super();
	}

	/**
	 * Two settings are equal when both id and title match, with null matching only null. hashCode
	 * uses the same two fields, so equal objects hash alike.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null) {
			return false;
		}
		if (getClass() != object.getClass()) {
			return false;
		}
		FacebookPageSetting another = (FacebookPageSetting) object;
		if (mPageId == null) {
			if (another.mPageId != null) {
				return false;
			}
		} else if (!mPageId.equals(another.mPageId)) {
			return false;
		}

		if (mPageTitle == null) {
			return another.mPageTitle == null;
		} else {
			return mPageTitle.equals(another.mPageTitle);
		}
	}

	public String getPageId() {
		return mPageId;
	}

	public String getPageTitle() {
		return mPageTitle;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field contributes 0; for example, with both fields null the result is 31 * (31 *
		// 1 + 0) + 0 = 961.
		result = prime * result + ((mPageId == null) ? 0 : mPageId.hashCode());
		result = prime * result + ((mPageTitle == null) ? 0 : mPageTitle.hashCode());
		return result;
	}

	public void setPageId(final String pageId) {
		mPageId = pageId;
	}

	public void setPageTitle(final String pageTitle) {
		mPageTitle = pageTitle;
	}

	@Override
	public String toString() {
		return "FacebookPageSetting [mPageId=" + mPageId + ", mPageTitle=" + mPageTitle + "]";
	}
}
