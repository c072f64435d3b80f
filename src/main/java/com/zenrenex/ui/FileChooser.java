/*
 * A FileDialog that supplies the layouts, view ids, strings and drawables from this app's
 * resources.
 */
package com.zenrenex.ui;

import com.zenrenex.R;
import com.lamerman.FileDialog;

public class FileChooser extends FileDialog {

	protected int getLayoutRes(){
		return R.layout.file_dialog_main;
	}
	/**
	 * Each field is inherited from FileDialog; the view ids must exist in the layouts named here.
	 */
	protected void setupResIds(){
		pathRes = R.id.path;
		fileEditTextRes = R.id.fdEditTextFile;
		selectRes = R.id.fdButtonSelect;
		newRes = R.id.fdButtonNew;
		layoutSelectRes = R.id.fdLinearLayoutSelect;
		layoutCreateRes = R.id.fdLinearLayoutCreate;
		cancelRes = R.id.fdButtonCancel;
		createRes = R.id.fdButtonCreate;
		locationRes = R.string.location;
		folderRes = R.drawable.folder;
		rowRes = R.layout.file_dialog_row;
		rowTextRes = R.id.fdrowtext;
		rowImageRes = R.id.fdrowimage;
		fileRes = R.drawable.file;
		iconRes = R.drawable.ic_launcher;
		cantReadRes = R.string.cant_read_folder;
		stringSelectRes = R.string.select;
		stringNNewRes = R.string.nnew;
		selectDirRes = R.string.select_dir;
		stringNewDirRes = R.string.new_dir;
	}
}
