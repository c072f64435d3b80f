/*
 * Base for Composable filters over a set of syncable tables; addTabs feeds each table's name into
 * an aggregate composable.
 */
package com.zenrenex.tiles.sync;

import com.zenrenex.serialise.AggregateComposable;
import com.zenrenex.serialise.Composable;
import com.zenrenex.tiles.tables.AbstractSyncableTable;

import java.util.HashSet;
import java.util.Set;

public abstract class TableFilter<T extends AbstractSyncableTable,
        A,
        B extends AggregateComposable<String, ?>>
        implements Composable<A> {
    protected Set<T> mTabs;

    public TableFilter(Set<T> tabs) {
        // Copies the set, so later changes to the caller's set don't reach this filter.
        mTabs = new HashSet<>(tabs);
    }

    /**
     * Names are added in HashSet iteration order, which is unspecified.
     */
    protected void addTabs(B comp) {
        for (T t : mTabs) {
            comp.add(t.getName());
        }
    }
}
