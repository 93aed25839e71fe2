package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

/**
 * Stand-in for the cocos2d-x engine's activity, which can't be had here. It runs no native code:
 * it only logs and shows which engine library it was asked to start.
 */
public class Cocos2dxActivity extends Activity {
	public String m_gameLibrary = null;		// 已启动的引擎库路径

	public void runGame(String libraryPath) {
		m_gameLibrary = libraryPath;
		Log.i("cocos2d-x", "game started with " + libraryPath);
		TextView view = new TextView(this);
		view.setText("cocos2d-x: " + libraryPath);
		setContentView(view);
	}
}
