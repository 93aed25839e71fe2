/*
 * Builds a dialog that shows server strings in a single-choice list, with an optional OK button
 * whose press goes to a caller's listener as the positive button. The Builder keeps the adapter it
 * creates so the selection can be read later.
 */
package org.cocos2dx.lua;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.drasano.acevirgin.R;

public class ServerListDialog extends Dialog {

	public ServerListDialog(Context context) {
		super(context);
	}
	
	public ServerListDialog(Context context, int theme) {
        super(context, theme);
    }
	
	public static class Builder {
		
		private Context m_context;
		private ListView m_listView;
		private String[] m_beans;
		private OnClickListener m_btnClickListener;
		private ServerListAdapter m_adapter;
		
		public Builder(Context context){
			m_context = context;
		}
		/**
		 * Call this before create, which hands these strings to the adapter; unlike the listener
		 * setter, it does not return the builder.
		 */
		public void setBeans(String[] beans){
			m_beans = beans;
		}
		public Builder setBtnClickListener(OnClickListener listener){
			m_btnClickListener = listener;
			return this;
		}
		
		/**
		 * Only valid after create, which assigns the adapter; before that this throws
		 * NullPointerException.
		 */
		public int getSelectedPosition(){
			return m_adapter.getSelectedPosition();
		}
		
		public ServerListDialog create(){
			final ServerListDialog dialog = new ServerListDialog(m_context);
			dialog.setContentView(R.layout.dialog_serverlist_layout);
			dialog.setTitle("select server");
			
			m_listView = dialog.findViewById(R.id.listView1);
			m_adapter = new ServerListAdapter(m_context, m_beans);
			m_listView.setAdapter(m_adapter);
			m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			// Without a listener the OK button gets no click handler, and with one the press does
			// not dismiss the dialog.
			if (m_btnClickListener != null){
				Button button = dialog.findViewById(R.id.okButton);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						m_btnClickListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
					}
				});
			}
			
			return dialog;
		}
	}

}
