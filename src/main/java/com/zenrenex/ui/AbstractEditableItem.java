/*
 * Base for list items edited in an AutoCompleteTextView that offers earlier entries as
 * suggestions. initView finds the text field by the editor's text resource id and removes any
 * watcher left on that widget. It also makes a tapped suggestion update the item, and attaches the
 * suggestion adapter once the editor binds one. The watcher enables the owning list's control and
 * rebuilds the item from the view on every edit. setText writes the field without firing the
 * watcher or filtering.
 */
package com.zenrenex.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

public abstract class AbstractEditableItem<T extends Interactive<T, A>, A extends Activity & ControlEnabler> extends AbstractItem<T, A> {

	/**
	 * Null until initView runs; toView and clearFocus call initView first when it is null.
	 */
	protected AutoCompleteTextView editAct;
	private TextWatcher watcher;

	private static final String TAG = "hourglass.AbstractEditableItem";
	public void setText(String asString) {
		// Identical text is left alone, so re-rendering fires no listeners.
		if(!Rtu.safeEq(asString, editAct.getText().toString())) {
			// The watcher is detached first so text set here neither re-enables the control nor
			// rebuilds the item.
			editAct.removeTextChangedListener(watcher);

			// detach the adapter so our own change doesn't trigger filtering
			ActivityAdapter arrAdapter = (ActivityAdapter)editAct.getAdapter();
			if(arrAdapter!=null)
				editAct.setAdapter(null);

			editAct.setText(asString);
			
			editAct.setAdapter(arrAdapter);
			editAct.addTextChangedListener(watcher);
		}
	}

	@Override
	public void clearFocus(ActivityView<T, A> av) {
		if(editAct==null)
			initView(av);
		
		InputMethodManager imm = (InputMethodManager)av.getParent().getListEditor().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editAct.getWindowToken(), 0);
		editAct.clearFocus();
	}

	public void initView(final ActivityView<T, A> pActView) {

		final ListEditor<T, A>.ActivityList parent = pActView.getParent();
		final ListEditableEditor<T, A> ed = (ListEditableEditor<T, A>)parent.getListEditor();
		editAct = (AutoCompleteTextView)pActView.getView().findViewById(ed.textRes);
		// The watcher is kept as a tag keyed by the text resource id, so a repeated initView on
		// the same widget removes the old one and only one stays attached.
		Object oldWatcher = editAct.getTag(ed.textRes);
		if(oldWatcher instanceof TextWatcher)
			editAct.removeTextChangedListener((TextWatcher)oldWatcher);

		// tapping a suggestion updates the item
		editAct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @SuppressWarnings("unchecked")
			@Override
		    public void onItemClick(final AdapterView<?> parent, final View v, final int pos, final long id) {
		    	// fillIn lets subclasses complete the chosen suggestion before it replaces this
		    	// row's item.
		    	pActView.update(fillIn((T)parent.getItemAtPosition(pos)));
		    }
		});

		// attach the adapter once it is bound, unless one is already set
	    ed.bind(pActView, new PassAdapter<ActivityAdapter<T, A>>() {
			@Override public void run(ActivityAdapter<T, A> adapter) {
				if(editAct.getAdapter()==null)
					editAct.setAdapter(adapter);
			}
		});

	    watcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				Log.v(TAG, "text watcher: " + s);
				parent.getAct().setEnabled(true);
				// The result is ignored; the call makes ActivityView replace its item with one
				// parsed from the current view.
				pActView.getItem(); // build the item fresh from the input data
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {} 

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}};
		editAct.addTextChangedListener(watcher);
		editAct.setTag(ed.textRes, watcher);

	}

	@Override
	public void toView(A activity, ActivityView<T, A> av) {
		if(editAct==null)
			initView(av);
		setText(toString());
	}

	/**
	 * Hook that returns the picked suggestion unchanged by default.
	 */
	protected T fillIn(T item) {
		return item;
	}


}
