package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ListView;

import com.drasano.acevirgin.R;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Android device: starts AppActivity under Robolectric against the update-server
 * stand-in serving -Dfolder (default stubs/sample), prints the app's log and each dialog it shows,
 * and answers the dialogs from -Danswers (yes, no or a server's number, comma separated). It ends
 * when the game is entered, the app closes, or a dialog waits for an answer that was not given.
 * -Dnetwork=mobile starts off WiFi; -Dplugin=true installs the plugin package; -Dfiles=DIR is copied
 * into the app's files folder first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		UpdateServer server = new UpdateServer(new File(System.getProperty("folder", "stubs/sample")));
		DownloadThread.m_serverConfUrl = server.m_url + "/server.list";
		Context context = RuntimeEnvironment.getApplication();
		if (!"mobile".equals(System.getProperty("network"))) {
			wifi(context);
		}
		if (Boolean.getBoolean("plugin")) {
			installPlugin(context);
		}
		if (System.getProperty("files") != null) {
			new ProcessBuilder("cp", "-r", System.getProperty("files") + "/.", context.getFilesDir().getPath()).inheritIO().start().waitFor();
		}
		Deque<String> answers = new ArrayDeque<>(Arrays.asList(System.getProperty("answers", "").split(",")));
		answers.remove("");

		AppActivity activity = Robolectric.setupActivity(AppActivity.class);
		int seen = 0;
		long deadline = System.currentTimeMillis() + 120000;
		flow: while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			for (List<Dialog> dialogs = ShadowDialog.getShownDialogs(); seen < dialogs.size(); seen++) {
				Thread.sleep(300);	// a user's time to read it
				if (!answer(dialogs.get(seen), answers)) {
					System.out.println("[waiting for the user]");
					break flow;
				}
			}
			if (activity.isFinishing() || activity.m_gameLibrary != null) {
				break;
			}
			Thread.sleep(50);
		}
		System.out.println(activity.m_gameLibrary != null ? "[game entered with " + activity.m_gameLibrary + "]"
				: activity.isFinishing() ? "[game closed]" : "[stopped]");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		if (opened != null) {
			System.out.println("[opened " + opened.getData() + "]");
		}
		server.stop();
	}

	static void wifi(Context context) {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	static void installPlugin(Context context) {
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = AppActivity.PLUGIN_PACKAGE;
		shadowOf(context.getPackageManager()).installPackage(plugin);
	}

	// Prints the dialog; answers it when it asks. Returns false when it asks and no answer is left.
	private static boolean answer(Dialog dialog, Deque<String> answers) {
		ListView list = dialog.findViewById(R.id.listView1);
		if (dialog instanceof ServerListDialog) {
			System.out.println("[dialog] select server:");
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("  " + (i + 1) + ". " + list.getAdapter().getItem(i));
			}
		} else {
			CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
			System.out.println("[dialog] " + (TextUtils.isEmpty(title) ? "" : title + ": ") + shadowOf((AlertDialog) dialog).getMessage());
			if (dialog instanceof ProgressDialog) {
				return true;	// a progress display: nothing to answer
			}
		}
		if (answers.isEmpty()) {
			return false;
		}
		String choice = answers.poll();
		System.out.println("[answer] " + choice);
		if (dialog instanceof ServerListDialog) {
			list.getAdapter().getView(Integer.parseInt(choice) - 1, null, list).performClick();
			dialog.findViewById(R.id.okButton).performClick();
		} else {
			((AlertDialog) dialog).getButton("no".equals(choice) ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
		}
		return true;
	}
}
