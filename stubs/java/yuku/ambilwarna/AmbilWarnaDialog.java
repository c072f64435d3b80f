// Stand-in for the outside library class yuku.ambilwarna.AmbilWarnaDialog in the locally changed
// form the app calls (with a third, "negative" choice), which no registry serves: a colour picker
// dialog with red, green and blue sliders and a preview swatch.
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class AmbilWarnaDialog {
	/**
	 * Exactly one of these is called for each shown dialog.
	 */
	public interface OnAmbilWarnaListener {
		/** The user cancelled, with the cancel button or by dismissing the dialog. */
		void onCancel(AmbilWarnaDialog dialog);

		/** The user accepted colour, an opaque RGB colour. */
		void onOk(AmbilWarnaDialog dialog, int colour);

		/** The user pressed the negative button, which exists only when a text was given for it. */
		void onNegative(AmbilWarnaDialog dialog);
	}

	private final AlertDialog mDialog;
	private final SeekBar[] mBars = new SeekBar[3];
	private final View mSwatch;

	/**
	 * @param colour the colour the sliders start at; its alpha is ignored
	 * @param negativeText the text of a third button that calls onNegative, or null for none
	 */
	public AmbilWarnaDialog(final Context context, final int colour,
	                        final OnAmbilWarnaListener listener, final String negativeText) {
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final int pad = dp(context, 16);
		layout.setPadding(pad, pad, pad, pad);

		mSwatch = new View(context);
		layout.addView(mSwatch, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 48)));

		final String[] labels = {"R", "G", "B"};
		final int[] start = {Color.red(colour), Color.green(colour), Color.blue(colour)};
		for (int i = 0; i < 3; i++) {
			final LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(0, pad / 2, 0, 0);
			final TextView label = new TextView(context);
			label.setText(labels[i]);
			row.addView(label, new LinearLayout.LayoutParams(dp(context, 24),
					LinearLayout.LayoutParams.WRAP_CONTENT));
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			mBars[i].setProgress(start[i]);
			mBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					mSwatch.setBackgroundColor(colour());
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			row.addView(mBars[i], new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			layout.addView(row);
		}
		mSwatch.setBackgroundColor(colour());

		final AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onOk(AmbilWarnaDialog.this, colour());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				});
		if (negativeText != null) {
			builder.setNeutralButton(negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onNegative(AmbilWarnaDialog.this);
				}
			});
		}
		mDialog = builder.create();
	}

	public void show() {
		mDialog.show();
	}

	private int colour() {
		return Color.rgb(mBars[0].getProgress(), mBars[1].getProgress(), mBars[2].getProgress());
	}

	private static int dp(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}
}
