/*
 * Scrolls a ScrollView on its own while a tracked position sits inside an edge zone. initX and
 * initY set each axis's min and max zones and a speed range, and updatePos stores the latest
 * position. start runs a timer every PERIOD ms that computes a step per axis, scrolls, and reports
 * the distance actually moved to the layout listener. An axis without both zones never scrolls,
 * and nothing scrolls before a position arrives.
 */
package com.zenrenex.ui;

import android.os.CountDownTimer;
import android.widget.ScrollView;

import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AutoScroller implements OnScrollChangedListener {

	private static final String TAG = "zenrenex.com:AutoScroller";
	/**
	 * Zones are stored as (threshold, outer end): scrolling begins once the position passes fst,
	 * and the step stops growing at snd.
	 */
	private Ii<Integer, Integer> maxX = null;
	private Ii<Integer, Integer> maxY = null;
	
	private Ii<Integer, Integer> minX = null;
	private Ii<Integer, Integer> minY = null;
	
	// speed range
	private Ii<Integer, Integer> xRange = null;
	private Ii<Integer, Integer> yRange = null;
	
	/**
	 * Latest position from updatePos, read on every tick; null until the first update.
	 */
	private Ii<Integer, Integer> pos = null;
	private CountDownTimer timer;

	private static final long PERIOD = 20; // ms
	
	// this is the minimum time the scroller will take to scroll from top to bottom (or side to side)
	private static final long MIN_SCROLL_PERIOD = 2000; // ms

	private ScrollView scrollView;
	
	// notified of the scrolls we perform
	private OnScrollChangedListener layout;
	/**
	 * Used only to size the speed ranges in initX and initY.
	 */
	private Integer height;
	private Integer width;
	
	public AutoScroller(ScrollView scrollView, int width, int height, OnScrollChangedListener layout) {
		Log.i(TAG, "AutoScroller constructor");
		this.scrollView = scrollView;
		this.layout = layout;

		this.height=height;
		this.width=width;
	}
	/**
	 * Example: a width of 480 gives round(480/2000*20) = round(4.8) = 5 pixels per tick.
	 */
	private static int calcSpd(int val) {
		// pixels per tick of PERIOD ms needed to travel val pixels in MIN_SCROLL_PERIOD ms
		return Math.abs(Math.round(val/(float)MIN_SCROLL_PERIOD*PERIOD));
	}

	protected void initX(Ii<Integer, Integer> pMin, Ii<Integer, Integer> pMax) {
		if(pMax!=null && pMin!=null) {
			// Overlap is only logged; the zones are stored anyway.
			if(overlap(pMin, pMax))
				Log.e(TAG, "overlap on x");
			
			// Speed runs from 1 to the per-tick step that would cross the whole width in
			// MIN_SCROLL_PERIOD.
			xRange = new Ii<Integer, Integer>(1 	, calcSpd(width));
			maxX = pMax;
			// Reversed into (threshold, outer end) to match the max zone, so pMin is expected as
			// (outer end, threshold).
			minX= new Ii<Integer, Integer>(pMin.snd(), pMin.fst()); // swapped to indicate it is a min
		} else if((pMax==null && pMin!=null) || (pMax!=null && pMin==null)) {
			Log.e(TAG, "AutoScroller constructor -- invalid X args. max: " + pMax + " min: " + pMin);
		}
	}

	protected void initY(Ii<Integer, Integer> pMin, Ii<Integer, Integer> pMax) {
		if(pMax!=null && pMin!=null) {
			if(overlap(pMin, pMax))
				Log.e(TAG, "overlap on y");
			
			yRange = new Ii<Integer, Integer>(1, calcSpd(height));
			minY = new Ii<Integer, Integer>(pMin.snd(), pMin.fst()); // swapped to indicate it is a min
			maxY = pMax;
		} else if((pMax!=null && pMin==null) || (pMax==null && pMin!=null)) {
			Log.e(TAG, "AutoScroller constructor -- invalid Y args. max: " + pMax + " min: " + pMin);
		}
	}

	private boolean overlap(Ii<Integer, Integer> pMin,
			Ii<Integer, Integer> pMax) {
		
		// check if any vals overlap. so dependent on all 4 being unique	
		
		List<Integer> coords = new ArrayList<Integer>(Arrays.asList(pMin.fst(), pMin.snd(), pMax.fst(), pMax.snd()));
		Collections.sort(coords);
		int last = coords.get(0);
		for(int cur : coords.subList(1, coords.size()-1)) {
			if(cur<last) {
				Log.e(TAG, "cur: " + cur + " last: " + last);
				return true;
			}
			last = cur;
		}
		
		// Example: min (0,50) and max (40,100) count as overlapping because 40 <= 50, which leaves
		// no neutral band between the zones.
		if(pMax.fst()<=pMin.snd()) { // assume monotonic
			Log.e(TAG, "strict comparison pMax.fst: " + pMax.fst() + " pMin.snd: " + pMin.snd());
			return true;
		}

		return false;
	}

	@Override
	public abstract void onViewableChanged(int l, int t, int oldl, int oldt);

	@Override
	public void onScrollChanged(Ii<Integer, Integer> pos) {
		
	}
	
	public void updatePos(Ii<Integer, Integer> pos) {
		this.pos = pos;
		this.done = true;
		Log.v(TAG, "updatePos. y: " + this.pos);
	}

	// scroll amount grows with the distance into the range, capped at the range's end
	private int getScroll(int cur, Ii<Integer, Integer> ends,Ii<Integer, Integer> speed) {

		// Example: speed (1,5), zone (400,500), cur 450 gives dist 50, max 100, slowdown 4/100,
		// proportion 2, step 2. At 500 or beyond, the step reaches 4.
		int dist = Math.abs(cur-ends.fst());
		int max = Math.abs(ends.snd()-ends.fst());

		if(dist>max)
			dist = max;

		float proportion = dist;
		float range = speed.snd()-speed.fst();
		float apparentRange = Math.abs(range);
		float slowdown = apparentRange/max;
		proportion *= slowdown;
		// Positive when past the threshold toward larger coordinates, negative in a min zone.
		float top = (cur>ends.fst()) ? speed.fst() : -speed.fst();

		float scroll = top*proportion;
		return Math.round(scroll);
	}

	private int getScrollBoth(int cur, Ii<Integer, Integer> min, Ii<Integer, Integer> max, Ii<Integer, Integer> speed) {
		int ret = 0;
		// Between the two thresholds the step stays 0.
		if(cur<=min.fst())
			ret =  getScroll(cur, min, speed);
		else if(cur>=max.fst())
			ret =  getScroll(cur, max, speed);
		return ret;
	}
	boolean done = false;
	public void start() {
		// only one timer at a time
		if(timer!=null)
			stop();
		
		// Long.MAX_VALUE makes the countdown practically endless, so the timer only ends through
		// stop.
		timer = new CountDownTimer(Long.MAX_VALUE, PERIOD) {
			@Override
			public void onFinish() {stop();}
			@Override
			public void onTick(long millisUntilFinished) {
				Log.v(TAG, "onTick");
				if(pos==null) return; // nothing to do

				int dx = 0;
				int dy = 0;
				int x = pos.fst();
				int y = pos.snd();
				if(minX!=null && maxX!=null)
					dx = getScrollBoth(x, minX, maxX, xRange);
				if(minY!=null && maxY!=null)
					dy = getScrollBoth(y, minY, maxY, yRange);
				if(dx!=0 || dy!=0) {
					int ox = scrollView.getScrollX();
					int oy = scrollView.getScrollY();
					scrollView.scrollBy(dx, dy);
					// The delta is measured from the scroll offsets, so at the end of the content
					// it can be smaller than the requested step or zero.
					Ii<Integer, Integer> delta = new Ii<Integer, Integer>(scrollView.getScrollX()-ox,
							scrollView.getScrollY()-oy);
					Log.v(TAG,  "onTick. scrolled by: " + delta + " pos: " + pos);
					layout.onScrollChanged(delta);
				}

			}
		}.start();
		
	}
	public void stop() {
		if(timer!=null) {
			timer.cancel();
			timer=null;
		}
	}

}
