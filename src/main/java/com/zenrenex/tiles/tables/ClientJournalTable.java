package com.zenrenex.tiles.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zenrenex.providers.ModifiableTable;
import com.zenrenex.util.Log;

import java.util.Calendar;

public class ClientJournalTable extends ModifiableTable {

  /**
   * Set on the calling thread for the whole of addToJournal. Any nested call on that thread during
   * that time returns without writing anything.
   */
  private final ThreadLocal<Boolean> mReentered = new ThreadLocal<Boolean>();

  public final Col<Long> _ID = new LongCol(BaseColumns._ID);
  public final Col<String> TIMESTAMP = new StringCol("timestamp");
  public final Col<String> TAG = new StringCol("tag");
  public final Col<String> STACK = new StringCol("stack");
  public final Col<String> MSG = new StringCol("msg");
  public final Col<String> SERIALISED = new StringCol("serialised");

  public static final ClientJournalTable T = new ClientJournalTable();

  protected ClientJournalTable() {
    super();

    name = "client_journal";
    create = "CREATE TABLE " + name + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
      + TIMESTAMP + " TEXT NOT NULL, "
      + TAG + " TEXT NOT NULL, "
      + STACK + " TEXT NOT NULL, "
      + MSG + " TEXT NOT NULL, "
      + SERIALISED + " TEXT );"
    ;
  }

  public void addToJournal(String callingMethod,
    StackTraceElement[] stackContext, String msg, String serialisedObject) {
    // Guard against re-entry, e.g. when writing the journal itself logs an error.
    if (Boolean.TRUE.equals(mReentered.get())) {
      return;
    }
    try {
      mReentered.set(Boolean.TRUE);

      SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
      db.beginTransaction();
      try {
        ContentValues values = new ContentValues();
        // Local time as year-month-day hour:minute:second.millis with zone offset, zero padded,
        // e.g. "YYYY-MM-DD HH:MM:SS.mmm +hhmm".
        values.put(TIMESTAMP.s(), String.format("%1$tY-%<tm-%<td %<tH:%<tM:%<tS.%<tL %<tz",
          Calendar.getInstance()));
        values.put(TAG.s(), callingMethod);
        // Fall back to the current thread's stack when none is given.
        stackContext = (stackContext == null) ? Thread.currentThread().getStackTrace() : stackContext;
        values.put(STACK.s(), Log.stringifyStack(stackContext));
        // A null msg or callingMethod breaks a NOT NULL column. SQLiteDatabase.insert returns -1
        // instead of throwing, so the entry is lost without notice.
        values.put(MSG.s(), msg);
        values.put(SERIALISED.s(), serialisedObject);
        db.insert(getName(), null, values);
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      // Cleared in finally so a database exception does not disable the journal for good.
      mReentered.remove();
    }
  }
}
