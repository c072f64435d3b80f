/*
 * String keys for fields of the JSON messages exchanged with the server; values are read through
 * s(), as UserDataDownloader does for USER_ID, CLIENT_KEY and PRIV_KEY. The private constructor
 * limits the set to the constants declared here.
 */
package com.zenrenex.tiles.server_interface;

import com.zenrenex.util.ValueConst;

public final class MainKey extends ValueConst<String> {
    public static final MainKey PIC_ID = new MainKey("pic_id"),
    REDUCTION = new MainKey("reduction"),
    MIME_TYPE = new MainKey("mime_type"),
    BIN_ID = new MainKey("bin_id"),

    ALIAS = new MainKey("alias"),
            CLIENT_KEY = new MainKey("client_key"),
            PRIV_KEY = new MainKey("priv_key"),

    /* installation id */
    INSTALL_ID = new MainKey("install_id"),

    /* download from server */
    DOWNLOAD_SYNC_MARKER = new MainKey("download_sync_marker"),
            FILTER = new MainKey("filter"),
            IGNORE_SYNC = new MainKey("ignore_sync"),

    /* upload to server */
    UPLOADS = new MainKey("uploads"),
            COMMIT_UP = new MainKey("commit_up"),
            IMAGE_FILTER = new MainKey("image_filter"),

    CONFLICT_RESOLUTION_SYNC_MARKER = new MainKey("conflict_resolution_sync_marker"),
            URI = new MainKey("uri");

    public static final MainKey DOWNLOADS = new MainKey("downloads"),
    UPDATED = new MainKey("updated");

    /**
     * The only key whose string contains a hyphen rather than an underscore.
     */
    public static final MainKey CONTENT_TYPE = new MainKey("content-type");
    public static final MainKey NUM_ROWS = new MainKey("num_rows");

    public static final MainKey
            LATEST_USER_GEN_CODE = new MainKey("latest_user_gen_code"),
            LATEST_INSTALL_GEN_CODE = new MainKey("latest_install_gen_code");

    /**
     * Same string as ConflictKey.REASON, but a distinct type, so the two are not interchangeable
     * where a MainKey is expected.
     */
    public static final MainKey REASON = new MainKey("reason");

    public static final MainKey
            STATUS_CODE = new MainKey("status_code"),
            ERR_MSG = new MainKey("error_message"),
            USER_ID = new MainKey("user_id"),

    CLIENT_TYPE = new MainKey("client_type"),
            CLIENT_VERSION_CODE = new MainKey("client_version_code"),

    URL_PREFIX = new MainKey("url_prefix");

    public static final MainKey CONTEXT = new MainKey("context"),
            MESSAGE = new MainKey("msg");


    private MainKey(String key) {
        super(key);
    }
}
