/*
 * Turns an asset path into a Uri under the app's assets and returns it unchanged from
 * getContentUri.
 */
package com.alrevan.tanggalan.content;

import android.net.Uri;

/**
 * One page of the month pager: an image in the app's assets.
 */
public class ContentItem {
    private final Uri mContentUri;

    public ContentItem(int type, String asset) {
        mContentUri = Uri.parse("file:///android_asset/" + asset);
    }

    public Uri getContentUri() {
        return mContentUri;
    }
}
