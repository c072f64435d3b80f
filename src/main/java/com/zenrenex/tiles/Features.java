package com.zenrenex.tiles;

import android.app.Activity;

import com.goterl.lazycode.lazysodium.LazySodiumAndroid;
import com.goterl.lazycode.lazysodium.SodiumAndroid;
import com.zenrenex.auth.PwHasher;
import com.zenrenex.auth.Signer;
import com.zenrenex.tiles.tables.ClientJournalTable;
import com.zenrenex.util.FeatureHelper;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

/**
 * Features that are globally available throughout the app via Features.XYZ.isEnabled()
 * <p/>
 * A feature built on another one is enabled when exactly one of the other feature and its own
 * flag is enabled.
 */
public enum Features {
    /**
     * Base flag. The other constants combine it with their own flag by XOR.
     */
    RELEASE(true),
    /**
     * With RELEASE true, true ^ true gives false, so these three are off in release builds and on
     * otherwise.
     */
    SELF_SIGNED_CERT(RELEASE, true),
    SAVE_STROKES(RELEASE, true),
    LOCAL_DEL(RELEASE, true)
    ;

    private FeatureHelper helper;

    static {
        // Enum constants are built before this block runs, so RELEASE.getHelp() is already set
        // when init() reads it.
        init();
    }

    Features(boolean isEnabled) {
        this.helper = new FeatureHelper(isEnabled);
    }

    Features(Features a) {
        this(a, false);
    }

    Features(Features a, boolean isEnabled) {
        // Enabled when exactly one of the parent feature and this flag is on.
        this(a.isEnabled() ^ isEnabled);
    }

    Features(FeatureHelper h) {
        this.helper = h;
    }

    public void inform(Activity source) {
        helper.inform(source);
    }

    public void inform(Activity source, Runnable r, Runnable throwIt) {
        helper.inform(source, r, throwIt);
    }

    public boolean isEnabled() {
        return helper.isEnabled();
    }

    public FeatureHelper getHelp() {
        return helper;
    }

    /**
     * Sets up the release state, logging and the crypto libraries.
     */
    public static void init() {
        Rtu.setReleased(RELEASE.getHelp());

        Log.init(android.util.Log.INFO, new Log.Logger() {
            @Override
            public void propagate(int level, String tag, StackTraceElement[] stackTrace,
                                  String formatArg, String msg, Object... args) {
                // higher levels are also written to the journal
                if (level >= android.util.Log.WARN) {
                    ClientJournalTable.T.addToJournal(tag, stackTrace, String.format(msg, args), formatArg);
                }
            }
        });

        // One sodium instance is shared by Signer and PwHasher.
        LazySodiumAndroid lazySodium = new LazySodiumAndroid(new SodiumAndroid());
        Signer.init(lazySodium);
        PwHasher.init(lazySodium);
    }
}
