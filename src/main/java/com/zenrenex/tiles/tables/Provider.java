/*
 * Content provider for the tiles SQLite database that adds soft deletion and write stamping on top
 * of DbProvider. A delete through a normal URI does not remove a syncable row; it ORs DELETE_FLAG
 * into the row's flags column, and queries through normal URIs hide such rows. URIs under the
 * flagged root skip that filter and delete rows outright. Each delete and update of a syncable
 * table is stamped with a loc_trans from a counter kept in TilesPrefs and with the download sync
 * marker; applyBatch and bulkInsert reserve one counter value per operation up front and hand them
 * out in order through a thread-local. Inserts, updates and deletes are checked to come from one
 * thread.
 */
package com.zenrenex.tiles.tables;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zenrenex.providers.AddColRun;
import com.zenrenex.providers.AltProviderRoot;
import com.zenrenex.providers.BaseTable;
import com.zenrenex.providers.CreateRun;
import com.zenrenex.providers.DatabaseHelper;
import com.zenrenex.providers.DbProvider;
import com.zenrenex.providers.IndexRun;
import com.zenrenex.providers.ModifiableTable;
import com.zenrenex.providers.TableJoin;
import com.zenrenex.tiles.Features;
import com.zenrenex.tiles.TilesPrefs;
import com.zenrenex.tiles.sync.SyncFlags;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Mapper;
import com.zenrenex.util.Option;
import com.zenrenex.util.Prefs;
import com.zenrenex.util.Rtu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Provider extends DbProvider
{
	private static final String TAG = Provider.class.getName();

	public static final String FLAGS_COL_NAME = "flags";

	/**
	 * Name of the first thread that wrote through this provider; verifyThd compares later writers
	 * against it, across all instances since the field is static.
	 */
	private static String threadName;

	public static final String AUTHORITY = "com.zenrenex.tiles.Provider";
	public static final Uri ROOT = genRoot(AUTHORITY);
	/**
	 * Per-thread pair of (next loc_trans to hand out, sync marker). It is set only while
	 * applyBatch or bulkInsert runs on this thread; null means each delete or update reserves its
	 * own loc_trans.
	 */
	static final ThreadLocal<Ii<Long, Long>> batchTransSync =
			new ThreadLocal<Ii<Long, Long>>();
	/**
	 * Consumer loc_trans last read by incTrans on this thread; verifyLocTrans requires each
	 * produced value to be above it.
	 */
	private static final ThreadLocal<Long> consumerLocTrans = new ThreadLocal<Long>();
	/**
	 * Top of the producer range last reserved by incTrans on this thread; a loc_trans above it
	 * fails verifyLocTrans.
	 */
	private static final ThreadLocal<Long> largestProdLocTrans = new ThreadLocal<Long>();

	/**
	 * Created lazily by getNextSync or incTrans and then shared by both under the class lock.
	 */
	private static Prefs sharedPrefs = null;

	static ThreadLocal<String> INSTALL_ID = new ThreadLocal<String>();

	public static final Mapper<String> FLAG_MAPPER = new Mapper<String>()
	{
		@Override
		public String map ( String el )
		{
			// Each flag column gets a mask placeholder and a comparison placeholder, so callers
			// must supply two arguments per mapped column, in that order.
			return new StringBuffer().append( "CAST((" ).append( el ).append( " & ?) AS INTEGER) != ?" ).toString();
		}
	};

	/**
	 * URIs under this root reach the same tables without the not-deleted filter: query returns
	 * deleted rows, and delete removes rows outright.
	 */
	public static final AltProviderRoot FLAGGED_ROOT = new AltProviderRoot( AUTHORITY, "flagged" );
	public static final AltProviderRoot UPSERT_ROOT = new AltProviderRoot( AUTHORITY, "upsert" );

	public static final String DATABASE_NAME = "tiles.db";

	/**
	 * Schema step for version 1: an index on strokes over tile id, order and scale.
	 */
	private DbProvider.Version first = new DbProvider.Version( 1 ).add(
				new IndexRun<>( StrokesTable.T,
						"stroke_idx",
						Arrays.asList( new BaseTable.Col[] { StrokesTable.T.TILE_ID,
								StrokesTable.T.ORD,
								StrokesTable.T.SCALE } ) ) );

	/**
	 * Version 2 adds a non-null modified column to thumbnails; existing rows get 0.
	 */
	private DbProvider.Version modifiedInThumbnails = new DbProvider.Version( 2 ).add( new AddColRun<>( ThumbnailsTable.T,
			ThumbnailsTable.T.MODIFIED.s(),
			"INTEGER NOT NULL",
			Integer.valueOf( 0 ) ) );

	/**
	 * Version 3 creates the client journal table, and its number is the version onCreate passes as
	 * current.
	 */
	private DbProvider.Version clientJournal =
			new DbProvider.Version( 3 ).add( new CreateRun( ClientJournalTable.T,
					"client_journal (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp TEXT NOT NULL, tag TEXT NOT NULL, stack TEXT NOT NULL, msg TEXT NOT NULL, serialised TEXT )" ) );

	@Override
	public boolean onCreate ()
	{
		mUpsertRoot = UPSERT_ROOT;

		// Registers every table and the two joins under this authority, with the latest step's
		// version as the database version.
		return create( AUTHORITY, DATABASE_NAME, "vnd.android.cursor.dir/vnd.com.zenrenex.tiles.",
				clientJournal.getVer(),
				new ModifiableTable[] { ImageSyncTable.T,
				LocksTable.T,
				ToClientTable.T,
				ToServerTable.T,
				UsersTable.T,
				InstallsTable.T,
				PicsTable.T,
				TilesTable.T,
				StrokesTable.T,
				StrokeColsTable.T,
				StrokeObsTable.T,
				PicColsTable.T,
				ThumbnailsTable.T,
				PubsTable.T,
				AuthActStateTable.T,
				ClientJournalTable.T,
				SyncOriginTable.T,
				UsersFullySyncableTable.T },
				new TableJoin[] { PicsTilesJoin.T, TilesThumbsJoin.T } );
	}

	public static DatabaseHelper getHelper()
	{
		return DbProvider.getHelper( AUTHORITY, DATABASE_NAME );
	}

	/**
	 * Only the users and tiles tables resolve; any other name, null included, yields an empty
	 * Option.
	 */
	public static Option<AbstractCheckOutableTable> name2Table( final String name )
	{
		if ( UsersTable.T.getName().equals( name ) ) { return new Option<AbstractCheckOutableTable>( UsersTable.T ); }

		if ( TilesTable.T.getName().equals( name ) ) { return new Option<AbstractCheckOutableTable>( TilesTable.T ); }

		return new Option<AbstractCheckOutableTable>();
	}

	/**
	 * Passes only when consumer < producer, e.g. consumer 10 with producer 11. When the check
	 * fails, release builds log and carry on, and other builds throw.
	 */
	private static void verifyLocTrans ( final String tag,
			final long producer,
			final long consumer )
	{
		if ( consumer >= producer )
		{
			if ( Features.RELEASE.isEnabled() )
			{
				Log.e( TAG, "verifyLocTrans. Tag: " + tag + " Consumer: " + consumer + " Producer: " + producer );
			}
			else
			{
				throw new IllegalStateException( "Tag: " + tag + " Consumer: " + consumer + " Producer: " + producer );
			}
		}
	}

	/**
	 * Checks a loc_trans that is about to be written against this thread's state from its last
	 * incTrans call. The value must be above the consumer value, no larger than the reserved
	 * bound, and non-zero. It must follow incTrans on the same thread, because that call sets both
	 * thread-locals.
	 */
	static void verifyLocTrans ( final String tag, final long producer )
	{
		Log.v( TAG, "verifyLocTrans. producer: " + producer );
		final Long consumer = consumerLocTrans.get();

		if ( null == consumer )
		{
			if ( Features.RELEASE.isEnabled() )
			{
				Log.e( TAG, "verifyLocTrans. The consumer loc_trans should already be set" );
			}
			else
			{
				throw new IllegalStateException( "The consumer loc_trans should already be set" );
			}
		}
		else
		{
			verifyLocTrans( tag, producer, consumer );
		}

		final long producerBound = largestProdLocTrans.get();

		if ( producer > producerBound )
		{
			if ( Features.RELEASE.isEnabled() )
			{
				Log.e( TAG, "verifyLocTrans. Some rows have a loc_trans that's larger than the producer. row  prod: "
						+ producer + " producer bound: " + producerBound );
			}
			else
			{
				throw new IllegalStateException( "Some rows have a loc_trans that's larger than the producer row"
						+ "  prod: " + producer + " producer bound: " + producerBound );
			}
		}

		if ( 0 == producer )
		{
			if ( Features.RELEASE.isEnabled() )
			{
				Log.e( TAG, "verifyLocTrans. loc_trans of 0 is about to be written" );
			}
			else
			{
				throw new IllegalStateException( "loc_trans of 0 is about to be written" );
			}
		}
	}

	/**
	 * The first caller fixes the thread, and any later call from a thread with a different name
	 * throws, in release builds too.
	 */
	private static void verifyThd ()
	{
		final Thread thd = Thread.currentThread();

		if ( null == threadName )
		{
			threadName = thd.getName();
		}
		else
		{
			if ( false == Rtu.safeEq( thd.getName(), threadName ) ) { throw new IllegalStateException(
					"Shouldn't be invoked on this thread" ); }
		}
	}

	@Override
	protected Uri tableInsert ( final ModifiableTable table,
			final SQLiteDatabase db,
			final ContentResolver resolver,
			ContentValues values )
	{
		Log.v( TAG, "tableInsert. start " + table.getName() );
		verifyThd();

		return super.tableInsert( table, db, resolver, values );
	}

	@Override
	protected Uri tableUpsert ( final ModifiableTable table,
			SQLiteDatabase db,
			ContentResolver resolver,
			ContentValues values )
	{
		if ( table instanceof AbstractSyncableTable )
		{
			if ( !values.containsKey( Provider.FLAGS_COL_NAME ) )
			{
				Log.w( TAG, "inserting default flags value in upsert to " + table.getName() );
				// Copies the values before adding the default flags, so the caller's ContentValues
				// is left unchanged.
				final ContentValues newValues = new ContentValues( values );
				newValues.put( Provider.FLAGS_COL_NAME, ( (AbstractSyncableTable) table ).defaultFlagVal() );
				values = newValues;
			}
		}

		return super.tableUpsert( table, db, resolver, values );
	}

	@Override
	public Cursor query ( final Uri uri,
			final String[] projection,
			final String selection,
			final String[] selectionArgs,
			final String sortOrder )
	{
		// A URI that resolves directly goes through this class's tableQuery and so hides deleted
		// rows. Otherwise the URI is translated from the flagged root and sent straight to the
		// base tableQuery, which ignores flags; a URI unknown in both forms throws.
		BaseTable table = uriToQueryable.toObj( uri );

		if ( null == table )
		{
			final Uri flaggedUri = FLAGGED_ROOT.standardUri( uri );

			table = uriToQueryable.toObjOrThrow( flaggedUri, "myAuth: " + getAuth() + " Unknown URI " + uri );

			return super.tableQuery( table, uri, projection, selection, selectionArgs, sortOrder );
		}
		else
		{
			return tableQuery( table, uri, projection, selection, selectionArgs, sortOrder );
		}
	}
	
	@Override
	protected Cursor tableQuery(final BaseTable table, 
			final Uri uri,
			final String[] projection,
			final String selection,
			final String[] selectionArgs,
			final String sortOrder )
	{
		// For SyncFlags tables, the caller's selection is ANDed with one not-deleted test per
		// qualified flag column; other tables pass through unchanged.
		if ( SyncFlags.class.isInstance( table ) )
		{
			String newSel = null == selection ? "(" : "(" + selection + ") AND (";

			final String[] args = null == selectionArgs ? new String[] {} : selectionArgs;

			final SyncFlags syncTable = (SyncFlags) table;
			final List<String> bits = syncTable.qualifiedFlags();

			// Caller args come first, then one pair per flag. E.g. one arg "t1" and flags a.flags
			// and b.flags give 5 slots ("t1", then DELETE_FLAG four times) and the selection
			// "(sel) AND (CAST((a.flags & ?) AS INTEGER) != ? AND CAST((b.flags & ?) AS INTEGER)
			// != ?)".
			final int flagQryLen = args.length + 2 * bits.size();
			final String[] newArgs = new String[flagQryLen];

			int i = 0;

			// Copies the caller's args and leaves i at args.length, where the flag pairs start.
			for ( final int j = args.length - 1; i <= j; ++i )
			{
				newArgs[i] = args[i];
			}

			// each flag condition takes a mask and a comparison value
			final String one = Long.toString( AbstractSyncableTable.DELETE_FLAG );

			for ( ; i < flagQryLen; i += 2 )
			{
				newArgs[i] = one;
				newArgs[( i + 1 )] = one;
			}

			newSel +=
					Rtu.implode( " AND ",
							Rtu.map( ( (SyncFlags) table ).qualifiedFlags(),
									FLAG_MAPPER ) )
							+ ")";

			
			return super.tableQuery(  table, uri, projection, newSel, newArgs, sortOrder );	
		}
		else
		{
			return super.tableQuery(  table, uri, projection, selection, selectionArgs, sortOrder );
		}
	}

	/**
	 * Reads the flags of the matching rows, sorted so equal values sit together, then issues one
	 * update per distinct value that sets DELETE_FLAG on every matching row holding it. E.g. flags
	 * 0, 0, 4 give two updates, to DELETE_FLAG|0 and DELETE_FLAG|4. The read goes through this
	 * class's tableQuery, so rows already deleted are skipped. Returns the total number of rows
	 * updated.
	 */
	private int syncDelete ( final Uri inUri,
			final String inSelection,
			final String[] inSelectionArgs )
	{
		final AbstractSyncableTable table = 	(AbstractSyncableTable) uriToTable( inUri );

		Cursor cursor = null;

		try
		{
			cursor = 	tableQuery(  table, inUri, new String[]{ table.FLAGS.s()}, inSelection, inSelectionArgs,
					table.FLAGS.s() );

			int ret = 0;

			if ( cursor.moveToFirst() )
			{
				final String inWhereBase = null == inSelection ? "(" : "(" + inSelection + ") AND (";
				final String[] inFilterArgs = null == inSelectionArgs ? new String[] {} : inSelectionArgs;

				long lastRead = 0l;
				boolean firstIt = true;

				final ContentValues values = new ContentValues();
				// Caller's arguments plus one trailing slot that each pass fills with the current
				// flags value.
				final String[] args = new String[inFilterArgs.length + 1];

				for ( int i = inFilterArgs.length - 1; i >= 0; --i )
				{
					args[i] = inFilterArgs[i];
				}

				do
				{
					final long flags = cursor.getLong( 0 );

					// firstIt makes sure the first row is handled even when its flags equal
					// lastRead's initial 0.
					if ( firstIt || ( flags != lastRead ) )
					{
						// mark every row with these flags as deleted
						values.clear();
						values.put( table.FLAGS.s(), AbstractSyncableTable.DELETE_FLAG | flags );
						args[inFilterArgs.length] = Long.toString( flags );
						final String where = inWhereBase + table.FLAGS + "=?)";
						// doTrans is false so the update reuses the loc_trans the calling delete
						// already reserved; update also ANDs in the not-deleted test and stamps
						// loc_trans and sync.
						final int rows = update( inUri, values, where, args, false );
						ret += rows;
						Log.w( TAG, "syncDelete. " + "where: " + where + " args:" + args + " old flags: " + flags
								+ " new flags: " + ( AbstractSyncableTable.DELETE_FLAG | flags ) + " rows: " + rows );
						lastRead = flags;
						firstIt = false;
					}
				} while ( cursor.moveToNext() );
			}

			return ret;
		}
		finally
		{
			if ( null != cursor )
			{
				cursor.close();
			}
		}
	}

	@Override
	public int delete ( final Uri inUri,
			final String inSelection,
			final String[] inSelectionArgs )
	{
		Log.w( TAG, "delete. start. uri: " + inUri );
		verifyThd();

		final Ii<Long, Long> batchMarkers = batchTransSync.get();

		if ( null == batchMarkers )
		{
			final SQLiteDatabase db = getHelper().getReadableDatabase();

			db.beginTransaction();

			try
			{
				// Reserving here stores the new producer value, so syncDelete's updates, which
				// call incTrans with 0, read back this same loc_trans.
				final long nextLocTrans = incTrans( getContext(), 1 );
				verifyLocTrans( "delete a from " + inUri, nextLocTrans );

				final int ret;

				if ( canDoSyncDelete( inUri ) )
				{
					ret = syncDelete( inUri, inSelection, inSelectionArgs );
				}
				else
				{
					// A flagged URI is translated to its standard form, so the base class removes
					// the rows outright.
					ret = super.delete( FLAGGED_ROOT.matches( inUri ) ? FLAGGED_ROOT.standardUri( inUri ) : inUri,
							inSelection,
							inSelectionArgs );
				}

				db.setTransactionSuccessful();

				return ret;
			}
			finally
			{
				db.endTransaction();
			}
		}
		else
		{
			// Nothing is reserved here; initBatchTransSync reserved this value when the batch
			// started.
			final long nextLocTrans = batchMarkers.fst();

			verifyLocTrans( "delete b from " + inUri, nextLocTrans );

			try
			{
				if ( canDoSyncDelete( inUri ) )
				{
					return syncDelete( inUri, inSelection, inSelectionArgs );
				}
				else
				{
					return super.delete( FLAGGED_ROOT.matches( inUri ) ? FLAGGED_ROOT.standardUri( inUri ) : inUri,
							inSelection,
							inSelectionArgs );
				}
			}
			finally
			{

				// Advanced in finally, so even a failed delete uses up its slot and the next
				// operation gets a fresh value.
				batchTransSync.set( new Ii<Long, Long>( nextLocTrans + 1, batchMarkers.snd() ) );
			}
		}
	}

	private boolean canDoSyncDelete ( final Uri inUri )
	{
		// Only a URI that uriToQueryable resolves directly to an AbstractSyncableTable gets a soft
		// delete.
		final BaseTable table = uriToQueryable.toObj( inUri );

		return null != table && table instanceof AbstractSyncableTable;
	}

	private String whereNotDeleted ( final String query )
	{
		// This is the same test as FLAG_MAPPER, but with the unqualified flags column and the mask
		// written as a literal, so no selection arguments are added. E.g. a null query gives "(
		// CAST((flags & D) AS INTEGER) != D )", where D is DELETE_FLAG's value.
		final String lb = null == query ? "( " : "(" + query + ") AND ( ";

		return new StringBuffer( lb ).append( "CAST((" )
				.append( Provider.FLAGS_COL_NAME )// Col
				.append( " & " ).append( AbstractSyncableTable.DELETE_FLAG )// BitMask
				.append( ") AS INTEGER) != " ).append( AbstractSyncableTable.DELETE_FLAG )
				.append( " )" )
				.toString();
	}

	/**
	 * For syncable tables, loc_trans and sync are put into contentValues, which is the caller's
	 * object and is changed in place. doTrans chooses whether a new loc_trans is used up: true
	 * reserves one or advances the batch counter, and false reuses the current value, as
	 * syncDelete needs.
	 */
	public int update ( Uri uri,
			final ContentValues contentValues,
			String selection,
			final String[] selectionArgs,
			boolean doTrans )
	{
		Log.v( TAG, "tableInsert. update" );
		verifyThd();

		BaseTable table = uriToQueryable.toObj( uri );

		// An unresolved URI is retried as a flagged one; that path skips the not-deleted
		// restriction, so deleted rows can be updated too.
		if ( null == table )
		{
			Log.i( TAG, "base is null. checking if flagged" );
			
			uri = FLAGGED_ROOT.standardUri( uri );
			
			table = uriToQueryable.toObjOrThrow( uri, "myAuth: " + getAuth() + " Unknown URI " + uri );
		}
		else
		{
			if ( table instanceof AbstractSyncableTable )
			{
				selection = whereNotDeleted( selection );
			}
		}

		Log.i( TAG, "update. base: " + table.getName() );

		final Ii<Long, Long> batchMarkers = batchTransSync.get();

		if ( null == batchMarkers )
		{
			long nextLocTrans;

			if ( doTrans )
			{
				nextLocTrans = incTrans( getContext(), 1 );
				verifyLocTrans( "update a in " + table.getName(), nextLocTrans );
			}
			else
			{
				// incTrans with 0 reserves nothing and returns the producer value last stored,
				// which is the most recently reserved loc_trans; it still refreshes the consumer
				// thread-local.
				nextLocTrans = incTrans( getContext(), 0 );
			}

			final SQLiteDatabase db = getHelper().getReadableDatabase();

			db.beginTransaction();

			try
			{
				if ( table instanceof AbstractSyncableTable )
				{
					contentValues.put( "loc_trans", nextLocTrans );
					contentValues.put( "sync", getNextSync( getContext() ) );
				}

				final int ret = super.update( uri, contentValues, selection, selectionArgs );

				db.setTransactionSuccessful();

				return ret;
			}
			finally
			{
				db.endTransaction();
			}
		}
		else
		{
			// In a batch only syncable tables are stamped, and they use the sync marker read when
			// the batch began.
			if ( table instanceof AbstractSyncableTable )
			{
				final Long nextLocTrans = batchMarkers.fst();

				if ( doTrans )
				{
					verifyLocTrans( "update b in " + table.getName(), nextLocTrans );
					// Moves the batch counter on so the next update or delete in the batch gets
					// the following value.
					final Long nextNextLocTrans = nextLocTrans + 1;
					batchTransSync.set( new Ii<Long, Long>( nextNextLocTrans, batchMarkers.snd() ) );
				}

				contentValues.put( "loc_trans", nextLocTrans );
				contentValues.put( "sync", batchMarkers.snd() );
			}

			return super.update( uri, contentValues, selection, selectionArgs );
		}
	}

	@Override
	public int update ( final Uri uri,
			final ContentValues contentValues,
			final String selection,
			final String[] selectionArgs )
	{
		// Plain updates use up a loc_trans of their own.
		return update( uri, contentValues, selection, selectionArgs, true );
	}

	/**
	 * Shares the class lock with incTrans, so the lazy prefs creation happens once.
	 */
	static synchronized long getNextSync ( final Context ctx )
	{
		if ( null == sharedPrefs )
		{
			sharedPrefs = new TilesPrefs( ctx );
		}

		return sharedPrefs.getLong( TilesPrefs.DOWNLOAD_SYNC_MARKER );
	}

	/**
	 * Stores the consumer loc_trans for this thread and, if {@code toRet} is
	 * positive, reserves that many producer loc_trans values.
	 * 
	 * @return the first reserved loc_trans, or the current producer value if
	 *         none were reserved
	 */
	static synchronized long incTrans ( final Context ctx, final int toRet )
	{
		if ( null == sharedPrefs )
		{
			sharedPrefs = new TilesPrefs( ctx );
		}

		final long consumerTrans = sharedPrefs.getLong( TilesPrefs.CONSUMER_LOC_TRANS );
		// The consumer value is refreshed on every call, even when nothing is reserved, so
		// verifyLocTrans compares against the current value.
		consumerLocTrans.set( consumerTrans );

		final long producerTrans = sharedPrefs.getLong( TilesPrefs.NEXT_LOC_TRANS_PRODUCER );

		// E.g. a stored producer of 10 with toRet 3 stores 13, sets the bound to 13 and returns
		// 11, so 11 to 13 are reserved.
		if ( 0 < toRet )
		{
			final long toProdTrans = toRet + producerTrans;
			Log.i( TAG, "incTrans. old: " + producerTrans + " new: " + toProdTrans );
			sharedPrefs.setLong( TilesPrefs.NEXT_LOC_TRANS_PRODUCER.fst(), toProdTrans );

			largestProdLocTrans.set( toProdTrans );

			return producerTrans + 1;
		}

		return producerTrans;
	}

	private synchronized void initBatchTransSync ( final int capacity )
	{
		// Reserves a block of capacity loc_trans values, one per operation, and reads the sync
		// marker once for the whole batch.
		batchTransSync.set( new Ii<Long, Long>( Provider.incTrans( getContext(), capacity ),
				Provider.getNextSync( getContext() ) ) );
	}

	/**
	 * These open, mark and close a transaction on the helper database. SQLiteDatabase nests
	 * transactions, so delete and update calls made in between join the caller's transaction and
	 * commit or roll back with it; calls must pair up on the same thread.
	 */
	public static void beginTransaction ()
	{
		getHelper().getReadableDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful ()
	{
		getHelper().getReadableDatabase().setTransactionSuccessful();
	}

	public static void endTransaction ()
	{
		getHelper().getReadableDatabase().endTransaction();
	}

	@Override
	public ContentProviderResult[] applyBatch ( final ArrayList<ContentProviderOperation> operations )
			throws OperationApplicationException
	{
		try
		{
			// One loc_trans is reserved per operation. Clearing the pair in finally takes the
			// thread out of batch mode even after a failed batch.
			initBatchTransSync( operations.size() );

			return super.applyBatch( operations );
		}
		finally
		{
			batchTransSync.set( null );
		}
	}

	@Override
	public int bulkInsert ( final Uri inUri, final ContentValues[] values )
	{
		try
		{
			// One loc_trans is reserved per inserted value, and the pair is cleared in finally in
			// the same way as in applyBatch.
			initBatchTransSync( values.length );

			return super.bulkInsert( inUri, values );
		}
		finally
		{
			batchTransSync.set( null );
		}
	}
}
