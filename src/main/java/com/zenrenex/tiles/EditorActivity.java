/*
 * Runs the tile drawing editor: it loads an existing tile or creates a new one, sizes a
 * SurfaceView to fit it, and turns touches into strokes or into pan and zoom gestures. Startup is
 * a chain of jdeferred promises. The view's size arrives as progress until the screen orientation
 * matches the tile's, and the tile arrives through onLoad after a loader is posted to the work
 * service. finaliseInitialisation runs once both are resolved, then waits for the options menu
 * before the draw thread starts. Brush, opacity, redraw, colour and gesture updates arrive as
 * local broadcasts that onResume registers and onPause unregisters. The screen transform is
 * guarded by a lock object and stroke data by the strokes object's monitor, because a separate
 * DrawThread works on the same data.
 */
package com.zenrenex.tiles;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.devsmart.android.ui.HorizontalListView;
import com.zenrenex.threading.Heartbeat;
import com.zenrenex.threading.Promiser;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.render.RenderEngine;
import com.zenrenex.tiles.render.RenderEngineFactory;
import com.zenrenex.tiles.render.TransformFromScreen;
import com.zenrenex.tiles.render.Vector2D;
import com.zenrenex.util.Ii;
import com.zenrenex.util.InvalidStateException;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

import yuku.ambilwarna.AmbilWarnaDialog;

public class EditorActivity extends FragmentActivity implements OnPublishChangeListener, PicOpsLoaded {
	private static final String TAG = EditorActivity.class.getName();

	/**
	 * Bundle and intent keys, each prefixed with the class name so they stay distinct from
	 * unprefixed keys in the same bundle.
	 */
	public static final String TILE_ID = TAG+".tile_id";
	public static final String ORIENTATION = TAG+".orientation";
	public static final String OFFSET_X = TAG+".offset_x";
	public static final String OFFSET_Y = TAG+".offset_y";
	public static final String MAG_FACTOR = TAG+".mag_factor";
	public static final String CUR_BRUSH_ORD = TAG+".cur_brush_ord";
	public static final String THUMBNAILED = TAG+".thumbnailed";
	public static final String TEMP_TRANSFORM_REQUIRED = TAG+".temp_transform_required";
	public static final String USER_ID = TAG+".user_id";
    public static final String AVAILABILITY = TAG+".availability";
	public static final String UPDATE_TILE_ACTION = TAG+".UPDATE_LIST";
	public static final String RENDER_HEARTBEAT = TAG+".heartbeat";
	/**
	 * redrawNewEnd starts this heartbeat and plotSplines stops it once a plot reports drawn
	 * strokes; its missed-beat hook does nothing.
	 */
	private Heartbeat mRenderLife = new Heartbeat(500L) {
		@Override
		protected void onMissedBeat() {
		}
	};

	/**
	 * ARGB background colour passed to both tile loaders.
	 */
	private static final int BG_COLOUR = 0xffe6e6e6;
	
	private ColoursAdapter mColoursAdapter = null;
	private String mUserId;
	private HorizontalListView mColours;
	private BrushBar mBrushBar;
	private OpacityBar mOpacityBar;
	private ImageView mNewColourButton;
	/**
	 * Index of the highlighted colour, changed only through setSelectedColour, which keeps it
	 * non-negative.
	 */
	private int mSelectedColourPos = 0;
	/**
	 * True while the pan/scale action is active; onTouchEvent then sends touches to the gesture
	 * detectors instead of drawing. Every options item selection clears it first.
	 */
	private boolean mPanningAndScaling = false;
	private DisplayMetrics mMetrics;
	private PanningGestureDetector mPanner;
	private Option<PannerListener> mPanListener;
	private Option<ScalingGestureDetector.ScalerListener> mScalerListener;
	private ScalingGestureDetector mScaler;

	/**
	 * These are the UI elements. The touch co-ordinates need to be transformed
	 * from UI space to tile space. The transform is set here
	 */
	private ViewGroup mPicLayout;
	/**
	 * Built in finaliseInitialisation from the fitted view size and the tile size; null before
	 * that and again after onDestroy.
	 */
	private TransformFromScreen mUITransforms;
	/**
	 * Screen rectangle the bitmap is drawn into. surfaceChanged resets it to the full surface, and
	 * the pan and scale listeners are given this same instance.
	 */
	private Rect mPositionScale = new Rect();
	
	
	/**
	 * Guards mTransform, which plotSplines reads from a caller that posts its UI work with
	 * runOnUiThread, while gesture broadcasts replace it.
	 */
	private final Object mTransformLockObject = new Object();
	/**
	 * Tile-to-screen mapping used to plot strokes and to size the brush previews; copyTransform
	 * replaces it whole.
	 */
	private TransformToScreen mTransform = new TransformToScreen();
	
	/**
	 * Screen density
	 */
	private double mPixelRatio;

	private MenuItem panScaleAction = null;
	private MenuItem rewindAction = null;
	private MenuItem colourAction = null;
	private MenuItem sizeAction = null;
	private MenuItem opacityAction = null;
	/**
	 * Holds the five expandable action items, so closeOthers and onOptionsItemSelected can tell
	 * them apart from plain menu items.
	 */
	private WeakHashMap<MenuItem, Boolean> mAllMenuItems = new WeakHashMap<>();
	private View mRewindActionView;

	/**
	 * Settled by tryCommit or by the undo dialog's dismiss listener: false when nothing needs
	 * committing, true once the dialog closes. Each tryCommit call replaces it.
	 */
	private Deferred<Boolean, Void, Void> mCommittable;

	/**
	 * Receives the drawing view's size as progress from onSizeChanged, and resolves with that size
	 * only once the screen orientation matches the tile orientation.
	 */
	private Deferred<Vector2D, Void, Vector2D> mSizeKnown;
	private Promise<Vector2D, Void, Vector2D> mSizeKnownPromise;

	/**
	 * Resolved with the tile's orientation, taken from the loaded tile's dims or, for a new tile,
	 * from the ORIENTATION extra.
	 */
	private Deferred<Integer, Void, Void> mOrientationKnown;
	private Promise<Integer, Void, Void> mOrientationKnownPromise;

	/**
	 * Resolved by onLoad with the tile produced by either loader; both load paths return this same
	 * promise.
	 */
	private Deferred<TileOps, Void, Void> mLoaded;
	private Promise<TileOps, Void, Void> mLoadedPromise;
	/**
	 * Set when a loader task is posted, so that onDestroy posts the matching finish task.
	 */
	private boolean mQueuedStartingOperation;

	private Picture mDrawing;
	private TileOps mPic;
	/**
	 * Resolved at the end of onCreateOptionsMenu; code that needs the menu's action views waits on
	 * it.
	 */
	private Deferred<Void, Void, Void> mActionsCreated;
	private Promise<Void, Void, Void> mActionsCreatedPromise;
	/**
	 * jdeferred's Android manager, used here to combine promises with when().
	 */
	private DeferredManager mDm = new AndroidDeferredManager();
	/**
	 * Cleared in onDestroy, so brush updates that plotSplines queued for the UI thread skip a
	 * finished activity.
	 */
	private boolean mRunning;
    /**
     * A large int array (8 Mi ints, about 32 MB) held for the activity's lifetime and released in
     * onDestroy.
     */
    private int[] mHeapFiller;
    private BrushView mActionBrushView;
    private BrushView mBigBrushView;

