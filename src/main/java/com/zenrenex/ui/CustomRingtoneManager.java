/*
 * A RingtoneManager that wraps each ringtone it returns in a RingInterface and remembers the
 * latest one, so stopPreviousRingtone can stop it.
 */
package com.zenrenex.ui;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class CustomRingtoneManager extends RingtoneManager {

	/**
	 * Each getRing call overwrites this, so only the most recently returned ringtone is stopped.
	 */
	protected RingInterface prev;
	private Context ctx;

	public class RingtoneWrapper implements RingInterface {
		Ringtone ringtone;
		
		public RingtoneWrapper(Ringtone ringtone){
			this.ringtone = ringtone;
		}
		
		@Override
		public void play() {
			ringtone.play();
		}

		@Override
		public void stop() {
			ringtone.stop();
		}
	}
	
	public CustomRingtoneManager(Activity ctx) {
		super(ctx);
		this.ctx = ctx;
	}
	
	/**
	 * The context is kept for the static Uri lookup in getRing.
	 */
	public CustomRingtoneManager(Context ctx) {
		super(ctx);
		this.ctx = ctx;
	}
	
	public RingInterface getRing(Uri ringtoneUri) {
		prev = new RingtoneWrapper(RingtoneManager.getRingtone(ctx, ringtoneUri));
		return prev;
	}

	public RingInterface getRing(int position) {
		prev = new RingtoneWrapper(getRingtone(position));
		return prev;
	}

	/**
	 * Stops only the remembered wrapper and does not call the superclass method.
	 */
	@Override
	public void stopPreviousRingtone() {
		if (prev != null){
			prev.stop();
		}
	}

}
