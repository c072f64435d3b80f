/*
 * Gates a feature on an enabled flag and, when it is off and a description resource was given,
 * asks the user through a dialog whether to install an upgrade app, opening its URL with an
 * ACTION_VIEW intent. inform runs onEnable when the feature is on, and otherwise onDisable after
 * the user declines, after the URL is opened, or when an error dialog's OK is pressed. The short
 * inform variant supplies a no-op for onEnable and finishing the activity for onDisable.
 */
package com.zenrenex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.zenrenex.R;

public class FeatureHelper
{
    private static final String TAG = FeatureHelper.class.getName();
    
    /**
     * All three ints are string resource ids: the upgrade URL, a format string for the prompt, and
     * the name of the app to install.
     */
    public FeatureHelper(boolean enabled, final int urlRes,
            final int desc, final int proName)
    {
        super();
        this.mEnabled = enabled;
        this.mUrlRes = urlRes;
        this.mProNameRes = proName;
        this.mDesc = desc;
    }
    
    /**
     * With the description at UNSET_DESC, inform never prompts and only runs onEnable or
     * onDisable.
     */
    public FeatureHelper(boolean enabled)
    {
        super();
        this.mEnabled = enabled;
        this.mUrlRes = UNSET_RES;
        this.mProNameRes = UNSET_RES;
        this.mDesc = UNSET_DESC;
    }
    
    private boolean mEnabled;
    private int mUrlRes;
    private int mDesc;
    private int mProNameRes;
    
    /**
     * -1 marks a resource id that was not supplied.
     */
    private static final int UNSET_RES = -1;
    private static final int UNSET_DESC = -1;
    
    public FeatureHelper setEnabled(boolean enabled)
    {
        this.mEnabled = enabled;
        return this;
    }
    
    /**
     * When the feature is off, the activity finishes once the user leaves the prompt, or at once
     * if there is no prompt.
     */
    public void inform(final Activity activity)
    {
        inform(activity, new Runnable() { public void run() {} },
                new Runnable() { public void run()
                {
                    activity.finish();}});
    }
    //onDisable - if disabled - else if canceled
    public void inform(final Activity activity,
            final Runnable onEnable,
            final Runnable onDisable)
    {
        // Only a disabled feature with a description gets the prompt; other cases fall through to
        // the direct callbacks below.
        if(this.mDesc != UNSET_DESC && !isEnabled())
        {
            AlertDialog.Builder bu = Rtu.dialogBuilder(activity, R.string.unsupported);
            
            // A result of 0 means the suggested app has this app's own name; that is only logged
            // and the prompt still shows.
            if(Rtu.safeStrCmp(
                    activity.getString(R.string.app_name),
                    activity.getString(this.mProNameRes), false) == 0)
            {
                Log.e(TAG,
                        "Features.inform suggesting using upgrades" +
                        " from one app to the same app");
            }
            
            // The description is a format string taking this app's name first and the upgrade's
            // name second, parsed as HTML. Not cancelable, so the dialog closes only through one
            // of its buttons.
            bu.setMessage(Html.fromHtml(
                       activity.getString(
                                   this.mDesc,
                                   activity.getString(R.string.app_name),
                                   activity.getString(this.mProNameRes))))
               .setCancelable(false)
               .setPositiveButton(activity.getString(R.string.install),
                new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // Declared outside the try so the catch block can name the URL that failed.
                       String url = null;
                       try
                       {
                           // With no URL resource there is nothing to open; an error dialog is
                           // shown and onDisable runs from its OK button.
                           if(mUrlRes == UNSET_RES)
                           {
                               Log.e(TAG,
                                       "no resource assigned for displaying prompt");
                               AlertDialog.Builder builder =
                                       Rtu.dialogBuilder(
                                               activity,
                                               R.string.error_title);
                               builder.setMessage(Html.fromHtml(
                                       activity.getString(R.string.unknown_upgrade_url)))
                                                .setCancelable(true)
                                                .setNeutralButton(activity.getString(R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id)
                                            {
                                               if(onDisable != null)
                                                   onDisable.run();
                                            }
                                });
                               builder.show();
                           }
                           else
                           {
                               url = activity.getString(mUrlRes);
                               Intent upgrade =
                                       new Intent(Intent.ACTION_VIEW);
                               upgrade.setData(Uri.parse(url));
                               
                               // Throws ActivityNotFoundException when nothing handles the URL;
                               // onDisable then runs from the error dialog instead of right after
                               // this call.
                               activity.startActivity(upgrade);
                               if(onDisable != null)
                                   onDisable.run();
                           }
                       }
                       catch(ActivityNotFoundException e)
                       {
                           Log.e(TAG, e, "no activity can handle this intent");
                           // This dialog is cancelable, so dismissing it without OK does not run
                           // onDisable.
                           AlertDialog.Builder builder = Rtu.dialogBuilder(activity, R.string.error_title);
                           final String fUrl = url;
                           builder.setMessage(Html.fromHtml(
                                   activity.getString(R.string.cant_install, fUrl)))
                              .setCancelable(true)
                              .setNeutralButton(activity.getString(R.string.ok),
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,
                                           int id)
                                   {
                                       if(onDisable != null)
                                           onDisable.run();
                                   }
                               }
                               );
                           builder.show();
                       }
                   }
               })
               .setNegativeButton(activity.getString(R.string.dont_install),
                new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog,
                           @SuppressWarnings("unused") int id)
                   {
                       if(onDisable != null)
                           onDisable.run();
                   }
               });
            bu.show();
        }
        else
        {
            // Reached when the feature is enabled or no description was set; no dialog is shown.
            if(isEnabled())
            {
                if(onEnable != null)
                    onEnable.run();
            }
            else
            {
                if(onDisable != null)
                    onDisable.run();
            }
        }
    }
    
    public boolean isEnabled()
    {
        return mEnabled;
    }
}