    /**
     * When a new Brush is selected, notably when the user taps a colour button, the colour, but
     * also opacity and size of the brush are restored. This encompasses all of that.
     */
	private Ii<Integer, Brush> mCurOrd2Brush = null;
	/**
	 * Whether the thumbnail is current. Any drawing touch clears it, saveThumbnail sets it, and it
	 * is saved and restored across instances.
	 */
	private boolean mThumbnailed;
	private SeekModel mSeekModel;
	private SeekModel.SeekModelBuilder mSeekModelBuilder;
	private Seeker mSeeker;
	private WorkService.ToDos<EditorActivity, ThreadsService> mToDos;
	/**
	 * Canvas over the Picture bitmap, rebuilt by setupCanvas whenever the surface size changes.
	 */
	private Canvas mCanvas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "Creating");
		Features.init();
	    super.onCreate(savedInstanceState);
		mMetrics = getResources().getDisplayMetrics();
	    mQueuedStartingOperation = false;
	    mRunning = true;
		mPixelRatio = getResources().getDisplayMetrics().density;
		Log.i(TAG, "onCreate. start&. "+toString());

        {
            // Logs the memory class, then reserves mHeapFiller.
            ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            int baseHeap = actManager.getMemoryClass();
            Log.i(TAG, "heap size: "+baseHeap);
            mHeapFiller = new int[8*1024*1024];
        }
	    // Restores or creates the work-service queue through which loaders, savers, thumbnailers
	    // and finish tasks are posted.
	    mToDos = ThreadsService.getThreadsServiceToDos(this, savedInstanceState);

		// The builder keeps any saved seek state until the tile's strokes exist in
		// finaliseInitialisation.
		mSeekModelBuilder = new SeekModel.SeekModelBuilder(savedInstanceState);
		ActionBar bar = getActionBar();
		bar.setDisplayShowTitleEnabled(false);

	    {
		    // Each deferred is kept next to its promise, so listeners attach to the promise while
		    // only this class settles the deferred.
		    mSizeKnown = new DeferredObject<>();
		    mSizeKnownPromise = mSizeKnown.promise();
	    }
	    {
		    mOrientationKnown = new DeferredObject<>();
		    mOrientationKnownPromise = mOrientationKnown.promise();
	    }
	    {
		    mLoaded = new DeferredObject<>();
		    mLoadedPromise = mLoaded.promise();
	    }
	    {
		    mActionsCreated = new DeferredObject<>();
		    mActionsCreatedPromise = mActionsCreated.promise();
	    }

	    // Empty options until finaliseInitialisation builds the listeners; surfaceChanged checks
	    // hasVal before using them.
	    mPanListener = new Option<>();
		mScalerListener = new Option<>();

	    try {
		    // Only the progress path acts. Each size report waits for the orientation, then either
		    // resolves with that size or requests the tile's orientation, and the resulting
		    // rotation produces a new size report. For example, a portrait tile on a landscape
		    // screen requests portrait, and the next report resolves.
		    mSizeKnownPromise.then(new DoneCallback<Vector2D>() {
			    @Override
			    public void onDone(Vector2D result) {
			    }
		    }, new FailCallback<Void>() {
			    @Override
			    public void onFail(Void v) {
			    }
		    }, new ProgressCallback<Vector2D>() {
			    @Override
			    public void onProgress(final Vector2D dims) {
				    mOrientationKnownPromise.done(new DoneCallback<Integer>() {
					    @Override
					    public void onDone(Integer orientation) {
						    // currentScreenOrientation should really come from a listener
						    Ii<Integer,Integer> screenDims = Rtu.screenDims(EditorActivity.this);
						    // A square screen counts as landscape, because dimsToOrientation uses
						    // >=.
						    int currentScreenOrientation = dimsCoupleToOrientation(screenDims);
						    if (currentScreenOrientation == orientation) {
							    mSizeKnown.resolve(dims);
						    } else {
							    EditorActivity.this.setRequestedOrientation(orientation);
						    }
					    }
				    });
			    }
		    });
		    // Inflates the layout and adds the Picture before any extras are read, so its size
		    // callbacks can start firing.
		    initPic();
		    // Without a saved tile id this falls back to the launching intent's extras: a restored
		    // instance reuses its saved tile, while a fresh one reads the caller's request.
		    if (savedInstanceState == null || !savedInstanceState.containsKey(TILE_ID)) {
			    Intent intent = getIntent();
			    savedInstanceState = intent.getExtras();
		    }
		    Bundle incomingExtras = savedInstanceState;
		    if (incomingExtras != null && incomingExtras.containsKey(USER_ID)) {
			    mUserId = incomingExtras.getString(USER_ID);
		    } else {
			    Log.i(TAG, "no user id");
		    }


            final Promise<TileOps, Void, Void> loadAndStoredPromise;
		    // An id means an existing tile. Restore the remembered brush and thumbnail flag, then
		    // load the tile; the tile's own dims decide the orientation.
		    if (incomingExtras != null && incomingExtras.containsKey(TILE_ID)) {
			    mTileId = incomingExtras.getString(TILE_ID);
				if (incomingExtras.containsKey(CUR_BRUSH_ORD)) {
			        // Brush reads its own fields from the same bundle. The int is the picture
			        // ordinal the brush belongs to, compared later against mPic.ord().
			        mCurOrd2Brush = new Ii<>(incomingExtras.getInt(CUR_BRUSH_ORD),
			                                   new Brush(incomingExtras));
		        } else {
			        mCurOrd2Brush = null;
		        }
				if (incomingExtras.containsKey(THUMBNAILED)) {
                    mThumbnailed = incomingExtras.getBoolean(THUMBNAILED);
		        }
                loadAndStoredPromise = loadOrientationAndSizeKnown(mTileId).done(new DoneCallback<TileOps>() {
                    @Override
                    public void onDone(TileOps pic) {
                        // A tile that already has a thumbnail is not thumbnailed again on pause.
                        if (pic.hasThumbnail()) {
                            mThumbnailed = true;
                        }

                        int orientationKnown = dimsToOrientation(pic.dims());
                        Log.i(TAG, "resolving orientation from load: "+orientationKnown);
                        mOrientationKnown.resolve(orientationKnown);
                    }
                });
		    } else {
			    // No id means a new tile. It is created once the view size has settled, using the
			    // requested orientation and any saved offset and magnification.
			    final Bundle args = incomingExtras;
				int orientationKnown;
			    if (incomingExtras.containsKey(ORIENTATION)) {
					orientationKnown = incomingExtras.getInt(ORIENTATION);
					Log.i(TAG, "resolving orientation: "+orientationKnown);
                    mOrientationKnown.resolve(orientationKnown);
                }
		        loadAndStoredPromise = mDm.when(mSizeKnownPromise)
			                             .then(new DonePipe<Vector2D, TileOps, Void, Void>() {
				                             @Override
				                             public Promise<TileOps, Void, Void> pipeDone(Vector2D result) {
                                                return initTile(result, offset(args), magFactor
                                                        (args));
				                             }
					                         });
		    }
            // finaliseInitialisation runs only when both the tile and the settled view size are
            // available. A rejected promise, such as initTile's after destruction, is ignored.
            mDm.when(loadAndStoredPromise, mSizeKnownPromise).always(
                    new AlwaysCallback<MultipleResults, OneReject>() {
                        @Override
                        public void onAlways(Promise.State state, MultipleResults multipleResults,
                                             OneReject oneReject) {
                            if (state == Promise.State.RESOLVED) {
                                Log.i(TAG, "loadAndStoredPromise.onAlways");
                                TileOps pic = (TileOps) multipleResults.get(0).getResult();
                                final Vector2D viewDims = (Vector2D) multipleResults.get(1)
                                                                                    .getResult();
                                finaliseInitialisation(pic, viewDims);
                                Log.i(TAG, "loadAndStoredPromise.onAlways. done");
                            }
                        }
                    });
	    } catch (Exception e) {
		    // Any exception during setup, such as a missing extra, is only logged and leaves the
		    // editor uninitialised.
		    Log.e(TAG, e, "possibly failed to find arg");
	    }
	}

	/**
	 * Inflates the editor layout and inserts the Picture at index 0 of the picture frame, centred
	 * with zero elevation, so the big brush preview can sit above it at index 1.
	 */
	private void initPic() {
	    mDrawing = new Picture(this);
		setContentView(R.layout.editor_activity);
		mPicLayout = (ViewGroup) findViewById(R.id.pic_layout);
		mPicLayout.addView(mDrawing, 0);
		
		FrameLayout.LayoutParams frmLayout = (FrameLayout.LayoutParams) mDrawing.getLayoutParams();
		frmLayout.gravity = Gravity.CENTER;
		mDrawing.setLayoutParams(frmLayout);

		ViewCompat.setElevation(mDrawing, 0);

	}

	private float magFactor(Bundle args) {
		// Saved magnification, or 1 for a fresh tile.
		return (args.containsKey(MAG_FACTOR) ? args.getFloat(MAG_FACTOR) : 1.0f);
	}

	private Vector2D offset(Bundle args) {
		// Saved pan offset. Both coordinates must be present, otherwise the offset is (0, 0).
		if (args.containsKey(OFFSET_X) && args.containsKey(OFFSET_Y)) {
			return new Vector2D(args.getFloat(OFFSET_X), args.getFloat(OFFSET_Y));
		} else {
			return new Vector2D(0, 0);
		}
	}

	/**
	 * Reads ORIENTATION and keeps it only when it is exactly landscape or portrait. Any other
	 * value, including a missing key, is logged as an assertion and becomes 0.
	 */
	private int extractOrientation(Bundle args) {
		int orientation = (args.containsKey(ORIENTATION) ? args.getInt(ORIENTATION) : 0);
		if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
		    orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            Log.a(TAG, "invalid orientation: "+orientation);
            orientation = 0;
        }
		return orientation;
	}

	/**
	 * Returns the Picture's current size, swapped when its shape disagrees with the bundle's
	 * orientation; for example, a 1920x1080 view with portrait orientation comes back as
	 * 1080x1920.
	 */
	private Ii<Integer, Integer> screenDims(Bundle args) {
		int orientation = extractOrientation(args);
		Ii<Integer, Integer> dims = new Ii<Integer, Integer>(mDrawing.getWidth(),
		                                                         mDrawing.getHeight());
		if (dimsCoupleToOrientation(dims) != orientation) {
			// swap, assuming that the views layout when upright
			dims = dims.swap();
		}

		return dims;
	}

    /**
     * Queues loading of an existing tile. The returned promise is resolved by onLoad.
     */
	private Promise<TileOps, Void, Void> loadOrientationAndSizeKnown(final String incomingTileId) {
        Log.i(TAG, "loadOrientationAndSizeKnown");
        // Marks that a starting operation was queued, so onDestroy can post its finish task.
        mQueuedStartingOperation = true;
        // Loads with a zero offset and magnification 1. The loader reports back through onLoad,
        // which resolves the promise returned here.
        mToDos.ctxPost(
                new TileOps.Loader<EditorActivity>(EditorActivity.this, incomingTileId,
                        BG_COLOUR,
                        new Vector2D(0, 0),
                        1.f));
        return mLoadedPromise;
	}

	@Override
	public void onLoad(TileOps pic) {
		if (mLoaded != null) mLoaded.resolve(pic);
	}

	/**
	 * Binds the loaded tile to the activity: it builds the seek model, the default brush, the
	 * transforms and the gesture detectors, and queues a save. The adapter, the seeker and the
	 * draw-thread start wait until the menu exists.
	 */
	private void finaliseInitialisation(TileOps pic, final Vector2D viewDims) {
		try {
			if (mPic != null) {
				// A second load result is paused and discarded, so only the first tile is bound.
				pic.onPause(this);
				Log.i(TAG, "onLoad. aborting 2nd onLoad. can occur if user rotates the device more than once quickly");
				return;
			}
			mPic = pic;
			mTileId = pic.getTileId();
			Log.i(TAG, "onLoad.& "+toString()+" pic: "+pic.toString());
			// The seek model is built from the tile's strokes plus any saved seek state the
			// builder holds.
			mSeekModel = mSeekModelBuilder.build(EditorActivity.this, pic.getStrokes());
			Log.i(TAG, "finaliseInitialisation. after setting up mSeekModel");

			if (mCurOrd2Brush == null) {
                Log.i(TAG, "finaliseInitialisation. mCurOrd2Brush is null");
                // as far as I can see, the only case requiring the if-else block is when intent
                // doesn't have the desired info
                mPic.setSelectedCol(0);
                Colour selectedColour = mPic.getSelectedColour();
                // Default brush: colour 0, full opacity 255, and the size at the bar's half-way
                // progress for the maximum size, never below 1. It is keyed by ordinal 0.
                mCurOrd2Brush = new Ii<>(0,
                                           new Brush((int)Math.max(1, BrushBar.progress2Size
                                                           (BrushBar.HALF_PROGRESS, maxBrushSize
                                                                   ())), 255,
                                                     selectedColour));
                Log.i(TAG, "finaliseInitialisation. mCurOrd2Brush is setup");
            }
			setSelectedColour(pic.getSelectedCol());
			Log.i(TAG, "finaliseInitialisation. after setting colour");

			// Queues a save of the newly bound tile.
			mToDos.ctxPost(new Saver<>(pic));

			float minMag;
			Vector2D tileDims = pic.dims();

			// When the view's and the tile's aspects differ, the view dims are transposed first,
			// so the fit is computed as if the view matched the tile's orientation.
			if (Float.compare(viewDims.x(), viewDims.y()) !=
			    Float.compare(tileDims.x(), tileDims.y())) {
				// assume the view replicates tile orientation
				Log.e(TAG, "view orientation does not match tile orientation");
				minMag = TransformFromScreen.minMag(viewDims.transpose(), tileDims);
			} else {
				minMag = TransformFromScreen.minMag(viewDims, tileDims);
			}
			// The drawing view becomes the tile scaled by minMag, capped at the view size. For
			// example, a 500x1000 tile with minMag 1.8 in a 1080x1920 view gives 900x1800.
			ViewGroup.LayoutParams lp = mDrawing.getLayoutParams();
			lp.width = Math.round(Math.min(tileDims.x()*minMag, viewDims.x()));
			lp.height = Math.round(Math.min(tileDims.y()*minMag, viewDims.y()));
			// Both transforms derive from the fitted view size, so screen touches and plotted
			// strokes use the same scale.
			mUITransforms = new TransformFromScreen(new Vector2D(lp.width, lp.height), tileDims);
			mTransform = new TransformToScreen(mUITransforms.offset(), mUITransforms.magFactor());
			mDrawing.setLayoutParams(lp);
            Log.i(TAG, "finaliseInitialisation. after setting up mUITransforms");

			// The pan and scale listeners share mPositionScale and one GestureCompletedEmitter.
			mPanListener = new Option<>(new PannerListener(EditorActivity.this, mUITransforms, mPositionScale));

			GestureCompletedEmitter gestureCompleted = new GestureCompletedEmitter(EditorActivity.this, mUITransforms);
			mPanner = new PanningGestureDetector(EditorActivity.this, mPanListener.val(),
			                                     gestureCompleted);
			
			mScalerListener = new Option<>(new ScalingGestureDetector.ScalerListener(EditorActivity.this,
			                                                                         mUITransforms,
			                                                                         gestureCompleted,
			                                                                         mPositionScale));
			mScaler = new ScalingGestureDetector(EditorActivity.this, mScalerListener.val());

			// Waits for onCreateOptionsMenu, because the colour list, the rewind view and the
			// new-colour button are action views created there.
			mActionsCreatedPromise.done(new DoneCallback<Void>() {
				@Override
				public void onDone(Void v) {
					Log.i(TAG, "mActionsCreatedPromise is done");
					// A published tile cannot gain new colours.
					if (mPic.published()) {
						mNewColourButton.setEnabled(false);
					}
					mColoursAdapter = new ColoursAdapter(EditorActivity.this);
					mColours.setAdapter(mColoursAdapter);

					// The seeker is created only here, and surfaceCreated uses its presence to
					// decide whether drawing may restart.
					mSeeker = new Seeker(EditorActivity.this, mSeekModel, mRewindActionView);
					Log.i(TAG, "starting drawing");
					startDrawing(pic);
					Log.i(TAG, "started drawing");

				}
			});

			Log.i(TAG, "finaliseInitialisation. done");

		} catch (Exception e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * Starts the draw thread once the surface exists, then pushes the last known surface size into
	 * the strokes, so a size reported before the tile was bound still takes effect.
	 */
	private void startDrawing(TileOps pic) {
		mDrawing.startDrawing(pic).then(new DoneCallback<Void>() {
			@Override
			public void onDone(Void result) {
				Log.i(TAG, "drawThread started");
				if (mDrawing.mSize != null) {
					sizeChange(mDrawing.mSize.fst(), mDrawing.mSize.snd(), mPixelRatio);
				}
			}
		});
	}

	private int dimsCoupleToOrientation(Ii<Integer,Integer> dims) {
		return dimsToOrientation(new Vector2D(dims.fst(), dims.snd()));
	}

	private int dimsToOrientation(Vector2D dims) {
		// A width equal to the height counts as landscape.
		return (dims.x() >= dims.y() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Creates a new tile with a fresh UUID-based id, the settled view dims, the background colour,
	 * the saved transform, and thumbnail-row ops taken from a Thumbnailer built without an
	 * activity or drawing. Returns mLoadedPromise, which onLoad resolves.
	 */
	private Promise<TileOps, Void, Void> initTile(
			final Vector2D picDims, final Vector2D offset, final float magUIfactor) {
		Log.i(TAG, "initTile. start");
		// After onDestroy this returns an already rejected promise, which the when().always in
		// onCreate ignores.
		if (mLoadedPromise == null) {
			// shouldn't ever get here unless activity destroyed
			DeferredObject<TileOps, Void, Void> d = new DeferredObject<>();
			d.reject(null);
			return d;
		}
		String newTileId = Rtu.strippedUuidV4();
		List createThumbnailRowOps = (new Thumbnailer<EditorActivity>
				(null, null, newTileId)).takeOps();

		mQueuedStartingOperation = true;
		mToDos.ctxPost(new TileOps.Loader<EditorActivity>(EditorActivity.this, mUserId,
		        newTileId, picDims, BG_COLOUR, offset, magUIfactor, createThumbnailRowOps));
		return mLoadedPromise;
	}

	private int getSelectedColour() {
		return mSelectedColourPos;
	}
	
	private void setSelectedColour(int newColourPos) {
		// Negative positions, and pictures with no colours, are logged and ignored; an upper bound
		// is not checked here.
		if (newColourPos < 0 || mPic.numCols() <= 0) {
			Log.e(TAG, "setSelectedColour. failed to id colour");
		} else {
			mSelectedColourPos = newColourPos;
		}
	}

	/**
	 * Opens the colour picker on curColour. OK writes the new colour into slot pos and selects it;
	 * cancel and the negative button run the caller's callbacks, either of which may be null.
	 */
	private void pickColour(final int pos, final int curColour,
	                        final Runnable onCancel,
	                        final Runnable onNegative,
	                        final String negativeText) {
		new AmbilWarnaDialog(EditorActivity.this, curColour, new AmbilWarnaDialog.OnAmbilWarnaListener() {
			@Override
			public void onCancel(AmbilWarnaDialog dialog) {
				if (onCancel != null) {
					onCancel.run();
				}
			}
			
			@Override
			public void onOk(AmbilWarnaDialog dialog, int newColour) {
				mPic.setCol(pos, newColour);
				selectSaveColour(pos);
				mColoursAdapter.notifyDataSetChanged();			
			}

			@Override
			public void onNegative(AmbilWarnaDialog dialog) {
				if (onNegative != null) onNegative.run();
			}
		}, negativeText).show();
	}

	/**
	 * Selects pos in both the activity and the picture, remembers the picture's current brush
	 * under its ordinal for touchStart and menu selection to restore, and refreshes only the brush
	 * previews.
	 */
	private void selectSaveColour(int pos) {
		setSelectedColour(pos);
		mPic.setSelectedCol(pos);
		mCurOrd2Brush = new Ii<>(mPic.ord(), mPic.curBrush());
		updateBrushStatus(false, false, false);
	}

	/**
	 * Builds the action views for pan/scale, rewind, size, colour and opacity, and wires up the
	 * new-colour button.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.editor_activity, menu);

		panScaleAction = menu.findItem(R.id.pan_scale);
		final View panner = panScaleAction.getActionView();
		// Tapping the active indicator inside the pan/scale view leaves pan mode and collapses the
		// item.
		panner.findViewById(R.id.pan_scale_active).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (panScaleAction.isActionViewExpanded()) {
					mPanningAndScaling = false;
					((ActionLayout) panner).removeBrush();
					panScaleAction.collapseActionView();
				}
			}
		});
		mAllMenuItems.put(panScaleAction, false);


		rewindAction = menu.findItem(R.id.rewind);
		mAllMenuItems.put(rewindAction, false);
		mRewindActionView = rewindAction.getActionView();

		sizeAction = menu.findItem(R.id.brush_size);
		mAllMenuItems.put(sizeAction, false);
		colourAction = menu.findItem(R.id.colour);
		mAllMenuItems.put(colourAction, false);
		opacityAction = menu.findItem(R.id.opacity);
		mAllMenuItems.put(opacityAction, false);

		// One brush preview is shared and moved to whichever tracked action layout is expanded.
		mActionBrushView = new ExpandableBrushView(EditorActivity.this);

		View colourActionView = colourAction.getActionView();

		mColours = (HorizontalListView) colourActionView.findViewById(R.id.colours);

		View sizeActionView = sizeAction.getActionView();
		mBrushBar = (BrushBar) sizeActionView.findViewById(R.id.brushSizeBar);
		// The size bar's maximum is 75% of the shorter screen side.
		float max = maxBrushSize();
		mBrushBar.setMaxSize(max);

		View opacityActionView = opacityAction.getActionView();
		mOpacityBar = (OpacityBar) opacityActionView.findViewById(R.id.opacityBar);
		

		mNewColourButton = (ImageView) colourActionView.findViewById(R.id.new_colour);
		// Adds a copy of the selected colour at full opacity and opens the picker on it;
		// cancelling deletes the copy again.
		mNewColourButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPic != null) {
					int rgb = mPic.getCol(mPic.getSelectedCol()).getColour(255);
					final int newPos = mPic.addCol(rgb).fst();
					final Colour newCol = mPic.getCol(newPos);
					if (newPos >= 0) {
						pickColour(newPos, rgb,
								new Runnable() {
							@Override
							public void run() {
								mPic.delCol(newCol.getColId());
								mColoursAdapter.notifyDataSetChanged();			
							}
						}, null, null);
						mColoursAdapter.notifyDataSetChanged();			
					} else {
						Rtu.errorDialog(EditorActivity.this, R.string.failed_to_add_colour);
					}
				}			
			}
		});

		// The finally block resolves mActionsCreated even if the super call throws, releasing the
		// setup that finaliseInitialisation deferred.
		try {
			return super.onCreateOptionsMenu(menu);
		} finally {
			Log.i(TAG, "options menu created");
			mActionsCreated.resolve(null);
		}

	}		

	private float maxBrushSize() {
		// 75% of the shorter screen side, truncated to a whole number; for example, 1080x1920
		// gives 810.
		Ii<Integer, Integer> dims = Rtu.screenDims(this);
		return (int)(Math.min(dims.fst(), dims.snd())*0.75);
	}

	private void copyTransform(TransformToScreen newTransform) {
		// Replaces the whole transform under the lock that transform() also takes.
		synchronized (mTransformLockObject) {
			mTransform = newTransform;
		}
	}

	
	private TransformToScreen transform() {
		synchronized (mTransformLockObject) {
			return mTransform;
		}
	}

	/**
	 * Returns a promise that resolves false at once when there is no seek model, or it has nothing
	 * to commit, or it can't be modified. Otherwise it shows the given undo dialog and resolves
	 * true when that dialog is dismissed.
	 */
	private Promise<Boolean, Void, Void> tryCommit(int dialog) {
		mCommittable = new DeferredObject<Boolean, Void, Void>();
		Promise rtn = mCommittable.promise();
		if (mSeekModel == null || !mSeekModel.committable() || !mSeekModel.isModifiable()) {
			mCommittable.resolve(false);
		} else {
			showDialog(dialog);
		}
		return rtn;
	}

	@Override
	public void onBackPressed() {
		// Finishes with UNPUBLISHED availability once any pending undo choice is settled. The
		// Boolean is not consulted, so both outcomes finish.
		tryCommit(COMMIT_UNDO_FINISH_DIALOG).then(new DoneCallback<Boolean>() {
			@Override
			public void onDone(Boolean result) {
				Intent returnIntent = getIntent();
                returnIntent.putExtra(AVAILABILITY, Availability.UNPUBLISHED.idx());
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
	}

	/**
	 * Dialog ids: the plain undo prompt, and the variant shown before finishing.
	 */
	private static final int COMMIT_UNDO_DIALOG = 0;
	private static final int COMMIT_UNDO_FINISH_DIALOG = 1;

	@Override
	public Dialog onCreateDialog(final int diag, Bundle args) {
		final boolean finish;
		switch (diag) {
			case COMMIT_UNDO_DIALOG:
				finish = false;
				break;
			case COMMIT_UNDO_FINISH_DIALOG:
				finish = true;
				break;
			default:
				Log.e(TAG, "invalid dialog: "+diag);
				return null;
		}
		Dialog dialog;
		{
			AlertDialog.Builder builder = Rtu.dialogBuilder(EditorActivity.this,
			                                                              R.string
					                                                              .confirm_undo);

			builder.setMessage(Html.fromHtml(getString(R.string.undo_confirmation_message)))
			       .setPositiveButton(R.string.keep, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
					       dismissDialog(diag);
					       if (mSeekModel != null) {
						       // Commits under the strokes monitor, so plotting cannot run
						       // mid-commit, then renders the pending path onto the bitmap canvas.
						       synchronized (mPic.getStrokes()) {
							       mSeekModel.commit(EditorActivity.this, finish);
							       mDrawing.commitPath(mDrawing.dst());
						       }
					       }
				       }
			       })
			       .setNegativeButton(R.string.restore, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
					       dismissDialog(diag);
					       // Replays the rewound strokes only when the editor stays open.
					       if (!finish)
						       mSeeker.play(2000);
				       }
			       })
			       .setOnDismissListener(new DialogInterface.OnDismissListener() {
				       public void onDismiss(DialogInterface dialog) {
					       // Only a still-pending promise is resolved. touchStart clears
					       // mCommittable before showing this dialog, so that dismissal settles
					       // nothing.
					       if (mCommittable != null && mCommittable.state() == Promise.State.PENDING) {
						       mCommittable.resolve(true);
					       }
				       }
			       });
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * Request code for the settings screen, matched in onActivityResult.
	 */
	private static final int SETTINGS = 0;
	private static final String PUBLISH_TAG = "publish";
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    Bundle bundle = mToDos.save(outState);
	    bundle.putBoolean(THUMBNAILED, mThumbnailed);
	    if (mCurOrd2Brush != null) {
            bundle.putInt(CUR_BRUSH_ORD, mCurOrd2Brush.fst());
            mCurOrd2Brush.snd().onSaveInstanceState(outState);
        }
        if (mTileId != null) {
            bundle.putString(TILE_ID, mTileId);
            if (mPic == null) {
                Log.i(TAG, "mPic not defined, but there is a tile id. This can happen if" +
                        " EditorActivity pauses before initialising mPic. It occurs on a One Plus " +
                        "7 pro, android 10 (Oxygen OS 10.0.4GM21BA) if user ensures the phones " +
                        "orientation is unlock, then creates a portrait tile and turns the phone " +
                        "triggering landscape mode. Nothing should happen because the EditorActivity" +
                        " has locked the orientation, but in reality the orientation flips to " +
                        "landscape for a fraction of a second before switching back. In more " +
                        "detail it looks like the orientation flips to landscape, the new " +
                        "EditorActivity instance starts loading the tile, but doesn't finish " +
                        "before orientation switches back to portait. So mPic is uninitialised " +
                        "when the landscaped EditorActivity's onSaveInstanceState is invoked, but" +
                        " mTileId has been set.");
            }
        }
        if (mUITransforms != null) {
	        Vector2D offset = mUITransforms.offset();
	        bundle.putFloat(OFFSET_X, offset.x());
	        bundle.putFloat(OFFSET_Y, offset.y());
	        bundle.putFloat(MAG_FACTOR, mUITransforms.magFactor());
	    }
	    if (mSeekModel != null) {
            mSeekModel.onSaveInstanceState(outState);
        } else {
            Log.i(TAG, "onSaveInstanceState. not saving seek state");
        }

    }
	
	private void saveThumbnail() {
		// Queues a thumbnail only when the Picture bitmap exists, and marks the tile thumbnailed
		// as soon as it is queued.
		if (mDrawing != null && mDrawing.ready()) {
			Log.i(TAG, "saving thumbnail");
			
			mToDos.ctxPost(new Thumbnailer<EditorActivity>(EditorActivity.this, mDrawing,
			                                                        mTileId
							     ));
			Log.i(TAG, "saved thumbnail");
			mThumbnailed = true;	
		} else {
			Log.e(TAG, "mDrawing is null so saving a null thumbnail");
		}
	}

	@Override
	protected void onPause() {
        Log.w(TAG, "Pausing");
		mToDos.getTracker().onPause();
		if (mPic != null) {
			mToDos.ctxPost(new Saver<>(mPic));
			// A thumbnail is taken only when none is current and no rewound strokes await commit.
			if (!mThumbnailed && !mSeekModel.committable()) {
				saveThumbnail();
	        }
			if (isFinishing()) {
				mToDos.ctxPost(new TileOps.FinishTask<EditorActivity>());
			}
		}
		if (mSeeker != null) {
			mSeeker.onPause();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onShowBrush);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onHideBrush);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onRedrawNeeded);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onBrushSizeChange);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onOpacityChange);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onGestureCompleted);
		if (mDrawing != null) {
			mDrawing.onPause(this);
		}
		if (mPic != null) {
			mPic.onPause(this);
		} else {
			Log.i(TAG, "mPic doesn't exist yet so can't pause");
		}
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onColoursEditabilityChange);
        super.onPause();
        Log.w(TAG, "Paused");
    }

	@Override
	protected void onResume() {
        Log.i(TAG, "Resuming");
		super.onResume();
		IntentFilter editability = new IntentFilter(ColourTracker.EDITABILITY_CHANGE);
		LocalBroadcastManager.getInstance(this).registerReceiver(onColoursEditabilityChange, editability);

		if (mPic != null) {
			mPic.onResume(this);
		} else {
			Log.i(TAG, "mPic doesn't exist yet so can't resume");
		}
		if (mDrawing != null) {
			mDrawing.onResume(this);
		}
		{
			IntentFilter gestureCompleted = new IntentFilter(GestureCompletedEmitter
					.GESTURE_COMPLETED_INTENT);
			LocalBroadcastManager.getInstance(this).registerReceiver(onGestureCompleted,
			                                                         gestureCompleted);
		}
		{
			IntentFilter opacityChange = new IntentFilter(OpacityBar.OPACITY_CHANGE_INTENT);
			LocalBroadcastManager.getInstance(this).registerReceiver(onOpacityChange,
			                                                         opacityChange);
		}
		{
			IntentFilter brushSizeChange = new IntentFilter(BrushBar.BRUSH_SIZE_CHANGE_INTENT);
			LocalBroadcastManager.getInstance(this).registerReceiver(onBrushSizeChange,
			                                                         brushSizeChange);
		}
		{
			IntentFilter redrawNeeded = new IntentFilter(StrokeOps.REDRAW_NEEDED);
			LocalBroadcastManager.getInstance(this).registerReceiver(onRedrawNeeded,
			                                                         redrawNeeded);
		}
		{
			IntentFilter showBrushView = new IntentFilter(ExpandableBrushView.SHOW);
			LocalBroadcastManager.getInstance(this).registerReceiver(onShowBrush,
			                                                         showBrushView);
		}
		{
			IntentFilter hideBrushView = new IntentFilter(ExpandableBrushView.HIDE);
			LocalBroadcastManager.getInstance(this).registerReceiver(onHideBrush,
			                                                         hideBrushView);
		}
		
		if (mSeeker != null) {
			mSeeker.onResume();
		}
		
		mToDos.getTracker().onResume();
		Log.i(TAG, "Resumed");
	}

	/**
	 * Detaches the shared brush preview from every tracked action layout, and collapses each
	 * expanded item other than newOne.
	 */
	private void closeOthers(MenuItem newOne) {
		for (Map.Entry<MenuItem, Boolean> entry : mAllMenuItems.entrySet()) {
			ActionLayout actionView = (ActionLayout) entry.getKey().getActionView();
			actionView.removeBrush();
			if (newOne != entry.getKey() && entry.getKey().isActionViewExpanded()) {
				entry.getKey().collapseActionView();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mPanningAndScaling = false;
		int id = item.getItemId();

		closeOthers(item);
		if (mAllMenuItems.keySet().contains(item)) {
			item.expandActionView();
			((ActionLayout)item.getActionView()).setBrushView(mActionBrushView);
			if (id != R.id.pan_scale) {
				if (mCurOrd2Brush != null && mPic != null && mPic.ord() == mCurOrd2Brush.fst()) {
					updateBrushStatus(mCurOrd2Brush.snd());
				}
				return true;
			}
		}

		switch (id) {
		case R.id.settings: {
				if (mPic == null) {
					Log.e(TAG, "onOptionsItemSelected. mPic not initialised");
				} else {
					Intent intent = new Intent(EditorActivity.this, EditorPreferenceActivity.class);
					intent.putExtra(EditorPreferenceActivity.TITLE, mPic.getTitle());
					startActivityForResult(intent, SETTINGS);
				}
				return true;
			}
		// Pan/scale passes through the tracked-item branch to here, which switches touch routing
		// to the gesture detectors.
		case R.id.pan_scale: {
			mPanningAndScaling = true;
				return true;
			}
		// Publishing first settles any undo state, then finishes with PUBLISHED availability and
		// queues the share through onPublishChange.
		case R.id.share: {
			
			if (mPic != null) {
				Rtu.dialogBuilder(EditorActivity.this, R.string.publish_title)
				.setMessage(Html.fromHtml(getString(R.string.publish_explanation)))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.publish), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	tryCommit(COMMIT_UNDO_DIALOG).then(new DoneCallback<Boolean>() {
							@Override
							public void onDone(Boolean result) {
								Intent returnIntent = getIntent();
								returnIntent.putExtra(AVAILABILITY, Availability.PUBLISHED.idx());
								setResult(RESULT_OK, returnIntent);
								onPublishChange(Availability.PUBLISHED);
								finish();
							}
						});
				    }
				})
				.setNegativeButton(getString(R.string.dont_publish), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	
				    }
				}).show();
			} else {
				Rtu.toast(EditorActivity.this, getString(R.string.not_ready));
			}
			
			return true;
			
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Applies the title edited in the settings screen.
            case SETTINGS:
                if(resultCode == RESULT_OK){
                	mPic.setTitle(data.getStringExtra(EditorPreferenceActivity.TITLE));
                }
                break;
        }
    }

	@Override
	protected void onDestroy() {
		Log.i(TAG, "Destroying");


			if (mBigBrushView != null) {
				mBigBrushView.destroy();
				mBigBrushView = null;
			}
			if (mActionBrushView != null) {
				mActionBrushView.destroy();
				mActionBrushView = null;
			}
			
	        mActionsCreatedPromise = null;
	        mActionsCreated = null;

	        mLoadedPromise = null;
	        mLoaded = null;

	        mOrientationKnownPromise = null;
	        mOrientationKnown = null;

		    mSizeKnownPromise = null;
		    mSizeKnown = null;

		    mHeapFiller = null;
		    mRunning = false;

		    mUITransforms = null;
		    mDrawing.promise().always(new AlwaysCallback<Void, Void>() {
			    @Override
			    public void onAlways(Promise.State state, Void resolved, Void rejected) {
				    Log.i(TAG, "mDrawing.onAlways");
					if (mDrawing != null) {
						mDrawing.onDestroy();
						mDrawing = null;
					}
					if (mPic != null) {
				    	mPic.onDestroy();
					    mPic = null;
				    }
				    Log.i(TAG, "mDrawing.onAlways. done");
			    }
		    });

			if (mSeekModel != null) {
			    mSeekModel.onDestroy();
			    mSeekModel = null;
			}

		Log.i(TAG, "about to invoke ClientFgTransactionTask.endOperation()");
		// Pairs with the starting load posted by loadOrientationAndSizeKnown or initTile.
		if (mQueuedStartingOperation) {
			mToDos.ctxPost(new TileOps.FinishClientFgTransactionTask<>());
		}

	    super.onDestroy();
		Log.i(TAG, "onDestroy. start&. "+toString());
	}

	/**
	 * Plots strokes into the Picture's renderer with the current transform. Returns true when
	 * there is no draw state, or when its last end equals its index; drawMe stores the result in
	 * mCommitted, and false makes onDraw render the pending path.
	 */
	public boolean plotSplines(final Plotter<Bitmap, Canvas> plotter) {
		boolean rtn = true;
		if (plotter == null) {
			Log.e(TAG, "plotter is null");
		} else {

			final Plotter.DrawState state = plotter.plot(mDrawing, mDrawing.renderer(), transform());
			// The brush state reported by the plot is applied on the UI thread, and only while the
			// activity is running, strokes were drawn and the size bar exists.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mRunning) {
						if (state != null && state.getStrokeCnt() > 0 && mBrushBar != null) {
							int brushSize = state.getBrushSize();
							int opacity = state.getOpacity();
							Colour col = state.getCol();
							updateBrushStatus(brushSize, opacity, col);
							mRenderLife.stop();
						}
					}
				}
			});
			rtn = (state == null || state.getLastEnd() == state.getIdx());
		}
		
		return rtn;

	}

	
	/**
	 * Reads opacity, size and colour back from the picture and optionally pushes them to the bars
	 * and the colour list. It then updates both brush previews, invalidating them only when a
	 * setter reports a change.
	 */
	private void updateBrushStatus(
			boolean updateOpacityUI,
			boolean updateBrushSizeUI,
			boolean overrideColUI) {
		int opacity = mPic.getOpacity();
		int brushSize = mPic.getBrushSize();
		Colour col = mPic.getSelectedColour();
		if (updateOpacityUI) {
			setOpacity(opacity);
		}
		if (updateBrushSizeUI) {
			setBrushSize(brushSize);
		}
		if (overrideColUI) {
			setSelectedColour(mPic.getSelectedCol());
			mColoursAdapter.notifyDataSetChanged();		
		}
		boolean updated = mActionBrushView.setOpacity(opacity);
		if (mBigBrushView != null) updated |= mBigBrushView.setOpacity(opacity);
		// Java monitors are reentrant, so the nested lock taken inside transform() does not block
		// here.
		synchronized (mTransformLockObject) {
			TransformToScreen transform = transform();
			updated |= mActionBrushView.setBrushSize(brushSize, transform.magFactor());
			if (mBigBrushView != null) {
				updated |= mBigBrushView.setBrushSize(brushSize, transform.magFactor());
			}

			if (col != null) {
				updated |= mActionBrushView.setColour(col);
				if (mBigBrushView != null)
					updated |= mBigBrushView.setColour(col);
			} else {
				Log.e(TAG, "updateBrushStatus. no colour");
			}

			if (updated) {
				mActionBrushView.invalidate();
				if (mBigBrushView != null) mBigBrushView.invalidate();
			}
		}
	}

	private void updateBrushStatus(int brushSize, int opacity, Colour col) {
		// Writes the brush into the picture and refreshes both bars. The colour list is refreshed
		// only when the colour id differs from the currently selected one.
		boolean overrideCol = !(Rtu.safeEq(mPic.getSelectedColId(), col.getColId()));
		mPic.setSelectedCol(col);
		mPic.setBrushSize(brushSize);
		mPic.setOpacity(opacity);
		updateBrushStatus(true, true, overrideCol);
	}

	private void updateBrushStatus(Brush brush) {
		updateBrushStatus(brush.size(), brush.opacity(), brush.col());
	}

	private void setOpacity(int opacity) {
		mOpacityBar.setOpacity(opacity);
	}

	public void setBrushSize(int brushSize) {
		mBrushBar.setBrushSize(brushSize);
	}

	/**
	 * SurfaceView that holds the tile bitmap. It reports its size, creates the renderer on surface
	 * changes, starts and joins the draw thread, and turns touches into strokes. Its bitmap is
	 * allocated lazily from mPendingDims when src or dst is first called after a size change.
	 */
	public class Picture extends SurfaceView implements SurfaceHolder.Callback, DrawMe,
	                                                    DrawingSrcAndDst<Bitmap, Canvas>, Scaler, Promiser<Void, Void, Void> {
		/**
		 * Last surface size, used after the draw thread starts to replay sizeChange.
		 */
		private Ii<Integer, Integer> mSize = null;
		/**
		 * Volatile because surfaceChanged writes it while setupCanvas, reached through src and
		 * dst, may read it from another thread.
		 */
		private volatile Ii<Integer, Integer> mPendingDims = null;
		
		private Bitmap mBitmap;
		private DrawThread mThread;
		/**
		 * Result of the last plotSplines; false makes onDraw also render the uncommitted path.
		 */
		private boolean mCommitted = true;
		private RenderEngine<Canvas> mPath;
        /**
         * Draws a frame immediately, outside the draw thread, but only while a pan gesture is in
         * progress.
         */
        private BroadcastReceiver onReshow = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReshow");
                if (!mPanner.gesturing()) return;
                SurfaceHolder holder = getHolder();
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        drawMe(canvas);
                    }
                } finally {
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }

            }
        };
		/**
		 * Both are recreated on each surfaceCreated. mSurfaced resolves on the first
		 * surfaceChanged after that, and mSurfaceDestroyed resolves in surfaceDestroyed.
		 */
		private Deferred<Void, Void, Void> mSurfaced;
		private Deferred<Void, Void, Void> mSurfaceDestroyed;

	    public Picture(Context context) {
	        super(context);
	        setFocusable(true);
	        getHolder().addCallback(this);
			// onReshow is registered from construction on.
			onResume(context);

	    }

		public void onResume(Context context) {
			// Unregistering first keeps repeated resumes from registering onReshow twice.
			onPause(context);
			IntentFilter redrawRequired = new IntentFilter(TEMP_TRANSFORM_REQUIRED);
			LocalBroadcastManager.getInstance(EditorActivity.this).
					registerReceiver(onReshow, redrawRequired);
		}

		public void onPause(Context context) {
			LocalBroadcastManager.getInstance(EditorActivity.this).unregisterReceiver(onReshow);
		}

		public RenderEngine<Canvas> renderer() {
			return mPath;
		}

		public boolean ready() {
			return mBitmap != null;
		}

		@Override
		public Bitmap scale(int width, int height) {
			// Goes through src, so a pending size change allocates the bitmap first.
			return Bitmap.createScaledBitmap(src(), width, height, true);
		}

		public void onDestroy() {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldW, int oldH) {
			super.onSizeChanged(w, h, oldW, oldH);

			// Notifies only while mSizeKnown is pending; the orientation check happens in
			// onCreate's progress callback.
			if (mSizeKnown.isPending()) {
				// only notify if we're listening, otherwise the notification is unexpected
				mSizeKnown.notify(new Vector2D(w, h));
			}
		}		
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Records the new size for setupCanvas, resizes the shared position rect and refreshes
			// both listeners with it. It then replaces the renderer, sized from the view's width
			// and height.
			mPendingDims = new Ii<>(width, height);
            Log.i(TAG, "onSizeChanged: "+mPendingDims);
            mPositionScale.set(0, 0, width, height);
		    if (mPanListener.hasVal()) mPanListener.val().updatePosRect(mPositionScale);
		    if (mScalerListener.hasVal()) mScalerListener.val().updatePosRect(mPositionScale);
			mSize = new Ii<>(width, height);
			Ii<Integer, Integer> drawingDims
					= new Ii<>(mDrawing.getWidth(), mDrawing.getHeight());
		    if (mPath != null) {
			    Log.a(TAG, "mPath should have been destoyed already");
			    mPath.destroy();
		    }
			Log.i(TAG, "surfaceChanged: "+drawingDims);
		    mPath = RenderEngineFactory.inst(mMetrics, drawingDims.fst(), drawingDims.snd(),
		                                     mPixelRatio);
	        // Rescales the stroke data and requests a redraw at the new size.
	        sizeChange(width, height, mPixelRatio);

			// Only the first change after surfaceCreated resolves the deferred; later changes skip
			// it.
			if (mSurfaced.isPending()) {
				mSurfaced.resolve(null);
			}
		}
	        
	    @Override
	    public void drawMe(Canvas canvas) {
	        synchronized (mPic.getStrokes()) {
	        	mCommitted = plotSplines(mPic.getStrokes().getStrokes());
	        }
	        onDraw(canvas);
	    }
	    
	    private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	    
	    
	    @Override
	    protected void onDraw(Canvas canvas) {
			if (mBitmap != null && mPositionScale != null) {
				// White background, then the bitmap stretched into mPositionScale.
				canvas.drawColor(0xffffffff);
				canvas.drawBitmap(mBitmap, null, mPositionScale, mBitmapPaint);
			}
	        if (!mCommitted) {
	            commitPath(canvas);
	        }
	    }

	    public void commitPath(Canvas canvas) {

			mPath.render(canvas);
		}
	    
	    private float mX, mY;
	    /**
	     * As the touch movement needs to be connected to the tile drawing, the distance are
	     * transformed from screen units to 'co-ordinate in drawing' units
	     */
	    private static final float TOUCH_TOLERANCE = 4;

	    /**
	     * True between an accepted touchStart and touchUp; move and up events are ignored
	     * otherwise.
	     */
	    private boolean stroking = false;
	    
	    /**
	     * Does nothing when editing is locked. With the rewind view open and rewound strokes
	     * pending, it asks whether to keep or restore instead of drawing. A brush remembered for
	     * the current ordinal is applied once and cleared, and the seek model is committed before
	     * the stroke begins.
	     */
	    private void touchStart(float x, float y) throws InvalidStateException {
	    	if (mSeekModel == null || !mSeekModel.isModifiable()) {
	    		return;
	    	}
			if (rewindAction != null && rewindAction.isActionViewExpanded()) {
				if (mSeekModel != null & mSeekModel.committable()) {
					mCommittable = null;
					showDialog(COMMIT_UNDO_DIALOG);
					return;
				}
			}
		    
		    Brush brush = null;
		    if (mCurOrd2Brush != null && mCurOrd2Brush.fst() == mPic.ord()) {
		    	brush = mCurOrd2Brush.snd();
		    	updateBrushStatus(brush);
		    	mCurOrd2Brush = null;
		    }
		    
			mSeekModel.commit(EditorActivity.this);
			if (mPic != null) {
				mPic.startStroke(EditorActivity.this, x, y, brush);
				
				mX = x;
				mY = y;
				stroking = true;
			}
	    }
	    
	    /**
	     * Moves shorter than the tolerance on both axes are dropped without updating mX and mY, so
	     * small moves add up. Otherwise the segment ends at the midpoint: going from (10,10) to
	     * (16,10) gives dx 6 ≥ 4, so the stroke reaches (13,10) and (16,10) becomes the last
	     * point.
	     */
	    private void touchMove(float x, float y) throws InvalidStateException {
	    	if (!stroking) return;

	        float dx = Math.abs(x - mX);
	        float dy = Math.abs(y - mY);
	        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	            float xx = (mX + x)/2;
	            float yy = (mY + y)/2;
			    mPic.augmentStroke(EditorActivity.this, mX, mY, xx, yy);
	            mX = x;
	            mY = y;	
	        }
	    }
	    
	    private void touchUp(float x, float y) throws InvalidStateException {
	    	if (!stroking) return;
	        Log.v(TAG, "Picture.touch_up");
			// Closes the stroke from the last accepted point to the release point.
			mPic.endStroke(EditorActivity.this, mX, mY, x, y);
	        stroking = false;
	    }

	    /**
	     * Set by surfaceDestroyed and cleared by surfaceCreated; it stops startDrawing from
	     * starting a thread without a surface.
	     */
	    private boolean mDestroyed = false;
	    
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
			if (mPic == null)
				return true;

			if (mPanner == null || mScaler == null) {
				// gesture detectors aren't set up yet, so do nothing
				return true;
			}

			try {
				if (mPanningAndScaling) {
					if (!mPanner.onTouchEvent(event)) {
						mScaler.onTouchEvent(event);
					}
		    		return true;
				} else {
					if (!mPic.published() && mPic.getOpacity() != 0) {
						// Any drawing touch makes the saved thumbnail stale.
						mThumbnailed = false;

						float x = mUITransforms.fromScreenX(event.getX());
				        float y = mUITransforms.fromScreenY(event.getY()); 
				        
				        switch (event.getAction()) {
				            case MotionEvent.ACTION_DOWN:
				            	touchStart(x, y);
				                break;
				            case MotionEvent.ACTION_MOVE:
				            	touchMove(x, y);
				                break;
				            case MotionEvent.ACTION_UP:
				            	touchUp(x, y);
				                break;
				        }
					} else {
						// On locked tiles a notice is shown once per lift, not on every move.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Rtu.toast(EditorActivity.this,
							                     getString(R.string.no_editing));
						}
					}
				}
			} catch (InvalidStateException ex) {
				Log.e(TAG, ex);
			}
			return true;
	    }

	    /**
	     * Once the surface is ready, starts a single draw thread if strokes exist and the surface
	     * is alive, and starts seeker playback. Returns mSurfaced itself.
	     */
	    public Promise<Void, Void, Void> startDrawing(final TileOps pic) {
	    	mSurfaced.then(new DonePipe<Void, Void, Void, Void>() {
				@Override
				public Promise<Void, Void, Void> pipeDone(Void result) {
					Log.i(TAG, "startDrawing&. "+EditorActivity.this.toString()+" pic: "+pic.toString());
					if (mThread == null && mPic.getStrokes() != null) {
						if (mDestroyed) {
							Log.i(TAG, "startDrawing&. not starting thread as surface has been destroyed");
						} else {
							mThread = new DrawThread(getHolder(), pic, mDrawing);
							mThread.setRunning(true);
							Log.i(TAG, "startDrawing. nearly there&");
							mThread.start();
							mSeeker.play(2000);
						}
					} else {
						Log.i(TAG, "startDrawing&. thread already exists or strokes don't");
					}
					return mSurfaced.promise();
				}
			});
			return mSurfaced;
	    }

	    @Override
	    public void surfaceCreated(SurfaceHolder holder) {
	    	Log.i(TAG, "surfaceCreated&. start. "+EditorActivity.this.toString());
			mDestroyed = false;
			mSurfaced = new DeferredObject<>();
			mSurfaceDestroyed = new DeferredObject<>();

			// The seeker exists only after finaliseInitialisation, so a recreated surface restarts
			// drawing, while a first surface waits for that method instead.
			if (mSeeker != null) {
				startDrawing(mPic);
			}
	    }
	    @Override
	    public void surfaceDestroyed(SurfaceHolder holder) {
	    	Log.i(TAG, "surfaceDestroyed&. start "+EditorActivity.this.toString());
			mDestroyed = true;
	        {
	        	if (mThread != null) {
			        // set running to false so run loop stops on catching interrupt
			        mThread.setRunning(false);
					boolean retry = true;

					while (retry) {
			        	try {
                            if (mPic == null) {
                                Log.e(TAG, "mPic is null");
                            } else if (mPic.getStrokes() == null) {
                                Log.e(TAG, "strokes are null");
                            }
				            // notify requires holding the strokes monitor, hence the synchronized
				            // block.
				            synchronized (mPic.getStrokes()) {
				        	    mPic.getStrokes().notify();
				            }
				        	mThread.join();
							Log.i(TAG, "surfaceDestroyed&. joined. "+EditorActivity.this.toString());

							mThread = null;
							retry = false;
				        } catch (InterruptedException e) {
					       Log.e(TAG, e);
				        }
					}
					{
						Log.i(TAG, "destroying path");
						mPath.destroy();
						mPath = null;
						Log.i(TAG, "destroy strokes");
					}
	        	} else {
	        		Log.i(TAG, "surfaceDestroyed&. no thread. doing nothing");
	        	}

				mSurfaceDestroyed.resolve(null);
				Log.i(TAG, "surfaceDestroyed&. finished");

	        }
	    }

		/**
		 * Allocates a fresh ARGB_8888 bitmap and canvas for the pending size and clears the
		 * pending dims, so allocation happens once per size change. With nothing pending, the old
		 * bitmap is kept.
		 */
		private void setupCanvas() {
			final Ii<Integer, Integer> dims = mPendingDims;
			if (dims != null) {
				EditorActivity.this.mCanvas = null;
				Log.i(TAG, "setupCanvas. pending dims: "+dims);
				mBitmap = Bitmap.createBitmap(dims.fst(), dims.snd(),
				                              Bitmap.Config.ARGB_8888);
				mCanvas = new Canvas(mBitmap) {
					@Override
					public void drawColor(int color) {
						super.drawColor(color);
					}
				};
				mPendingDims = null;
			}
		}

		@Override
		public Bitmap src() {
			setupCanvas();
			return mBitmap;
	    }

		@Override
		public Canvas dst() {
			setupCanvas();
			return mCanvas;
		}

		@Override
		public Ii<Integer, Integer> dims() {
			return new Ii<>(getWidth(), getHeight());
		}

		@Override
		public void close()
				throws Exception {
    
			// Closing is not supported for this source and destination.
			throw new UnsupportedOperationException();
		}

        @Override
        public Promise<Void, Void, Void> promise() {
            // Exposes surface destruction as this Promiser's promise; onDestroy uses it to delay
            // freeing resources.
            return mSurfaceDestroyed;
        }
	}
	/**
	 * Id of the tile being edited, set from the extras or from the loaded tile, and saved across
	 * instances.
	 */
	private String mTileId = null;

	
    /**
     * Writes the new size into the picture, refreshes the size bar and the previews, and remembers
     * the brush for the current ordinal.
     */
    private BroadcastReceiver onBrushSizeChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			if (mPic == null) {
				return;
			}
			// locally redrawing and other threads do other stuff
            mPic.setBrushSize(Math.round(intent.getFloatExtra(BrushBar.BRUSH_SIZE, mPic.getBrushSize())));
            updateBrushStatus(false, true, false);
			mCurOrd2Brush = new Ii<>(mPic.ord(), mPic.curBrush());
        }
    };

    
    /**
     * Same as the size receiver, but for opacity; a missing extra keeps the current value.
     */
    private BroadcastReceiver onOpacityChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			if (mPic == null) {
				return;
			}
			// locally redrawing and other threads do other stuff
            mPic.setOpacity(intent.getIntExtra(OpacityBar.OPACITY, mPic.getOpacity()));
            updateBrushStatus(true, false, false);
			mCurOrd2Brush = new Ii<>(mPic.ord(), mPic.curBrush());
        }
    };

    private BroadcastReceiver onRedrawNeeded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			if (mPic == null) {
				return;
			}
            // Without LAST_STROKE, redraws up to the last stroke, index numStrokes-1.
            int end = intent.getIntExtra(StrokeOps.LAST_STROKE,
					mPic.getStrokes().numStrokes()-1);
            
            redrawNewEnd(end);
        }
    };

	private BroadcastReceiver onShowBrush = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mPic == null) {
				return;
			}
			// redrawing locally and other threads do other stuff
			showBrushView(mPic.getOpacity(), mPic.getBrushSize(), mPic.getSelectedColour());
		}			
	};
	
	
	private BroadcastReceiver onHideBrush = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			hideBrushView();			
		}			
	};

    
    /**
     * Rescales the stroke data to the new surface size and density, then requests a redraw, all
     * under the strokes monitor.
     */
    public void sizeChange(int newWidth, int newHeight, double pixelRatio) {
		if (mPic != null) {
			synchronized (mPic.getStrokes()) {
				Log.i(TAG, "before sizeChange");
				mPic.getStrokes().sizeChange(newWidth, newHeight, pixelRatio);
				Log.i(TAG, "sizeChange redraw");
				mPic.getStrokes().redraw();
			}
		} else {
			Log.i(TAG, "pix is null");
		}
	}


    /**
     * Used after a transform change: rebuilds what is already drawn, then requests a redraw.
     */
    public void redrawDrawn() {
		if (mPic != null) {
	        synchronized (mPic.getStrokes()) {
	            mPic.getStrokes().redrawDrawn();
	            mPic.getStrokes().redraw();
	        }
	    }
    }

    
    
    /**
     * Starts the render heartbeat before redrawing to the new end; plotSplines stops it once drawn
     * strokes are reported.
     */
    public void redrawNewEnd(int end) {
		if (mPic != null) {

	        synchronized (mPic.getStrokes()) {
	        	mRenderLife.start();
	            mPic.getStrokes().redrawNewEnd(end);
	            mPic.getStrokes().redraw();
	        }

		}
	}

	/**
	 * Adds a large brush preview above the Picture, at index 1 with a higher elevation. A second
	 * show while one is visible does nothing.
	 */
	private void showBrushView(int opacity, int brushSize, Colour col) {
		if (mBigBrushView == null) {
			Log.i(TAG, "showing");
			mBigBrushView = new BigBrushView(EditorActivity.this);
			mBigBrushView.setOpacity(opacity);
			mBigBrushView.setBrushSize(brushSize, transform().magFactor());
			mBigBrushView.setColour(col);
			mPicLayout.addView(mBigBrushView, 1);
			ViewCompat.setElevation(mBigBrushView, 2);
			FrameLayout.LayoutParams frmLayout = (FrameLayout.LayoutParams) mBigBrushView.getLayoutParams();
			frmLayout.gravity = Gravity.CENTER;
			mBigBrushView.setLayoutParams(frmLayout);
		}
	}

	/**
	 * Removes the view at index 1, where showBrushView placed the preview.
	 */
	private void hideBrushView() {
		Log.i(TAG, "hiding");
		if (mBigBrushView != null) {
			mPicLayout.removeViewAt(1);
			mBigBrushView.destroy();
			mBigBrushView = null;
		}
	}

	
	private BroadcastReceiver onColoursEditabilityChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mColoursAdapter != null) {
				mColoursAdapter.notifyDataSetChanged();
			}
		}			
	};
	
	
    /**
     * Builds the gesture's final offset and magnification, defaulting to (0,0) and 1. A result
     * equal to the current transform is ignored; otherwise it is installed and the already drawn
     * strokes are redrawn.
     */
    private BroadcastReceiver onGestureCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			if (mPic == null) {
				Log.e(TAG, "if mPic isn't defined neither should be the gesture detector");
			}
        	Vector2D offset = new Vector2D(
					intent.getFloatExtra(GestureCompletedEmitter.GESTURE_OFFSET_X, 0),
					intent.getFloatExtra(GestureCompletedEmitter.GESTURE_OFFSET_Y, 0));

        	float magFactor = intent.getFloatExtra(GestureCompletedEmitter.GESTURE_MAG_FACTOR, 1);


  	if (offset.equals(mTransform.offset()) && magFactor == mTransform.magFactor()) {
    			Log.i(TAG, "unchanged transform in onGestureCompleted");
		        return;
	} else {
    		Log.i(TAG, "gesture completed. off: "+offset.x()+","+offset.y()+" mag: " +
			    magFactor
    				);
    		
		}

    		
        	copyTransform(new TransformToScreen(offset, magFactor));
        	redrawDrawn();
    		
        }
    };

    @Override
    public void onPublishChange(Availability availability) {
		// A published tile gets a fresh share id; otherwise null is passed.
		final String uuidV4 = availability == Availability.PUBLISHED ?
				Rtu.strippedUuidV4() : null;
		mToDos.ctxPost(new EditorSharer<EditorActivity>(mPic, uuidV4));
    }

	/**
	 * Feeds the colour strip. The item count is the picture's colour count, and each view is a
	 * LocalColButton for the colour at the mapped physical position.
	 */
	private class ColoursAdapter extends BaseAdapter {
		/**
		 * Weak, so the adapter does not keep a recycled button alive; used to unhighlight the
		 * previous selection.
		 */
		private WeakReference<LocalColButton> checkedBut = new WeakReference<>(null);
		private LayoutInflater inflater;

		public ColoursAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if (mPic != null) {
				return mPic.numCols();
			}
			return 0;
		}

		/**
		 * When the selection changes, refreshes the previously checked button and selects pos. It
		 * then refreshes this button, and remembers it if it shows the selected colour.
		 */
		private void setChecked(int pos, LocalColButton button) {
			if (pos != getSelectedColour()) {
				LocalColButton prevChecked = checkedBut.get();
				if (prevChecked != null) {
					updateSel(prevChecked, pos);
				}
				selectSaveColour(pos);
			}
			updateSel(button, pos);
			if (button.getPosition() == pos) {
				checkedBut = new WeakReference<>(button);
			}
		}

		/**
		 * Buttons for other colours stay enabled; the selected one is enabled only if its colour
		 * is editable.
		 */
		private void updateSel(LocalColButton button, int selectedPos) {
			if (button.getPosition() != selectedPos) {
				button.setEnabled(true);
			} else {
				button.setEnabled(mPic.isEditableCol(selectedPos));
			}
			button.updateSel(selectedPos);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Adapter positions are logical, while buttons and colour lookups use the physical
			// index.
			int physPos = mPic.log2Phys(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.local_col, null);
			}
			if (mPic == null) {
				return convertView;
			}
			final LocalColButton colBut = (LocalColButton) convertView.findViewById(R.id.colour_button);
			colBut.finishInit(convertView, R.id.colour_button, physPos);
			final int colourVal = mPic.getCol(physPos).rgb();
			colBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = colBut.getPosition();
					// Tapping the already selected colour opens the editor, offering Delete only
					// for deletable colours; deleting falls back to colour 0.
					if (getSelectedColour() == pos) {
						final Colour col = mPic.getCol(pos);
						pickColour(pos, colourVal, null, new Runnable() {
							@Override
							public void run() {
								mPic.delCol(col.getColId());
								selectSaveColour(0);
								mColoursAdapter.notifyDataSetChanged();
							}
						}, mPic.isDeleteableCol(pos) ? getString(R.string.delete) : null);
					}
					ColoursAdapter.this.setChecked(colBut.getPosition(), colBut);
				}
			});
			// Each bind re-applies the selection state, since convertView may be recycled from
			// another position.
			setChecked(getSelectedColour(), colBut);
			colBut.setDrawable(new ColorDrawable(colourVal));
			return convertView;
		}

		/**
		 * Items and ids are simply the position.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
