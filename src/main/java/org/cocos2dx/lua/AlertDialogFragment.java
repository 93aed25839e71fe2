package org.cocos2dx.lua;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AlertDialogFragment extends DialogFragment{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = "";
		String comment ="";
		String posTitle = "";
		String negTitle = "";
		try {
			// The literals contain no '%' or '+', so decoding returns them unchanged. If decoding
			// fails, the field stays empty.
			title = URLDecoder.decode("提示", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			comment = URLDecoder.decode("是否退出遊戲？", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			posTitle = URLDecoder.decode("是", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			negTitle = URLDecoder.decode("否", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
		       .setMessage(comment)
		       .setPositiveButton(posTitle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// This throws ClassCastException if the host activity does not implement
				// DialogFragmentDataImp.
				DialogFragmentDataImp data = (DialogFragmentDataImp) getActivity();
				data.clickPositiveButton();
				// The activity callback runs before the dialog is dismissed.
				dismiss();
			}
		})
		       .setNegativeButton(negTitle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DialogFragmentDataImp data = (DialogFragmentDataImp) getActivity();
				data.clickNegativeButton();
				dismiss();
			}
		})
		       .create();
	}
	/**
	 * The hosting activity must implement this interface, because both button handlers cast
	 * getActivity() to it.
	 */
	public interface DialogFragmentDataImp{
		public void clickPositiveButton();
		public void clickNegativeButton();
	}
}
