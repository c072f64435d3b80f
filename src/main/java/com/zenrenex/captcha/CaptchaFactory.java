/*
 * Builds each captcha for the button as a promise: it asks the model for a new id, fetches the
 * image bytes for that id, decodes them into a drawable, and resolves with the id and drawable
 * together. Failures come back tagged with the request's sequence number. Only the latest request
 * delivers. Starting another request, or saving instance state, rejects the tracked deferred, and
 * a stale chain then rejects its caller with CancelledException instead of delivering its image.
 */
package com.zenrenex.captcha;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.zenrenex.ui.CancelledException;
import com.zenrenex.util.AsyncFactory;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;

import org.jdeferred.DeferredManager;
import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class CaptchaFactory
        implements AsyncFactory<Ii<Resources, Integer>, Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void> {

    private static final String TAG = CaptchaFactory.class.getName();
    private final CaptchaModel mModel;
    /**
     * Deferred of the latest inst call; rejecting it marks that call's chain as stale.
     */
    private DeferredObject<Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void> mPending;
    private DeferredManager mDeferredMgr;

    public CaptchaFactory(CaptchaModel model) {
        mDeferredMgr = new AndroidDeferredManager();
        mPending = null;
        mModel = model;
    }

    @Override
    public Promise<Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void> inst(final Ii<Resources, Integer> resSeq) {

        // Only a still-pending earlier request is rejected, tagged with this new call's sequence;
        // the old chain notices it no longer pends once its id and image arrive.
        if (mPending != null && mPending.isPending()) {
            Log.i(TAG, "inst. cancelling previous request");
            mPending.reject(new Ii<Integer, Exception>(resSeq.snd(), new CancelledException()));
        }

        // A final local lets this call's callbacks check their own deferred even after a later
        // call replaces mPending.
        final DeferredObject<Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void> deferred =
                mPending = new DeferredObject<>();

        // generate captcha id
        Promise<Uri, Exception, Void> idPromise =
                mModel.generate();

        // gather captcha image
        Promise<Drawable, Exception, Void> drawablePromise = idPromise
                .then(new DonePipe<Uri, byte[], Exception, Void>() {
                    @Override
                    public Promise<byte[], Exception, Void> pipeDone(Uri id) {
                        // Runs only after generate resolves; a failure in either step skips the
                        // decoding.
                        return mModel.retrieve(id);
                    }
                })
                .then(new DonePipe<byte[], Drawable, Exception, Void>() {

                    @Override
                    public Promise<Drawable, Exception, Void> pipeDone(byte[] image) {
                        DeferredObject<Drawable, Exception, Void> def =
                                new DeferredObject<>();

                        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                        // Uses the resources passed in resSeq so the drawable gets their density.
                        BitmapDrawable drawable = new BitmapDrawable(resSeq.fst(), bitmap);

                        // resolve returns the already resolved deferred, which serves as the piped
                        // promise.
                        return def.resolve(drawable);
                    }
                });

        // package completed work
        if (mDeferredMgr == null) {
            // Covers an inst call made after onSaveInstanceState dropped the manager and before
            // any restore.
            mDeferredMgr = new AndroidDeferredManager();
        }
        // when waits for both promises, and any rejection goes to the fail pipe; drawablePromise
        // is itself built from idPromise, so generate runs once and its id is read again here.
        return (mDeferredMgr.when(idPromise, drawablePromise)
                .<Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void>then(new DonePipe<MultipleResults, Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void>() {
                         @Override
                         public Promise<Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void> pipeDone(MultipleResults results) {
                             if (results.size() != 2) {
                                 throw new IllegalArgumentException("A captcha id and drawable are required");
                             }

                             // Results follow the argument order of when: index 0 holds the id,
                             // index 1 the drawable.
                             final Uri id = (Uri) results.get(0).getResult();
                             final BitmapDrawable drawable = (BitmapDrawable) results.get(1).getResult();

                             // Still pending means no later inst or save replaced this request, so
                             // it resolves; otherwise the image is dropped and the caller gets
                             // CancelledException with this request's own sequence.
                             if (deferred != null && deferred.isPending()) {
                                 deferred.resolve(new Ii<>(id, drawable));
                                 return deferred;
                             } else {
                                 DeferredObject<Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void> deferred1 =
                                         new DeferredObject<>();
                                 deferred1.reject(new Ii<>(resSeq.snd(),
                                                           new CancelledException()));
                                 return deferred1;
                             }
                         }
                     },
                        new FailPipe<OneReject, Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void>() {
                            @Override
                            public Promise<Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void> pipeFail(OneReject reject) {
                                // pass the failure on with the sequence number
                                DeferredObject<Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void> deferred1 =
                                        new DeferredObject<>();
                                // The model's exception passes on unchanged, tagged with this
                                // request's sequence.
                                Exception e = (Exception) reject.getReject();
                                deferred1.reject(new Ii<>(resSeq.snd(), e));
                                return deferred1;
                            }
                        }));
    }

    public void onSaveInstanceState(Bundle bundle) {
        // cancel the pending request; the deferred manager is recreated on restore
        if (mPending != null && mPending.isPending()) {
            // The manager is dropped here; onRestoreInstanceState or the next inst call recreates
            // it.
            mPending.reject(new Ii<>(CaptchaButton.INVALID_SEQUENCE,
                                     new CancelledException()));
            // The cancelled chain's caller still sees its own sequence, not INVALID_SEQUENCE,
            // because the done pipe rejects with resSeq when it finds the deferred settled.
            mPending = null;
            mDeferredMgr = null;
        }
    }

    public void onRestoreInstanceState(Bundle bundle) {
        // Replaces the manager even when one already exists.
        mDeferredMgr = new AndroidDeferredManager();
    }
}
