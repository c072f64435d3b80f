/*
 * Manages an editable list of items, each shown as an ActivityView row inside a LinearLayout found
 * by resource id, with an add button and per-row delete listeners. The inner ActivityList holds
 * the rows and owns the layout, and ListEditor wraps it, keeps the requester index and caches the
 * set of control views. An activity must be registered through a constructor or regAct before
 * setupList or populateList, because finding views needs it. After unparcelling, items wait in
 * pending until populateList builds rows. Equality and ordering compare row items in list order.
 */
package com.zenrenex.ui;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zenrenex.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class ListEditor<P extends Interactive<P, A>, A extends Activity & ControlEnabler> implements
    Parcelable, Comparable<ListEditor<P, A>> {
  /**
   * Rows in list order, plus the LinearLayout that shows their views; header and footer heights
   * live in that layout's padding.
   */
  public class ActivityList extends ArrayList<ActivityView<P, A>> {

    private static final long serialVersionUID = 1L;
    public static final int NO_REQUESTER = -1;
    /**
     * Row marked by setRequester; while null, getRequesterIdx reports NO_REQUESTER.
     */
    protected ActivityView<P, A> requester = null;
    private ListEditor<P, A> outer = ListEditor.this;
    protected A mAct;
    protected LinearLayout activities;

    /**
     * Drops the layout's current children from cachedCtrls, invalidates the read-only control set,
     * removes every child and zeroes only the bottom padding, so top padding carries over.
     */
    public ActivityList(A act, int resource) {
      this.mAct = act;
      activities = (LinearLayout)find(resource);
      // Must run before removeViews, while getChildAt still returns the old children.
      for (int j = 0; j < activities.getChildCount(); j++) {
        cachedCtrls.remove(activities.getChildAt(j));
      }
      readOnlyCtrls = null;

      // removes all subviews - this means controls in the
      // header will be lost!!!
      activities.removeViews(0, activities.getChildCount());
      resetHeadersFooters(true);
    }

    public A getAct() {
      return mAct;
    }

    public ListEditor<P, A> getListEditor() {
      return outer;
    }

    public void setRequester(ActivityView<P, A> newRequester) {
      requester = newRequester;
    }

    public ActivityView<P, A> getRequester() {
      return requester;
    }

    /**
     * indexOf gives -1, the same value as NO_REQUESTER, when the requester is no longer in the
     * list.
     */
    public int getRequesterIdx() {
      return requester == null ? NO_REQUESTER : indexOf(requester);
    }

    public int getItemLayout() {
      return ListEditor.this.getItemLayout();
    }

    public void regViews() {
      ListEditor.this.clearViews();
    }

    public int getTermHeight(boolean getBottom) {
      return getBottom ? activities.getPaddingBottom() : activities.getPaddingTop();
    }

    public void resetHeadersFooters(boolean bottom) {
      setTermHeight(bottom, 0);
    }

    /**
     * Negative heights clamp to 0, only the chosen side changes, and left and right padding are
     * forced to 0. Example: top 10, bottom 20, setTermHeight(false, -5) gives padding 0, 0, 0, 20.
     */
    public void setTermHeight(boolean bottom, int newHeight) {
      if (newHeight < 0) {
        newHeight = 0;
      }
      int nTop = activities.getPaddingTop();
      int nBot = activities.getPaddingBottom();
      int oTop = activities.getPaddingTop();
      int oBot = activities.getPaddingBottom();
      if (bottom) {
        nBot = newHeight;
      } else {
        nTop = newHeight;
      }
      Log.v(TAG, "setTermHeight. old." + " top: " + oTop + " bottom: " + oBot + " new top: " + nTop + " bottom: "
          + nBot);
      activities.setPadding(0, nTop, 0, nBot);
    }

    /**
     * Each added view goes into cachedCtrls, and the read-only set is dropped so getControls
     * rebuilds it.
     */
    protected void addView(View v) {
      activities.addView(v);
      cachedCtrls.put(v, true);
      readOnlyCtrls = null;
    }

    protected void addView(int index, View v) {
      activities.addView(v, index);
      cachedCtrls.put(v, true);
      readOnlyCtrls = null;
    }

    /**
     * Only detaches the view from the layout; callers update the list and caches.
     */
    void removeView(View v) {
      activities.removeView(v);
    }

    public List<P> getActivities() {
      List<P> ret = new ArrayList<P>(size());
      for (ActivityView<P, A> v : this)
        ret.add(v.getItem());
      return ret;
    }

    @Override
    public void clear() {
      clear(0, 0);
    }

    /**
     * Every row view is detached before the list is emptied, so no stale views stay in the layout;
     * clear() uses 0 for both heights.
     */
    public void clear(int top, int bottom) {
      for (ActivityView<P, A> v : this) {
        removeView(v.getView());
      }
      setTermHeight(true, bottom);
      setTermHeight(false, top);
      readOnlyCtrls = null;
      super.clear();
    }

    public void clearFocus() {
      for (ActivityView<P, A> av : this)
        av.getItem().clearFocus(av);
    }

    /**
     * Adds each item through addLazy and marks the row at requesterIdx, then calls toView for each
     * item with its row. The count is checked against the editor's current list from getAVs; on a
     * mismatch it logs and fills no views.
     */
    protected void setRequester(List<P> items, int requesterIdx) {
      ActivityView<P, A> avAdded;
      for (int i = 0; i < items.size(); i++) {
        avAdded = addLazy(items.get(i));
        if (i == requesterIdx)
          setRequester(avAdded);
      }
      ActivityList avs = getAVs();
      if (avs.size() != items.size()) {
        Log.e(TAG, "setRequester. num avs: " + avs.size() + " num items: " + items.size());
        return;
      }
      int i = 0;
      for (ActivityView<P, A> av : avs)
        items.get(i++).toView(getAct(), av);
    }

    /**
     * Clearing first means old rows never mix with the new items.
     */
    public void setup(List<P> items, int requesterIdx, int top, int bottom) {
      clear(top, bottom);
      setRequester(items, requesterIdx);
    }

    protected ActivityView<P, A> add() {
      return add(newInst());
    }

    protected ActivityView<P, A> add(int index) {
      return add(index, newInst());
    }

    protected ActivityView<P, A> add(P item) {
      ActivityView<P, A> ret = new ActivityView<P, A>(this, item, size());
      add(ret);
      return ret;
    }

    protected ActivityView<P, A> addLazy(P item) {
      ActivityView<P, A> ret = new ActivityView<P, A>(this, item, size(), false);
      add(ret);
      return ret;
    }

    protected ActivityView<P, A> add(int position, P item) {
      ActivityView<P, A> ret = new ActivityView<P, A>(this, item, position);
      add(position, ret);
      return ret;
    }

    /**
     * Controls leave the cache while the row still exists, then its view is detached, the control
     * set invalidated, and the row removed from the list.
     */
    void remove(ActivityView<P, A> av) {
      View delete = av.getView();
      removeFromCache(av);
      removeView(delete);
      readOnlyCtrls = null;
      super.remove(av);
    }

    /**
     * Union of every row's controls; duplicates collapse in the HashSet.
     */
    public Set<View> getControls() {
      Set<View> ret = new HashSet<View>();
      for (ActivityView<P, A> av : this) {
        ret.addAll(av.getControls());
      }
      return ret;
    }

    View.OnClickListener getDeleteListener(final ActivityView<P, A> av) {
      return ListEditor.this.getDeleteListener(av);
    }
  }

  /**
   * Which end a new item is being created at; toString gives the label.
   */
  public static enum RecoveryState {
    NOT_CREATING("not creating"), CREATING_AT_END("footer"), CREATING_AT_BEG("header");

    private String name;

    /**
     * True means the bottom (footer), matching the bottom flag of setTermHeight; NOT_CREATING logs
     * an error and returns false, the same as header.
     */
    public boolean getTermPos() {
      if (this == RecoveryState.NOT_CREATING) {
        Log.e(TAG, "cannot idetifiy term for " + this + ". returned value should be undefined");
        return false;
      }
      return this == CREATING_AT_END;
    }

    RecoveryState(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  static final String TAG = "ListEditor";
  private A act;
  private View container = null;
  protected final int list;

  // cache
  private List<P> pending = null;
  private final int itemLayout;
  private int addRes, delRes;

  private ImageButton add;
  /**
   * Passed to setup when rows are built; writeToParcel refreshes it from the live list before
   * writing.
   */
  private int requesterIdx = ActivityList.NO_REQUESTER;
  /**
   * Resource ids of per-row controls; starts with delRes.
   */
  private Set<Integer> controls = new HashSet<Integer>();
  protected ActivityList activityViews;
  /**
   * Weak keys let views that leave the layout be collected; getControls replaces the whole map
   * when it rebuilds.
   */
  private Map<View, Boolean> cachedCtrls = new WeakHashMap<View, Boolean>();

  // cache is ok unless items are added or removed
  private Set<View> readOnlyCtrls = null;

  /**
   * Blank item used by add() and add(int).
   */
  public abstract P newInst();

  /**
   * Empty hook for subclasses.
   */
  protected void onAdd(ActivityView<P, A> av) {
  }

  protected void onRemove(ActivityView<P, A> av) {
  }

  protected void onUIRemove(ActivityView<P, A> av) {
  }

  protected void onUpdate(ActivityView<P, A> av, P oldObj) {
  }

  /**
   * Returns aa unchanged unless overridden.
   */
  public ActivityAdapter<P, A> initAdapter(A a, ActivityAdapter<P, A> aa) {
    return aa;
  }

  public ActivityView<P, A> getAV(int i) {
    return activityViews.get(i);
  }

  public View getAdd() {
    return add;
  }

  public Set<Integer> getItemResources() {
    return controls;
  }

  public int getDelRes() {
    return delRes;
  }

  /**
   * Focuses the new view before the onAdd hook runs.
   */
  public ActivityView<P, A> add(int index) {
    // Re-enables the activity before inserting; needs getAVs to be non-null, so setupList or
    // populateList must have run.
    act.setEnabled(true);
    ActivityView<P, A> ret = getAVs().add(index);
    ret.getView().requestFocus();
    onAdd(ret);
    return ret;
  }

  /**
   * Same steps as add(int), but appends at the end.
   */
  public ActivityView<P, A> addNew() {
    act.setEnabled(true);
    ActivityView<P, A> ret = getAVs().add();
    ret.getView().requestFocus();
    onAdd(ret);
    return ret;
  }

  /**
   * Click target of the add button; the clicked view is ignored.
   */
  public void addNow(View v) {
    addNew();
  }

  /**
   * Registers the activity at once, so the add button is wired; the requester starts at
   * NO_REQUESTER.
   */
  public ListEditor(A act, int list, int addRes, int delRes, int itemLayout) {
    this(list, addRes, delRes, itemLayout, ActivityList.NO_REQUESTER);
    regAct(act);
  }

  /**
   * Sets no activity; regAct must follow before any view is looked up.
   */
  public ListEditor(int list, int addRes, int delRes, int itemLayout, int requesterIdx) {
    this.list = list;
    this.itemLayout = itemLayout;
    this.addRes = addRes;
    this.delRes = delRes;
    this.requesterIdx = requesterIdx;
    // The delete control id is always part of the per-row control ids.
    controls.add(delRes);
  }

  /**
   * Looks the add button up in the activity window and replaces its click listener on each call.
   */
  public ListEditor<P, A> regAct(A act) {
    this.act = act;
    add = (ImageButton)find(addRes);
    add.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addNow(v);
      }
    });
    return this;
  }

  /**
   * Searches the container given to regAct when set, otherwise the whole activity window.
   */
  public View find(int resource) {
    return container == null ? act.findViewById(resource) : container.findViewById(resource);
  }

  public ListEditor<P, A> regAct(A act, View container) {
    this.act = act;
    this.container = container;
    add = (ImageButton)find(addRes);
    add.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addNow(v);
      }
    });
    return this;
  }

  public ActivityView<P, A> getRequester() {
    return getAVs() == null ? null : getAVs().getRequester();
  }

  public int getRequesterIdx() {
    return getAVs().getRequesterIdx();
  }

  private int getItemLayout() {
    return itemLayout;
  }

  public A getActivity() {
    return act;
  }

  public void clear() {
    getAVs().clear();
  }

  protected ActivityList genActivityList() {
    return new ActivityList(act, list);
  }

  /**
   * Captures the current items before discarding the old rows, then builds a fresh list on the
   * layout; the captured items are returned so the caller can repopulate.
   */
  public List<P> setupList() {
    List<P> ret = getList();
    if (getAVs() != null)
      getAVs().clear();
    setAVs(genActivityList());
    return ret;
  }

  /**
   * Pending items are dropped because the items now come in as an argument; the list is built on
   * first use.
   */
  public void populateList(List<P> items, int addHeight, int remHeight) {
    if (pending != null)
      pending = null;
    if (getAVs() == null)
      setupList();
    getAVs().setup(items, requesterIdx, addHeight, remHeight);
  }

  /**
   * Keeps the layout's current top and bottom padding as the header and footer heights.
   */
  public void populateList(List<P> items) {
    if (pending != null)
      pending = null;
    if (getAVs() == null)
      setupList();
    getAVs().setup(items, requesterIdx, getTermHeight(false), getTermHeight(true));
  }

  public void clearFocus() {
    if (getAVs() != null)
      getAVs().clearFocus();
  }

  /**
   * Pending items take precedence, so unparcelled data survives until populateList.
   */
  public List<P> getList() {
    if (pending != null)
      return pending;
    return getAVs() == null ? Collections.<P> emptyList() : getAVs().getActivities();
  }

  public ActivityList getAVs() {
    return activityViews;
  }

  /**
   * Logs and returns 0 when no list exists yet.
   */
  public int size() {
    if (getAVs() != null)
      return getAVs().size();
    Log.e(TAG, "null activityView");
    return 0;
  }

  void clearViews() {
    readOnlyCtrls = null;
  }

  void removeFromCache(ActivityView<P, A> av) {
    cachedCtrls.keySet().removeAll(av.getControls());
  }

  /**
   * Returns the cached unmodifiable set while valid. Otherwise it rebuilds from every row's
   * controls plus the add button, replaces cachedCtrls with the new map and wraps that map's key
   * set.
   */
  public Set<View> getControls() {
    if (readOnlyCtrls != null)
      return readOnlyCtrls;
    Map<View, Boolean> ret = new WeakHashMap<View, Boolean>();
    if (getAVs() != null)
      for (View ctrl : getAVs().getControls()) {
        ret.put(ctrl, true);
      }
    ret.put(add, true);
    cachedCtrls = ret;
    return readOnlyCtrls = Collections.unmodifiableSet(ret.keySet());
  }

  /**
   * Needs activityViews to be non-null.
   */
  public void setTermHeight(boolean isBottom, int h) {
    activityViews.setTermHeight(isBottom, h);
  }

  public void resetHeadersFooters(boolean isBottom) {
    activityViews.resetHeadersFooters(isBottom);
  }

  public int getTermHeight(boolean isBottom) {
    return activityViews.getTermHeight(isBottom);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Order is list, addRes, delRes, itemLayout, requesterIdx, items; the parcel constructor reads
   * in the same order, relying on left-to-right argument evaluation.
   */
  @Override
  public void writeToParcel(Parcel out, int flags) {
    Log.v(TAG, "ListEditor.writeToParcel");
    out.writeInt(list);
    out.writeInt(addRes);
    out.writeInt(delRes);
    out.writeInt(itemLayout);
    if (getAVs() != null)
      requesterIdx = getRequesterIdx();
    out.writeInt(requesterIdx);
    out.writeTypedList(getList());
  }

  /**
   * Items are held in pending and no activity is set, so regAct and then populateList must follow.
   */
  public ListEditor(Parcel in, Creator<P> c) {
    this(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    Log.v(TAG, "ListEditor. unparcelled primitives. List is up next");
    pending = new ArrayList<P>();
    in.readTypedList(pending, c);
    Log.v(TAG, "ListEditor parcel constructor. len: " + pending.size() + " list: " + pending.toString());
  }

  public void setAVs(ActivityList activityViews) {
    this.activityViews = activityViews;
  }

  /**
   * Objects that are not ListEditors give false through the caught ClassCastException.
   */
  @Override
  public boolean equals(Object other) {
    boolean ret = false;
    try {
      ret = this.compareTo((ListEditor<P, A>)other) == 0;
    } catch (ClassCastException cce) {
    }
    return ret;
  }

  @Override
  public int compareTo(ListEditor<P, A> otherLE) {
    int comp;
    if (otherLE == null)
      return 1;
    ActivityList myAvs = this.getAVs(), otherAvs = otherLE.getAVs();
    if (myAvs == otherAvs)
      return 0;
    if (myAvs == null)
      return -1;
    if (otherAvs == null)
      return 1;
    if (myAvs.size() != otherAvs.size())
      return Integer.valueOf(myAvs.size()).compareTo(otherAvs.size());
    for (int i = 0; i < myAvs.size(); i++)
      if ((comp = myAvs.get(i).getItem().compareTo(otherAvs.get(i).getItem())) != 0)
        return comp;
    return 0;
  }

  @Override
  public int hashCode() {
    // Sum of item hashes, so order does not matter; 0 without a list.
    int ret = 0;
    ActivityList myAvs = this.getAVs();
    if (myAvs == null)
      return ret;
    for (ActivityView<P, A> av : getAVs()) {
      ret += av.getItem().hashCode();
    }
    return ret;
  }

  /**
   * Enables the activity, then asks the row to remove itself; any Throwable is logged and not
   * rethrown.
   */
  protected void delAV(ActivityView<P, A> del) {
    try {
       getActivity().setEnabled(true);
      del.remove();
    } catch (Throwable t) {
      Log.e(TAG, t);
    }
  }

  /**
   * Each listener is bound to the one row it was made for.
   */
  protected View.OnClickListener getDeleteListener(final ActivityView<P, A> pAV) {
    return new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        delAV(pAV);
      }
    };
  }

  /**
   * No-op unless overridden.
   */
  public void bind(ActivityView<P, A> av, PassAdapter pa) {
  }

}
