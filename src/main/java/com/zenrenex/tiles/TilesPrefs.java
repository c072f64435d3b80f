/*
 * Declares the named preference entries, each an Ii pairing a storage key with a default, on top
 * of the Prefs store that reads and writes them. The download and conflict resolution sync markers
 * and the last synced time start at UNSYNCED, and TileManagementOps.remove() rewinds the download
 * marker when a tile is removed.
 */
package com.zenrenex.tiles;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.zenrenex.util.Ii;
import com.zenrenex.util.Prefs;
import com.zenrenex.util.Rtu;

public class TilesPrefs extends Prefs {
	/**
	 * Boxed zero shared as the default of the counter entries.
	 */
	private static final Long sZERO = 0L;
	
	/**
	 * used to demarcate unsynced values
	 */
	public static final long UNSYNCED = -1L;
	
	public static final Ii<String, String> UNENCRYPTED_LOGIN =
		new Ii<String, String>("unencrypted_login", null);
	
	/**
	 * The next producer transaction. The first one starts at 1
	 */
	public static final Ii<String, Long> NEXT_LOC_TRANS_PRODUCER =
		new Ii<String, Long>("next_loc_trans_sent", 1L);

	public static final Ii<String, Long> CONSUMER_LOC_TRANS =
		new Ii<String, Long>("consumer_loc_trans", 0L);

	/**
	 * Starts at UNSYNCED; TileManagementOps.remove() sets it to one below a removed tile's sync
	 * value, or to this entry's snd() when the tile has no sync_origin row.
	 */
	public static final Ii<String, Long> DOWNLOAD_SYNC_MARKER =
		new Ii<String, Long>("download_sync_marker", UNSYNCED);
	
	public static final Ii<String, Long> CONFLICT_RESOLUTION_SYNC_MARKER =
		new Ii<String, Long>("conflict_resolution_sync_marker", UNSYNCED);

	public static final Ii<String, String> UUID =
		new Ii<String, String>("uuid", null);
	
	/**
	 * The identifier of this installation. Defaults to a new random id
	 */
	public static final Ii<String, String> INSTALL_ID =
		new Ii<String, String>("device_id", Rtu.strippedUuidV4());

	public static final Ii<String, String> PUBLIC_KEY =
		new Ii<String, String>("public_key", null);
	
	public static final Ii<String, String> ENCRYPTED_PRIVATE_KEY =
		new Ii<String, String>("encrypted_private_key", null);

	public static final Ii<String, Boolean> RESET_RETRIES =
		new Ii<String, Boolean>("reset_retries", Boolean.TRUE);

	public static final Ii<String, Boolean> LOGGED_IN =
		new Ii<String, Boolean>("logged_in", Boolean.FALSE);
	
	public static final Ii<String, String> UNREGISTERED_UUID =
			new Ii<String, String>("unregistered_uuid", null);

	public static final Ii<String, String> UNREGISTERED_PUB_KEY =
			new Ii<String, String>("unregistered_pub_key", null);

	public static final Ii<String, String> UNREGISTERED_PRIV_KEY =
			new Ii<String, String>("unregistered_priv_key", null);

	public static final Ii<String, Long> LAST_ANNOUNCEMENT_CHECK_MS =
			new Ii<String, Long>(
					"last_announcement_check_ms",
					SystemClock.elapsedRealtime() - AlarmManager.INTERVAL_DAY);
	public static final Ii<String, Boolean> ANNOUNCEMENTS_POLLED =
			new Ii<String, Boolean>(
					"announcements_polled",
					Boolean.valueOf(false));
	public static final Ii<String, Long> USER_ANNOUNCEMENT_NEXT_GEN_CODE =
			new Ii<String, Long>(
					"user_announcement_next_gen_code",
					sZERO);
	
	public static final Ii<String, Long> SYNC_CNT =
			new Ii<String, Long>("sync_cnt", sZERO);
	
	public static final Ii<String, Long> LAST_SYNCED =
			new Ii<String, Long>("last_synced", UNSYNCED);
	
	public static final Ii<String, Boolean> FG_SYNC =
			new Ii<String, Boolean>("fg_sync", Boolean.valueOf(false));
	
	public static final Ii<String, String> AUTH_VIS_STATE =
        	new Ii<String, String>(
        			"authenticator_visibility_state",
        			AuthVisState.INIT_CREATE.toString());



	public TilesPrefs(Context ctx) {
		super(ctx);
	}
}
