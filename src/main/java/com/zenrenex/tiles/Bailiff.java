/*
 * Builds batches of ContentProviderOperation that mark a tile's data as written by this install.
 * Every batch starts with an upsert into the image-sync table naming the tile. A full checkout
 * then sets the writer column to the install id on the picture row and on each writer table's rows
 * for the tile, and sets the tile id column on each other table's selected rows. The
 * three-argument checkOut skips those writer changes when this install is already the writer.
 */
package com.zenrenex.tiles;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.zenrenex.tiles.server_interface.TileSelectorCheckOutable;
import com.zenrenex.tiles.server_interface.TileTab;
import com.zenrenex.tiles.tables.ImageSyncTable;
import com.zenrenex.tiles.tables.PicsTable;
import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Rtu;

import java.util.ArrayList;
import java.util.List;

public class Bailiff {

    private final String mInstallId;

    private final List<TileSelectorCheckOutable> mWriterTabs;
    private final List<? extends TileTab> mOthersToSend;

    public Bailiff(String installId,
                   List<TileSelectorCheckOutable> writerTabs,
                   List<? extends TileTab> othersToSend) {
        mInstallId = installId;
        mWriterTabs = writerTabs;
        mOthersToSend = othersToSend;
    }

    public ArrayList<ContentProviderOperation> checkOut(String picId, String tileId) {
        ArrayList<ContentProviderOperation> ops = indicateChanges(tileId);


        // One ContentValues is reused; it is cleared before each table so only that table's column
        // is set.
        ContentValues cv = new ContentValues();
        cv.put(PicsTable.T.writer().s(), mInstallId);
        ops.add(ContentProviderOperation.newUpdate(PicsTable.T.getFlaggedUri())
                .withValues(cv)
                .withSelection(PicsTable.T.PIC_ID + "=?", new String[]{picId})
                .build());

        // Each writer table supplies its own writer column, flagged URI and selection for the
        // tile.
        for (TileSelectorCheckOutable t : mWriterTabs) {
            cv.clear();
            cv.put(t.writer().s(), mInstallId);
            Ii<String, String[]> selection = t.tileSelector(tileId);
            ops.add(ContentProviderOperation.newUpdate(t.getFlaggedUri())
                    .withValues(cv)
                    .withSelection(selection.fst(), selection.snd())
                    .build());

        }


        // For the other tables the tile id column is set to the same tileId the rows are selected
        // by, through the flagged root URI for each table's name.
        for (TileTab t : mOthersToSend) {
            cv.clear();
            cv.put(t.tileId().s(), tileId);
            Ii<String, String[]> selection = t.tileSelector(tileId);
            ops.add(ContentProviderOperation.newUpdate(Provider.FLAGGED_ROOT.altUri(t.getName()))
                    .withValues(cv)
                    .withSelection(selection.fst(), selection.snd())
                    .build());
        }

        return ops;
    }


    public ArrayList<ContentProviderOperation> indicateChanges(String tileId) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentValues cv = new ContentValues();

        cv.put(ImageSyncTable.T.TILE_ID.s(), tileId);
        ops.add(ContentProviderOperation.newInsert(Provider.UPSERT_ROOT.altUri(ImageSyncTable.T.getUri()))
                .withValues(cv)
                .build());
        return ops;
    }

    /**
     * When oldWriterId differs from the install id, as judged by Rtu.safeEq, a full checkout is
     * built; otherwise only the image-sync upsert is returned.
     */
    public ArrayList<ContentProviderOperation> checkOut(String picId, String tileId, String oldWriterId) {
        if (!Rtu.safeEq(mInstallId, oldWriterId)) {
            return checkOut(picId, tileId);
        } else {
            return indicateChanges(tileId);
        }
    }
}
