/*
 * Tracks pending publications through one sync-then-upload cycle. It stores its state and two sets
 * of serialised Shared records in SyncCompletionStates preferences. Each instance carries a single
 * Event, and mod reads the stored state, applies that event's transition, and may request a
 * background sync. When an upload finishes during a started sync, mod copies the pending set into
 * the published set and hands it to the Publishing callback. clearShared later removes the
 * published records from pending, empties the published set and cancels the notification.
 */
package com.zenrenex.tiles.sync;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrenex.serialise.ParseException;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.tiles.ThumbFragment;
import com.zenrenex.util.AbstractDrivenStateMachine;
import com.zenrenex.util.Log;
import com.zenrenex.util.Prefs;
import com.zenrenex.util.State;
import com.zenrenex.util.StateFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SyncCompletionStateMachine<C extends Context>
        extends AbstractDrivenStateMachine<String, State> {
    /**
     * Callback handed the set just copied from the pending key into the published key; only the
     * END_UPLOAD branch of mod invokes it.
     */
    public interface Publishing<C> {
        void onPublished(C ctx, Set<Shared> pubs);
    }

    private static final String TAG = SyncCompletionStateMachine.class.getName();
    private static final String SHARED_PUBS_KEY = TAG + ".shareds";
    public static final String PENDING_PUBS_KEY = TAG + ".pendings";

    /**
     * Parses each stored string into a Shared keyed by its pubId. A missing key yields an empty
     * map, entries that fail to parse are logged and dropped, and if two entries share a pubId the
     * one iterated later wins.
     */
    private static Map<String, Shared> pubs(Prefs prefs, String key) {
        Set<String> strs = new HashSet<>(prefs.getStringSet(key, Collections.<String>emptySet()));
        Map<String, Shared> rv = new HashMap<>();
        for (String s : strs) {
            try {
                Shared shd = Shared.newInstance(s);
                rv.put(shd.pubId(), shd);
            } catch (ParseException e) {
                Log.e(TAG, e);
            }
        }

        return rv;
    }

    /**
     * Replaces the whole set under key with each record's toString form, the form pubs parses back
     * with Shared.newInstance. An empty input stores an empty set.
     */
    private static void setPubs(Prefs prefs, String key, Set<Shared> pubs) {
        Set<String> rv = new HashSet<>();
        for (Shared shd : pubs) {
            rv.add(shd.toString());
        }
        prefs.setStringSet(key, rv);
    }

    /**
     * The one input an instance applies; whether it changes anything depends on the stored state
     * when mod runs.
     */
    public enum Event {
        START_SYNC,
        END_SYNC,
        END_UPLOAD,
        WAIT_FOR_SYNC
    }

    public static final class NotSynced extends State { }
    public static final class Holding extends State { }
    public static final class StartedSync extends State { }

    /**
     * Same id for posting the published notification in SyncPhaseCompletionReceiver and for
     * cancelling it in clearShared, so a new post replaces the old one.
     */
    public static final int PUBLISHED_NOTIFY_ID = 0;

    static public final Holding HOLDING = new Holding();
    static public final NotSynced NOT_SYNCED = new NotSynced();
    static public final StartedSync STARTED_SYNC = new StartedSync();
    /**
     * The factory resolves the stored state strings back into these three instances.
     */
    static private final State[] ALL_STATES = { HOLDING, NOT_SYNCED, STARTED_SYNC };
    static private final StateFactory<State> FACTORY = new StateFactory<>(ALL_STATES);

    /**
     * Holds the persisted state string plus the pending and published sets. Every instance opens
     * it under the same fixed name, so separate instances share it.
     */
    private Prefs mSmState;
    private C mCtx;
    private Event mEvent;

    /**
     * A no-op default lets mod call the callback unconditionally when no runner was given.
     */
    private Publishing<C> mWhenDone =
            new Publishing<C>() {
                @Override public void onPublished(C ctx, Set<Shared> pubs) { }  // no-op
            };

    public SyncCompletionStateMachine(C ctx, Event event) {
        // HOLDING is the initial state passed to the superclass along with the factory for stored
        // names.
        super(HOLDING, FACTORY);
        mCtx = ctx;
        mSmState = new SyncCompletionStates(ctx);
        mEvent = event;
    }

    /**
     * Records an update to a pending publication. It drops the entry for pendingPubId, adds
     * updatedShared under its own pubId if that id is non-null, writes the set back and asks
     * thumbnails to refresh. Example: pending {a, b}, pendingPubId a and updatedShared with pubId
     * c gives {b, c}; if updatedShared has a null pubId, the result is {b}.
     */
    public SyncCompletionStateMachine(C ctx, Event event,
                                      String pendingPubId, Shared updatedShared) {
        super(HOLDING, FACTORY);
        mCtx = ctx;
        mSmState = new SyncCompletionStates(ctx);
        mEvent = event;
        Map<String, Shared> pends = pubs(mSmState, PENDING_PUBS_KEY);
        if (pends.containsKey(pendingPubId)) {
            pends.remove(pendingPubId);
        }

        if (updatedShared.pubId() != null) {
            pends.put(updatedShared.pubId(), updatedShared);
        }

        setPubs(mSmState, PENDING_PUBS_KEY, new HashSet<>(pends.values()));
        reloadThumbs(mCtx);
    }

    public SyncCompletionStateMachine(
            C ctx, Event event, Publishing<C> whenUploaded) throws IllegalStateException {
        this(ctx, event);
        // The check runs after this(ctx, event), so a rejected event throws only after the fields
        // are already set.
        if (event != Event.END_SYNC && event != Event.END_UPLOAD) {
            throw new IllegalStateException("Can only specify runner for END_SYNC event");
        }
        mWhenDone = whenUploaded;
    }

    /**
     * The accept overloads spell out the allowed transitions through their parameter types, and
     * each passes straight to change.
     */
    private void accept(Holding from, NotSynced to) {
        change(from, to);
    }

    private void accept(NotSynced from, StartedSync to) {
        change(from, to);
    }

    private void accept(NotSynced from, NotSynced to) {
        change(from, to);
    }

    private void accept(StartedSync from, NotSynced to) {
        change(from, to);
    }

    private void accept(StartedSync from, Holding to) {
        change(from, to);
    }

    /**
     * The state lives in preferences rather than in this object, so a fresh instance continues
     * from whatever an earlier one stored.
     */
    @Override
    protected void setStateStr(String state) {
        mSmState.setString(SyncCompletionStates.STATE, state);
    }

    @Override
    protected String getStateStr() {
        return mSmState.getString(SyncCompletionStates.STATE);
    }
    
    private void requestSync() {
        SyncStateMachine.backgroundSync(mCtx, true);
    }

    /**
     * Transition table on stored state and this instance's event; any pair not listed does
     * nothing. Examples: HOLDING + WAIT_FOR_SYNC requests a sync and moves to NOT_SYNCED;
     * NOT_SYNCED + START_SYNC moves to STARTED_SYNC; STARTED_SYNC + END_UPLOAD publishes and
     * returns to HOLDING.
     */
    @Override
    public void mod(Runnable action) throws SerialiseException {
        State curState = getState();
        if (curState.equals(HOLDING)) {
            switch (mEvent) {
                case WAIT_FOR_SYNC:
                    requestSync();
                    accept(HOLDING, NOT_SYNCED);
                    break;
            }
        } else if (curState.equals(NOT_SYNCED)) {
            switch (mEvent) {
                case START_SYNC:
                    accept(NOT_SYNCED, STARTED_SYNC);
                    break;
                // An END_SYNC arriving before START_SYNC requests another sync and stays in
                // NOT_SYNCED.
                case END_SYNC:
                    requestSync();
                    accept(NOT_SYNCED, NOT_SYNCED);
                    break;
                case WAIT_FOR_SYNC:
                    accept(NOT_SYNCED, NOT_SYNCED);
                    break;
            }
        } else if (curState.equals(STARTED_SYNC)) {
            switch (mEvent) {
                case END_UPLOAD:
                    // clearShared runs first. It drops the previous cycle's published records from
                    // pending and empties the published key, so what gets copied next is pending
                    // minus the earlier batch. The records copied here stay in pending until the
                    // following clearShared.
                    clearShared(mCtx);
                    Set<Shared> published = new HashSet<>(pubs(mSmState, PENDING_PUBS_KEY).values());
                    setPubs(mSmState, SHARED_PUBS_KEY, published);
                    mWhenDone.onPublished(mCtx, published);
                    accept(STARTED_SYNC, HOLDING);
                    break;
                // A new wait during a running sync drops back to NOT_SYNCED, where a later
                // END_UPLOAD does nothing.
                case WAIT_FOR_SYNC:
                    accept(STARTED_SYNC, NOT_SYNCED);
                    break;
            }
        }
    }

    /**
     * Sends ThumbFragment's status-check intent over the local broadcast manager so in-process
     * listeners refresh.
     */
    private static void reloadThumbs(Context ctx) {
        Intent intnt = new Intent(ThumbFragment.STATUS_CHECK_INTENT);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intnt);
    }

    /**
     * Rewrites key with its stored records minus shareds; which records match depends on Shared's
     * equality.
     */
    private static void removeFromPersistent(Prefs prefs, String key, Set<Shared> shareds) {
        Set<Shared> all = new HashSet<>(pubs(prefs, key).values());
        Set<Shared> remaining = new HashSet<>(all);
        remaining.removeAll(shareds);
        setPubs(prefs, key, remaining);
    }

    /**
     * Static and opens its own preferences, so it can run without a machine instance. It cancels
     * the published notification, removes every published record from pending, empties the
     * published key and triggers a thumbnail refresh.
     */
    public static void clearShared(Context ctx) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(SyncCompletionStateMachine.PUBLISHED_NOTIFY_ID);

        SyncCompletionStates prefs = new SyncCompletionStates(ctx);
        Set<Shared> shareds = new HashSet<>(pubs(prefs, SHARED_PUBS_KEY).values());
        removeFromPersistent(prefs, PENDING_PUBS_KEY, shareds);
        setPubs(prefs, SHARED_PUBS_KEY, Collections.<Shared>emptySet());
        reloadThumbs(ctx);
    }
}
