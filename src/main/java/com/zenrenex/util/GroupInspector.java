/*
 * Declares a count plus setting and removing one change listener.
 */
package com.zenrenex.util;

public interface GroupInspector<T>
{
    public int getCount();
    public void setChangeListener(ChangeListener<T> p1);
    public void removeChangeListener();
}
