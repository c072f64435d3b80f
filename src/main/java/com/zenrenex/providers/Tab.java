package com.zenrenex.providers;

import android.net.Uri;

import java.util.List;

public interface Tab {
    /** url to acquire a tuple set from this tab. */
    public Uri getUri();
    /** provider type name */
    public String getName();
    public List<BaseTable.AbstractCol<?>> getCols();
}
