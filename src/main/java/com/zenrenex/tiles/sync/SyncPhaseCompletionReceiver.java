/*
 * Turns sync phase broadcasts into SyncCompletionStateMachine events. The phase extra selects
 * END_SYNC or END_UPLOAD, and a machine built with that event and a callback then runs mod. When
 * publication completes, the callback builds an HTML list of the published titles and posts it as
 * a notification under PUBLISHED_NOTIFY_ID. It appends a warning when the intent carries no alias.
 */
package com.zenrenex.tiles.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.tiles.MainActivity;
import com.zenrenex.tiles.R;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

import java.util.Set;

public class SyncPhaseCompletionReceiver extends BroadcastReceiver {
    private static final String TAG = SyncPhaseCompletionReceiver.class.getName();
    public static final String USER_ALIAS_KEY =
            SyncPhaseCompletionReceiver.class.getName() + ".alias";
    public static final String PHASE_KEY =
            SyncPhaseCompletionReceiver.class.getName() + ".phase_type";

    /**
     * The numeric codes carried in the PHASE_KEY extra.
     */
    public enum Phase {
        COMPLETED(0),
        UPLOADED(1);

        private final int mType;

        Phase(int type) {
            mType = type;
        }

        public int type() {
            return mType;
        }

        /**
         * Linear scan over values. An unknown code throws IllegalArgumentException, which
         * onReceive does not catch.
         */
        public static Phase inst(int type) {
            for (Phase phs : values()) {
                if (phs.type() == type) {
                    return phs;
                }
            }

            throw new IllegalArgumentException("unrecognised phase type: " + type);
        }
    }

    @Override
    public void onReceive(final Context ctx, final Intent intnt) {
        // A missing phase extra defaults to COMPLETED, which maps to END_SYNC.
        Phase ph = Phase.inst(intnt.getIntExtra(PHASE_KEY, Phase.COMPLETED.type()));
        // These are the only two events the callback-taking constructor accepts, so it never
        // throws here.
        SyncCompletionStateMachine.Event evt =
                (ph == Phase.COMPLETED) ? SyncCompletionStateMachine.Event.END_SYNC :
                        SyncCompletionStateMachine.Event.END_UPLOAD;
        try {
            SyncCompletionStateMachine<Context> ssm =
                    new SyncCompletionStateMachine<>(
                            ctx,
                            evt,
                            new SyncCompletionStateMachine.Publishing<Context>() {
                                @Override
                                public void onPublished(Context ctx, Set<Shared> pubs) {
                                    // An empty set posts nothing.
                                    if (pubs.size() > 0) {
                                        Log.i(TAG, "published: " + pubs);
                                        // Plural title for two or more records, singular for one.
                                        int title_id =
                                                pubs.size() > 1 ? R.string.pics_published :
                                                        R.string.pic_published;
                                        StringBuilder bldr = new StringBuilder();
                                        // Each title is HTML-escaped and followed by ". " and a
                                        // break; titles A and B give "A. <br/>B. <br/>".
                                        for (Shared s : pubs) {
                                            bldr.append(Html.escapeHtml(s.title())).append(". ");
                                            bldr.append("<br/>");
                                        }

                                        // A missing key is only logged. The null test below then
                                        // adds the warning, which also happens when the key is
                                        // present with a null value.
                                        if (!intnt.hasExtra(USER_ALIAS_KEY)) {
                                            Log.e(TAG,
                                                    "Missing alias key when generating published notification");
                                        }

                                        if (intnt.getStringExtra(USER_ALIAS_KEY) == null) {
                                            bldr.append("<br></br>");
                                            bldr.append(ctx.getString(R.string.unset_alias_warning));
                                        }

                                        // Extra flag handed to MainActivity through the
                                        // notification.
                                        Bundle args = new Bundle();
                                        args.putBoolean(MainActivity.ON_PUBLISH, true);
                                        NotificationCompat.Builder nbldr =
                                                Rtu.notificationBuilder(ctx,
                                                        SyncCompletionStateMachine.PUBLISHED_NOTIFY_ID,
                                                        title_id, ctx.getString(R.string.publication_complete),
                                                        Html.fromHtml(bldr.toString()),
                                                        R.drawable.notification,
                                                        MainActivity.notifyees(), args, -1);
                                        // Posting under the shared id replaces any earlier
                                        // published notification; clearShared cancels it.
                                        Notification n = nbldr.build();
                                        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                                                .notify(SyncCompletionStateMachine.PUBLISHED_NOTIFY_ID,
                                                        n);
                                    }
                                }
                            });
            // Runs the transition for the stored state; an event that doesn't apply to that state
            // does nothing.
            ssm.mod(null);
        } catch (SerialiseException e) {
            Log.e(TAG, e);
        }
    }
}
