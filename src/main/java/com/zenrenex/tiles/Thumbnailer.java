/*
 * Builds a content-provider upsert for one tile's thumbnail row when constructed: the tile ID, the
 * current time as the modified stamp, and either a JPEG of the scaler's output at quality 85 or a
 * null thumbnail when no scaler is given. Callers can take the pending operations via takeOps() to
 * batch them elsewhere, or let ctxWork() apply them as one batch through the work service's
 * content resolver. Failures in ctxWork() are logged and turned into an error result rather than
 * thrown.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.tiles.tables.ThumbnailsTable;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Thumbnailer<A extends Activity>
        extends CtxTask<A, ThreadsService> {

    private static final String TAG = Thumbnailer.class.getName();

    private static final float
            THUMB_SIZE = 0.25f;
    private static final int
            MAX_PIXEL_WIDTH = 250,
            LISTED_BOUNDARY = 100;

    private final ArrayList<ContentProviderOperation>
            mOps = new ArrayList<ContentProviderOperation>();
    /**
     * Shared with ThumbFragment's column sizing, which ties the stored thumbnail size to the
     * displayed grid.
     */
    public static float visibleShrinkFactor() {
        return 0.33f;
    }
    /**
     * Shrinks both sides by the visible factor, then caps the shorter side at MAX_PIXEL_WIDTH
     * keeping the ratio: 1080x1920 becomes 356.4x633.6, then 250x444; 600x800 becomes 198x264
     * unchanged.
     */
    public Ii<Integer, Integer> storableDims(Ii<Integer, Integer> dims) {
        Ii<Float, Float> shrinkDims =
                new Ii<Float, Float>(
                        dims.fst() * visibleShrinkFactor(),
                        dims.snd() * visibleShrinkFactor()
                );
        float minLength = Math.min(shrinkDims.fst(), shrinkDims.snd()),
                mult = (minLength > MAX_PIXEL_WIDTH ? MAX_PIXEL_WIDTH : minLength) / minLength;
        return new Ii<Integer, Integer>(
                Math.round(shrinkDims.fst() * mult),
                Math.round(shrinkDims.snd() * mult)
        );
    }

    public Thumbnailer(A act, Scaler scaler, String tileId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ThumbnailsTable.T.TILE_ID.s(), tileId);
        contentValues.put(
                ThumbnailsTable.T.MODIFIED.s(),
                System.currentTimeMillis());
        if (scaler != null) {
            visibleShrinkFactor();
            Ii<Integer, Integer> dims = storableDims(scaler.dims());
            // Set the thumbnail
            Bitmap thumb = scaler.scale(dims.fst(), dims.snd());
            // Then store the image in the table
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            byte[] thumbBytes = bos.toByteArray();
            contentValues.put(ThumbnailsTable.T.THUMBNAIL.s(), thumbBytes);
        } else {
            contentValues.putNull(ThumbnailsTable.T.THUMBNAIL.s());
        }

        // The insert goes to the provider's upsert URI for the thumbnails table.
        mOps.add(ContentProviderOperation
                .newInsert(Provider.UPSERT_ROOT.altUri(ThumbnailsTable.T.getUri()))
                .withValues(contentValues)
                .build());
    }

    /**
     * Returns a copy and clears the pending list, so a later save() applies an empty batch.
     */
    public List<ContentProviderOperation> takeOps() {
        try {
            return new ArrayList<ContentProviderOperation>(mOps);
        } finally {
            mOps.clear();
        }
    }

    protected Runner<A> save(WorkService<ThreadsService> workService)
            throws RemoteException, OperationApplicationException {
        Log.i(TAG, "saving thumbnail");
        // All pending operations are applied in one batch; the method then returns no follow-up
        // runner.
        workService.getContentResolver().applyBatch(
                "com.zenrenex.tiles.Provider",
                mOps
        );
        return null;
    }

    @Override
    public Runner<A> ctxWork(WorkService<ThreadsService> workService) {
        // Throwable is caught so any failure, including a provider error, becomes an error result
        // instead of escaping the background task.
        try {
            return save(workService);
        } catch (Throwable t) {
            Log.e(TAG, t);
            return Rtu.workError(TAG, R.string.error_thumbnail);
        }
    }
}
