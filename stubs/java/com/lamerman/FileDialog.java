// Stand-in for the outside library class com.lamerman.FileDialog (android-file-dialog, in the
// locally changed form that FileChooser extends), which no registry serves: an Activity that lets
// the user browse folders and pick or name a file.
package com.lamerman;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and files of one folder, starting at the intent's START_PATH. Tapping a folder
 * (or the "../" row) opens it; tapping a file picks it, and the select button returns it. In
 * create mode (SELECTION_MODE 0) the new button shows a row where a file name, or a whole path,
 * is typed, and the create button returns that path. The path comes back with RESULT_OK under
 * RESULT_PATH; leaving any other way gives RESULT_CANCELED.
 * <p>
 * The subclass supplies the layout and fills the resource fields in setupResIds(), which runs
 * before the layout is set. The layout holds the ListView @android:id/list.
 */
public abstract class FileDialog extends ListActivity {
	public static final String START_PATH = "START_PATH";
	public static final String RESULT_PATH = "RESULT_PATH";
	public static final String SELECTION_MODE = "SELECTION_MODE";
	public static final String TITLE = "TITLE";

	/** SELECTION_MODE value that also allows naming a new file. */
	public static final int MODE_CREATE = 0;
	/** SELECTION_MODE value that allows picking only existing files. */
	public static final int MODE_OPEN = 1;

	/** Ids of views in the layout: TextView, EditText, Buttons and the two button rows. */
	protected int pathRes, fileEditTextRes, selectRes, newRes, layoutSelectRes, layoutCreateRes,
			cancelRes, createRes;
	/** The row layout, with the ids of its TextView and ImageView. */
	protected int rowRes, rowTextRes, rowImageRes;
	/** Drawables for folder rows, file rows and the "can't read" alert. */
	protected int folderRes, fileRes, iconRes;
	/**
	 * Strings: locationRes and cantReadRes are formats taking one path; stringSelectRes and
	 * stringNNewRes label the select and new buttons. selectDirRes and stringNewDirRes are set by
	 * subclasses but not used here.
	 */
	protected int locationRes, cantReadRes, stringSelectRes, stringNNewRes, selectDirRes,
			stringNewDirRes;

	private final List<Row> mRows = new ArrayList<>();
	private File mDir = null;
	private File mPicked = null;
	private TextView mPath;
	private EditText mFileName;
	private Button mSelect;
	private View mLayoutSelect, mLayoutCreate;

	/** The layout set as content view. */
	protected abstract int getLayoutRes();

	/** Fills the resource fields. */
	protected abstract void setupResIds();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, getIntent());
		setupResIds();
		setContentView(getLayoutRes());

		final Intent intent = getIntent();
		final String title = intent.getStringExtra(TITLE);
		if (title != null) {
			setTitle(title);
		}
		final boolean create = intent.getIntExtra(SELECTION_MODE, MODE_CREATE) == MODE_CREATE;

		mPath = (TextView) findViewById(pathRes);
		mFileName = (EditText) findViewById(fileEditTextRes);
		mLayoutSelect = findViewById(layoutSelectRes);
		mLayoutCreate = findViewById(layoutCreateRes);

		mSelect = (Button) findViewById(selectRes);
		mSelect.setText(stringSelectRes);
		mSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPicked != null) {
					finishWith(mPicked);
				}
			}
		});

		final Button newButton = (Button) findViewById(newRes);
		newButton.setText(stringNNewRes);
		newButton.setVisibility(create ? View.VISIBLE : View.GONE);
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCreateRow(true);
			}
		});

		findViewById(cancelRes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCreateRow(false);
			}
		});

		findViewById(createRes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = mFileName.getText().toString().trim();
				if (name.length() > 0) {
					final File typed = new File(name);
					finishWith(typed.isAbsolute() ? typed : new File(mDir, name));
				}
			}
		});

		showCreateRow(false);

		final String start = intent.getStringExtra(START_PATH);
		File dir = new File(start != null ? start : "/");
		if (!dir.isDirectory()) {
			dir = new File("/");
		}
		open(dir);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final Row row = mRows.get(position);
		if (row.folder) {
			open(row.file);
		} else {
			mPicked = row.file;
			mSelect.setEnabled(true);
			mPath.setText(getString(locationRes, mPicked.getPath()));
		}
	}

	private void showCreateRow(boolean show) {
		mLayoutCreate.setVisibility(show ? View.VISIBLE : View.GONE);
		mLayoutSelect.setVisibility(show ? View.GONE : View.VISIBLE);
		if (show) {
			mFileName.requestFocus();
		}
	}

	/**
	 * Lists dir. A folder that cannot be read is reported and not entered, unless nothing is
	 * listed yet, in which case it is shown empty so the user can still go up.
	 */
	private void open(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			new AlertDialog.Builder(this)
					.setIcon(iconRes)
					.setMessage(getString(cantReadRes, dir.getPath()))
					.setPositiveButton(android.R.string.ok, null)
					.show();
			if (mDir != null) {
				return;
			}
			files = new File[0];
		}
		mDir = dir;
		mPicked = null;
		mSelect.setEnabled(false);
		mPath.setText(getString(locationRes, dir.getPath()));

		Arrays.sort(files);
		mRows.clear();
		final File parent = dir.getParentFile();
		if (parent != null) {
			mRows.add(new Row(parent, "../", true));
		}
		for (File f : files) {
			if (f.isDirectory()) {
				mRows.add(new Row(f, f.getName() + "/", true));
			}
		}
		for (File f : files) {
			if (!f.isDirectory()) {
				mRows.add(new Row(f, f.getName(), false));
			}
		}
		setListAdapter(new RowAdapter(this, mRows));
	}

	private void finishWith(File file) {
		final Intent result = getIntent();
		result.putExtra(RESULT_PATH, file.getPath());
		setResult(RESULT_OK, result);
		finish();
	}

	private static class Row {
		final File file;
		final String name;
		final boolean folder;

		Row(File file, String name, boolean folder) {
			this.file = file;
			this.name = name;
			this.folder = folder;
		}
	}

	private class RowAdapter extends ArrayAdapter<Row> {
		private final LayoutInflater mInflater;

		RowAdapter(Context context, List<Row> rows) {
			super(context, rowRes, rows);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view = convertView != null ? convertView : mInflater.inflate(rowRes, parent, false);
			final Row row = getItem(position);
			((TextView) view.findViewById(rowTextRes)).setText(row.name);
			((ImageView) view.findViewById(rowImageRes)).setImageResource(row.folder ? folderRes : fileRes);
			return view;
		}
	}
}
