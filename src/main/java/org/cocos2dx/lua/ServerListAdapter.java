/*
 * Backs a single-choice list of server names. Each row is a text view with a radio icon, and a tap
 * records its position and redraws every row so the filled icon follows it. The choice is read
 * back through getSelectedPosition.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One single-choice row per server name; the first row is selected until another is tapped.
 */
public class ServerListAdapter extends BaseAdapter {

	private Context m_context;
	private String[] m_names;
	/**
	 * Stays 0 even for an empty list, where no row exists.
	 */
	private int m_selectedPosition = 0;

	public ServerListAdapter(Context context, String[] names) {
		m_context = context;
		m_names = names;
	}

	public int getSelectedPosition() {
		return m_selectedPosition;
	}

	@Override
	public int getCount() {
		return m_names.length;
	}

	@Override
	public Object getItem(int position) {
		return m_names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new view is made on every call and convertView is not reused, so each redraw rebuilds
		// the rows.
		TextView row = new TextView(m_context);
		row.setText(m_names[position]);
		row.setTextSize(18);
		row.setCompoundDrawablesWithIntrinsicBounds(position == m_selectedPosition
				? android.R.drawable.radiobutton_on_background
				: android.R.drawable.radiobutton_off_background, 0, 0, 0);
		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_selectedPosition = position;
				// Redraws all rows so the previously chosen row loses its filled icon.
				notifyDataSetChanged();
			}
		});
		return row;
	}
}
