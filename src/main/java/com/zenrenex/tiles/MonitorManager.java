/*
 * Passes each stroke event to every registered monitor in registration order, while acting itself
 * as a single StrokeMonitor.
 */
package com.zenrenex.tiles;

import com.zenrenex.util.Ii;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes strokes on to each registered monitor.
 */
public class MonitorManager implements StrokeMonitor {

    private List<StrokeMonitor> mMons = new ArrayList<>();

    /**
     * The new monitors are added first, then the given strokes are replayed to every monitor.
     * Monitors registered earlier therefore receive these strokes too.
     */
    public void addMonitors(List<StrokeMonitor> mons, List<ImmutableStroke> strokes) {
        mMons.addAll(mons);
        this.addAll(strokes);
    }

    @Override
    public void add(ImmutableStroke sro) {
        for (StrokeMonitor s : mMons) {
            s.add(sro);
        }
    }

    @Override
    public void delete(int ord, Ii<Integer,ImmutableStroke> combStroke) {
        for (StrokeMonitor s : mMons) {
            s.delete(ord, combStroke);
        }
    }

    @Override
    public void addAll(List<ImmutableStroke> sros) {
        for (StrokeMonitor s : mMons) {
            s.addAll(sros);
        }
    }
}
