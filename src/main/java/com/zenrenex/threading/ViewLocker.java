/*
 * ViewLocker disables the given Views and Enablers when it is constructed, and it records only
 * those that were enabled at that moment. Later, unlock turns exactly those back on and forgets
 * them. Items that were already disabled stay disabled. When beDiscreet is true, the View checks
 * and toggles use clickability instead of the enabled flag.
 */
package com.zenrenex.threading;

import android.view.View;

import com.zenrenex.ui.Enabler;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Convenience class for communicating lock state of Views in the UI thread
 */
public class ViewLocker {

    private final String TAG = "com.zenrenex.ViewLocker";

    /**
     * Each entry holds a view that was enabled when it was locked. The value is always true, so
     * unlock re-enables it.
     */
    final private Map<View, Boolean> views = new HashMap<View, Boolean>();
    final private Map<Enabler, Boolean> ens = new HashMap<Enabler, Boolean>();
    private String mName = null;
	/**
	 * Field initialisers run before the constructor bodies, so this choice is already in force
	 * when the constructors disable views.
	 */
	private boolean beDiscreet = Rtu.RELEASE;

	/**
	 * A null set records nothing, and unlock then restores nothing.
	 */
	public ViewLocker(Set<View> v){
        if (v == null){
            return;
        }

        for (View e: v){
            if (isEnabled(e)){
                views.put(e, true);
				setEnabled(e, false);
            }
        }

    }

    /**
     * Both sets are iterated without a null check, so both must be non-null.
     */
    public ViewLocker(Set<View> vs, Set<Enabler> es){
        for (View e: vs){
            if (isEnabled(e)){
                views.put(e, true);
				setEnabled(e, false);
            }
        }

        for (Enabler en: es){
            if (en.isEnabled()) {
                ens.put(en, true);
                en.setEnabled(false);
            }
        }

    }


    public ViewLocker(View[] vs){
        if (vs == null) {
            return;
        }

        for (View e: vs){
            if (isEnabled(e)){
                views.put(e, true);
				setEnabled(e, false);
			}
		}
	}

    public ViewLocker(Ii<Set<View>, Set<Enabler>> vs){
        // The first member of the pair is passed as the View set and the second as the Enabler
        // set.
        this(vs.fst(), vs.snd());
    }

    public ViewLocker setName(String s){
        if (s != null){
            Log.i(TAG, "setName. " + s);
        }

        mName = s;

        return this;
    }

	private boolean isEnabled(View v){
		// A null view counts as disabled, so it is skipped and never stored.
		if (v == null) return false;

		if (beDiscreet){
			return v.isClickable();
		} else {
			return v.isEnabled();
		}
	}

	/**
	 * unlock calls this hook before it restores anything, so a subclass can act while the views
	 * are still locked.
	 */
	public void unpack(){
        // override
    }

    public Object getPack(){
        // override
        return null;
    }

    public void setPack(Object pack){
        // override
    }

	/**
	 * This static helper always sets the enabled flag, whatever the discreet mode, and it leaves
	 * the recorded maps untouched.
	 */
	public static void setEnabled(Set<View> v, boolean enabled){
		for (View el: v){
			el.setEnabled(enabled);
		}
	}

	protected void setEnabled(View v, boolean enabled){
		if (enabled){
			if (beDiscreet){
				v.setClickable(true);
			} else {
				v.setEnabled(true);
			}
		} else {
			if (beDiscreet){
				v.setClickable(false);
			} else {
				v.setEnabled(false);
			}
		}
	}

	/**
	 * For example, if view A was enabled and view B was disabled at construction, only A was
	 * recorded and disabled, so here A is re-enabled and B stays off. The maps are cleared, so a
	 * second call restores nothing. The method always returns true.
	 */
	public boolean unlock() {
		unpack();

        for (Map.Entry<View, Boolean> e: views.entrySet()){
            setEnabled(e.getKey(), e.getValue());
        }

		views.clear();

        for (Map.Entry<Enabler, Boolean> e: ens.entrySet()){
            e.getKey().setEnabled(e.getValue());
		}
        ens.clear();

        if (mName != null){
            Log.i(TAG, "unlock. name: " + mName);
        }

        return true;
    }
}
