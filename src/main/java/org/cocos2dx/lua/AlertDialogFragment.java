/*
 * Builds a two-button confirmation dialog and passes each button press to the hosting activity
 * through the nested callback interface, then dismisses itself.
 */
package org.cocos2dx.lua;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("提示")
		       .setMessage("是否退出遊戲？")
		       .setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The host is cast on every click, so an activity that does not implement the
				// interface fails here with ClassCastException.
				DialogFragmentDataImp data = (DialogFragmentDataImp) getActivity();
				data.clickPositiveButton();
				dismiss();
			}
		})
		       .setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DialogFragmentDataImp data = (DialogFragmentDataImp) getActivity();
				data.clickNegativeButton();
				dismiss();
			}
		})
		       .create();
	}
	public interface DialogFragmentDataImp{
		public void clickPositiveButton();
		public void clickNegativeButton();
	}
}
