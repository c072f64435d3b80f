package com.zenrenex.providers;

import android.content.Context;

import java.io.PrintWriter;

/**
 * Dumps an objects content to a stream. Returns true if considers it successful.
 */
public interface Dumper {
    /**
     * Exporter ANDs the results, so one false marks the whole export as failed.
     */
    public boolean toStream(Context ctx, PrintWriter out);
}
