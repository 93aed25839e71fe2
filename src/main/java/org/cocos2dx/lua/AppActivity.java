/*
 * Runs the game's launch flow. onCreate starts a DownloadThread, and that thread's results arrive
 * as numbered messages on m_handler. m_handler runs on the main looper and turns each code into a
 * dialog, a progress bar or the start of the game. parseServerConf keeps the server list in
 * m_servers. A server is then picked either by autoSelectServer or by the user in showServerList,
 * and the pick is stored in the static m_selectedServerEnv. Questions answered yes call
 * m_downloadThread.myResume, and the only button of every error dialog finishes the activity.
 */
package org.cocos2dx.lua;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity implements AlertDialogFragment.DialogFragmentDataImp {
	/**
	 * Handed to DownloadThread in onCreate; UpdateRulesTest shows update-info entries are taken
	 * only when their channel equals this value or is "*".
	 */
	static final String CHANNEL = "official";							// 渠道
	static final String PLUGIN_PACKAGE = "com.drasano.acevirgin.plugin";	// 插件包名，已安装时由用户选择服务器

	// 服务器列表中的一项
	public static class ServerEnv {
		public String name;
		public String mainVersion;
		public String remoteVersionUrl;
		public String updateInfoUrl;		// 没有时为null
	}

	/**
	 * Static, so the choice outlives this activity instance and is read directly as
	 * AppActivity.m_selectedServerEnv.
	 */
	public static ServerEnv m_selectedServerEnv = null;	// 选中的服务器
	public int m_iAppStatus = 0;						// 1 检查完毕，2 下载so
	/**
	 * Starts empty so that showServerList and autoSelectServer see zero entries before a list is
	 * parsed; parseServerConf replaces the whole array.
	 */
	private ServerEnv[] m_servers = new ServerEnv[0];
	/**
	 * Set through setNewPackageUrl and opened with ACTION_VIEW when the user accepts code 10.
	 */
	private String m_newPackageUrl = "";
	private DownloadThread m_downloadThread = null;
	private ProgressDialog m_progressDialog = null;

	/**
	 * Bound to the main looper so messages sent from the download thread are handled on the UI
	 * thread, where dialogs may be shown; codes without a case are ignored.
	 */
	public Handler m_handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				closeProgress();
				// Prefers the library at the thread's download path. If that file does not exist,
				// the file of the same name inside nativeLibraryDir is used: a missing
				// libcocos2dlua.so download leads to nativeLibraryDir/libcocos2dlua.so.
				File so = new File(m_downloadThread.getLocalNewSoPath());
				runGame(so.exists() ? so.getPath() : new File(getApplicationInfo().nativeLibraryDir, so.getName()).getPath());
				break;
			case 2:
				showProgress();
				break;
			case 10:
				showDialog("需要安裝新版本，是否前往下載？", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// finish follows at once, so this instance does not go on after the
						// download page is opened.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_newPackageUrl)));
						finish();
					}
				}, m_quit);
				break;
			case 11:
				showServerList();
				break;
			case 12:
				showDialog("目前未使用WiFi網絡，是否繼續下載？", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Releases the download thread, which waits for this answer; choosing no
						// finishes the activity instead.
						m_downloadThread.myResume();
					}
				}, m_quit);
				break;
			case -1:
				showDialog("伺服器列表或版本資料無法使用", m_quit, null);
				break;
			case -2:
				showDialog("網絡錯誤，無法連接伺服器", m_quit, null);
				break;
			case -3:
				closeProgress();
				// The progress dialog is closed first so it is not left behind the error dialog.
				showDialog("遊戲引擎下載失敗", m_quit, null);
				break;
			}
		}
	};

	/**
	 * Shared by every no button and every single-button error dialog, so each of them closes the
	 * app.
	 */
	private final DialogInterface.OnClickListener m_quit = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	/**
	 * Polls the thread's m_iProgress every 100 ms rather than being sent updates. It reschedules
	 * itself only while m_progressDialog is set, so once closeProgress clears it, the loop ends at
	 * its next run. Negative progress is shown as 0.
	 */
	private final Runnable m_progressUpdater = new Runnable() {
		public void run() {
			if (m_progressDialog != null) {
				m_progressDialog.setProgress(Math.max(m_downloadThread.m_iProgress, 0));
				m_handler.postDelayed(this, 100);
			}
		}
	};

	/**
	 * Shows each broadcast it receives as a long toast of its EXTRA_MESSAGE text.
	 */
	private final BroadcastReceiver m_messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the thread starts and paired with unregisterReceiver in onDestroy;
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		registerReceiver(m_messageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION),
				RECEIVER_NOT_EXPORTED);
		// m_handler already exists by field initialisation, so the thread can post results as soon
		// as it starts.
		m_downloadThread = new DownloadThread(this, CHANNEL);
		m_downloadThread.start();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(m_messageReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The back key never closes the activity directly; the fragment's answer comes back
		// through clickPositiveButton or clickNegativeButton.
		new AlertDialogFragment().show(getFragmentManager(), "exit");
	}

	public void clickPositiveButton() {
		finish();
	}

	/**
	 * Choosing no leaves the activity running.
	 */
	public void clickNegativeButton() {
	}

	// 解析服务器列表 {"servers":[{"name","mainVersion","remoteVersionUrl","updateInfoUrl"}]}，失败返回-1
	public int parseServerConf(String strServerConf) {
		// name, mainVersion and remoteVersionUrl are required, so a missing one, or text that is
		// not such an object, throws JSONException and gives -1. updateInfoUrl may be absent and
		// becomes null. An empty servers array gives a zero-length list and 0.
		try {
			JSONArray ja = new JSONObject(strServerConf).getJSONArray("servers");
			m_servers = new ServerEnv[ja.length()];
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				ServerEnv env = new ServerEnv();
				env.name = jo.getString("name");
				env.mainVersion = jo.getString("mainVersion");
				env.remoteVersionUrl = jo.getString("remoteVersionUrl");
				env.updateInfoUrl = jo.optString("updateInfoUrl", null);
				m_servers[i] = env;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	// 选择第一个主版本号相同的服务器，没有则不选
	public void autoSelectServer(String mainVersion) {
		// Cleared first so that a failed search leaves no earlier choice behind. With servers
		// a(1), b(2) and c(2), mainVersion "2" selects b, the first in list order.
		m_selectedServerEnv = null;
		for (ServerEnv env : m_servers) {
			if (env.mainVersion.equals(mainVersion)) {
				m_selectedServerEnv = env;
				break;
			}
		}
	}

	public boolean isPluginInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void setNewPackageUrl(String url) {
		m_newPackageUrl = url;
	}

	public static String getNetworkTypeName(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Any active network other than WiFi, or no active network, gives an empty string.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "";
	}

	// 无no时只有“確定”按钮
	private void showDialog(String message, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("提示").setMessage(message)
				.setCancelable(false);
		if (no == null) {
			// With a single button the yes listener is used; error callers pass m_quit here, so
			// confirming closes the app.
			builder.setPositiveButton("確定", yes);
		} else {
			builder.setPositiveButton("是", yes).setNegativeButton("否", no);
		}
		builder.show();
	}

	private void showServerList() {
		// Names are copied in m_servers order, so the dialog's selected position indexes m_servers
		// directly.
		String[] names = new String[m_servers.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = m_servers[i].name;
		}
		final ServerListDialog.Builder builder = new ServerListDialog.Builder(this);
		builder.setBeans(names);
		builder.setBtnClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The server is stored before myResume so that the resumed thread can find it.
				m_selectedServerEnv = m_servers[builder.getSelectedPosition()];
				dialog.dismiss();
				m_downloadThread.myResume();
			}
		});
		Dialog dialog = builder.create();
		// Not cancelable, so a server must be confirmed before the launch goes on.
		dialog.setCancelable(false);
		dialog.show();
	}

	private void showProgress() {
		m_progressDialog = new ProgressDialog(this);
		m_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_progressDialog.setMessage("正在下載遊戲引擎");
		m_progressDialog.setCancelable(false);
		m_progressDialog.show();
		// Starts the m_progressUpdater polling loop.
		m_handler.post(m_progressUpdater);
	}

	private void closeProgress() {
		if (m_progressDialog != null) {
			m_progressDialog.dismiss();
			// Setting the field to null is what stops m_progressUpdater.
			m_progressDialog = null;
		}
	}
}
