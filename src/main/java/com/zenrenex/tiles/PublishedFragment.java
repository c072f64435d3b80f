/*
 * Lists the tiles that have a publication id and lets the user view or retract each one, with an
 * "upload pending" status on some rows. selection() stores the install id that remove() and
 * statusCheck() later rely on, and it returns a where clause that matches nothing when there is no
 * install. view() builds a picture URL from the tile uuid and pub id and hands it to whatever
 * activity can view it. setupStatus() keeps a lazily rebuilt set of ids taken from the
 * sync-completion preferences. statusCheck() marks that set stale and reloads the list, so each
 * row's status is read again.
 */
package com.zenrenex.tiles;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrenex.serialise.ParseException;
import com.zenrenex.tiles.sync.Shared;
import com.zenrenex.tiles.sync.SyncCompletionStateMachine;
import com.zenrenex.tiles.sync.SyncCompletionStates;
import com.zenrenex.tiles.tables.TilesThumbsJoin;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Prefs;
import com.zenrenex.util.Rtu;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jdeferred.Promise;

public class PublishedFragment extends ThumbFragment {

    private static final String PIC_PREFIX = "https://imprints.example/?pic=";
    private static final String TAG = PublishedFragment.class.getName();
    /**
     * Set by selection() on each query and read by remove() and statusCheck(); null means there is
     * no install.
     */
    private String mInstallId = null;
    /**
     * Starts true so the first setupStatus() call fills mPendings from preferences; statusCheck()
     * sets it true again.
     */
    private boolean mPendingsAreStale = true;
    /**
     * Tile ids extracted from the stored pending-publication paths; it is cleared and refilled
     * only when marked stale.
     */
    private Set<String> mPendings = new HashSet<>();


    public static PublishedFragment newInstance() {
        PublishedFragment fragment = new PublishedFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnRetractListener {
        Promise<Boolean, Void, Void> onRetract(String installId, String picId, String tileId, String pubId, String title);
    }

    public PublishedFragment() {
        // Required empty public constructor
    }

    @Override
    public void view(String uuid, String pubId) {
        try {
            // The path is encoded with Rtu.encodeHtml4HashId before it is appended to the prefix,
            // and that encoding can throw the UnsupportedEncodingException caught below.
            final String path = "pic/by_tile/" + uuid + "/" + pubId + "/";
            final String url = PIC_PREFIX + Rtu.encodeHtml4HashId(path);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Calling startActivity with no matching activity throws ActivityNotFoundException, so
            // a null resolve result shows an error dialog instead.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
            else {
                final String msg = getActivity().getString(R.string.unable_to_open);
                Log.e(TAG, msg);
                Rtu.errorDialog(getActivity(), R.string.unable_to_open);
            }
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, e);
        }
    }

    @Override
    public Ii<String, String[]> selection(String installId) {
        // Stored before the clause is built, so remove() and statusCheck() see the same install id
        // that this query used.
        mInstallId = installId;
        final String sel;
        final String[] args = new String[0];
        if (installId == null) {
            // leads to no results
            sel = "0";
        }
        else {
            // Keeps only the joined rows whose publication id is set, which are the published
            // tiles.
            sel = TilesThumbsJoin.T.PUB_ID + " IS NOT NULL";
        }
        return new Ii<>(sel, args);
    }

    @Override
    public Promise<Boolean, Void, Void> remove(String picId, String tileId, String pubId, String title) {
        // The null case is only logged, and the listener below is still called with a null install
        // id.
        if (mInstallId == null) {
            Log.e(TAG, "install id is null, but that should have ensured that the user wasn't able to click retract");
        }
        // The hosting activity must implement OnRetractListener, or this cast throws
        // ClassCastException; its promise is returned unchanged.
        return ((OnRetractListener) mAct).onRetract(mInstallId, picId, tileId, null, title);
    }

    @Override
    protected void setupStatus(View view, String pubId) {
        // The preference set is parsed only once per stale period rather than once for every row
        // bound.
        if (mPendingsAreStale) {
            final Prefs prefs = new SyncCompletionStates(getContext());
            final Set<String> readPendings = new HashSet<>(
                    prefs.getStringSet(SyncCompletionStateMachine.PENDING_PUBS_KEY, Collections.<String>emptySet()));
            mPendings.clear();
            for (String path: readPendings) {
                try {
                    // Each stored path is reduced to a tile id; a path that fails to parse is
                    // logged and skipped, so one bad entry does not hide the others.
                    @SuppressWarnings("ConstantConditions") final String tileId = Shared.extractTileId(path);
                    mPendings.add(tileId);
                }
                catch (ParseException e) {
                    Log.e(TAG, e);
                }
            }
            mPendingsAreStale = false;
        }
        final TextView status = (TextView) view.findViewById(R.id.status);
        // A match shows the pending label; otherwise the text is cleared and the view is set to
        // GONE so it takes no space in the row.
        if (mPendings.contains(pubId)) {
            status.setText(R.string.upload_pending);
            status.setVisibility(View.VISIBLE);
        }
        else {
            status.setText("");
            status.setVisibility(View.GONE);
        }
    }

    @Override
    protected void statusCheck() {
        mPendingsAreStale = true;
        // Without an install id the selection matches nothing, so a reload would only return an
        // empty list.
        if (mInstallId != null) {
            reload();
        }
    }

    /**
     * These four ids connect the generic ThumbFragment row handling to the views in the
     * publish_item layout.
     */
    @Override
    public int itemLayoutId() {
        return R.layout.publish_item;
    }

    @Override
    public int titleViewId() {
        return R.id.pub_title;
    }

    @Override
    public int removeButtonId() {
        return R.id.pub_retract;
    }

    @Override
    public int thumbViewId() {
        return R.id.pub_thumb;
    }
}
