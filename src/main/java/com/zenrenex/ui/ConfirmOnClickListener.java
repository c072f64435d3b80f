/*
 * Builds click listeners that run a Confirmer's action. getConfirmDoer shows a dialog whose title
 * defaults to the activity title. Its positive button calls doIt with a callback that runs
 * changesAct and then disables the confirmer. Its negative button cancels and runs only
 * changesAct. When the confirmer is disabled, the click skips the dialog and runs changesAct.
 * getDoer calls doIt straight away with a callback that only disables.
 */
package com.zenrenex.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

public class ConfirmOnClickListener  {
	
	private static final String TAG = "zenrenex.ConfrimOnClickListener";
	
	private int mPositive, mNegative;
	
	private final Confirmer confirmer;
	private final Activity activity;
	
	private String mDialogTitle; 
	private Message mMessageGetter;
	private Runnable changesAct;
	
	public static interface Message {
		String getMessage();
	}
	
	/**
	 * All constructors chain to the last one: a missing changesAct becomes a no-op Runnable, and a
	 * fixed string is wrapped in a Message.
	 */
	public ConfirmOnClickListener(Activity activity,
			Confirmer confirmer, 
			final String pMessage, 
			int positive, 
			int negative){
		this(activity, confirmer, new Runnable(){
			@Override
			public void run() {
				// Do nothing
			}}, pMessage, positive, negative);
	}
	
	public ConfirmOnClickListener(Activity activity,
			Confirmer confirmer, 
			Runnable changesAct, 
			final String pMessage, 
			int positive, 
			int negative){
		this(activity, confirmer, changesAct, new Message(){

			@Override
			public String getMessage() {
				return pMessage;
			}}, positive,  negative);
	}
	
	public ConfirmOnClickListener(Activity activity,
			Confirmer confirmer, 
			Message pMessageGetter, 
			int positive, 
			int negative){
		this(activity, confirmer, new Runnable(){
			@Override
			public void run() {
				// Do nothing
			}}, pMessageGetter, positive, negative);
	}
	
	public ConfirmOnClickListener(Activity activity,
			Confirmer confirmer, 
			Runnable changesAct, 
			Message pMessageGetter, 
			int positive, 
			int negative){
		this.activity = activity;
		this.confirmer = confirmer;
		this.changesAct = changesAct;
		
		// The title is taken from the activity at construction; setTitle replaces it and returns
		// this for chaining.
		mDialogTitle = activity.getTitle().toString();
		
		mMessageGetter = pMessageGetter;
		mPositive = positive;
		mNegative = negative;
	}
	
	public ConfirmOnClickListener setTitle(String pDialogTitle){
		mDialogTitle = pDialogTitle;
		return this;
	}
	

	public View.OnClickListener getConfirmDoer() {
		return new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (!confirmer.isEnabled()){
					Log.e(TAG, "getConfirmDoer. confirmer is not enabled, even though it should be");
					changesAct.run();
					return;
				}
				// The message is fetched on every click, so a Message can report the current
				// state.
				Rtu.dialogBuilder(activity, mDialogTitle)
						.setMessage(mMessageGetter.getMessage())
						.setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								doItAndNext();
							}
						})
						.setNegativeButton(mNegative, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
		        		        dialog.cancel();
		        		        changesAct.run();
							}
						})
						.show();
			}
		};
	}

	public View.OnClickListener getDoer() {
		return new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				doIt();
			}
		};
	}

	
	/**
	 * The confirmer receives the callback and decides when to run it.
	 */
	private void doItAndNext(){
		// changesAct and enabled handled inside
		confirmer.doIt(new Runnable(){

			@Override
			public void run() {
				if (changesAct != null){
					changesAct.run();
				}
				// The flag is cleared only after changesAct has run.
				confirmer.setEnabled(false);
			}});
	}
	
	/**
	 * Unlike doItAndNext, this callback skips changesAct.
	 */
	private void doIt(){
		confirmer.doIt(new Runnable(){

			@Override
			public void run() {
				confirmer.setEnabled(false);
			}});
	}
}
