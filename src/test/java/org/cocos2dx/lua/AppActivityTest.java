/*
 * Runs AppActivity under Robolectric against a local HTTP server that serves files from a
 * temporary folder, one test per outcome of the launch. setUp writes a server list, update info,
 * an engine library and a version file with engine version 1, then points DownloadThread at the
 * list; each test rewrites only what its case needs. launchUntil and waitFor sleep and idle the
 * main looper in turns, because the background thread's results arrive as main-looper messages.
 * Dialogs are read and answered through Robolectric shadows.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.drasano.acevirgin.R;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each job from AppActivity's launch against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	/**
	 * Served as the engine library; version files carry its MD5 so that a download of it passes
	 * the check.
	 */
	private final byte[] m_so = "engine library 2".getBytes(StandardCharsets.UTF_8);
	private final Context m_context = RuntimeEnvironment.getApplication();
	/**
	 * Folder where the tests expect downloaded engine libraries.
	 */
	private final File m_libDir = new File(m_context.getFilesDir(), "new_version/lib");
	private UpdateServer m_server;
	private AppActivity m_activity;

	@Before
	public void setUp() throws Exception {
		// The server replaces {server} with its own address, so every URL in the list leads back
		// to it.
		write("server.list", "{\"servers\":[{\"name\":\"a\",\"mainVersion\":\"1\","
				+ "\"remoteVersionUrl\":\"{server}/version.manifest\",\"updateInfoUrl\":\"{server}/update.info\"}]}");
		// Channel "*" matches any channel; with baseVersion 1 the launch goes on, while the test
		// that raises it to 2 gets the new-package dialog.
		write("update.info", "{\"channels\":[{\"channel\":\"*\",\"baseVersion\":1,\"replaceUrl\":\"{server}/new.apk\"}]}");
		write("lib/libcocos2dlua.so", m_so);
		// Engine version 1 with a valid MD5, so by default the game starts with the shipped
		// library.
		version("1", md5(m_so));
		m_server = new UpdateServer(served.getRoot());
		// Static and set before any launch, because onCreate starts the thread that reads it.
		DownloadThread.m_serverConfUrl = m_server.m_url + "/server.list";
	}

	@After
	public void tearDown() {
		// Stopped after each test, so each test gets its own port and folder.
		m_server.stop();
	}

	@Test
	public void updateCheckEntersGameWithShippedLibrary() throws Exception {
		launchUntil(() -> m_activity.m_gameLibrary != null);
		// Nothing newer is offered and no downloaded file exists, so the handler takes its
		// nativeLibraryDir fallback; the expected value is the bare file name.
		assertEquals("libcocos2dlua.so", m_activity.m_gameLibrary);
	}

	@Test
	public void emptyValueInVersionFileStillEntersGame() throws Exception {
		// With no newer engine offered, an empty MD5 does not stop the game from starting.
		version("1", "");
		launchUntil(() -> m_activity.m_gameLibrary != null);
	}

	@Test
	public void unreachableServerListIsToldAndConfirmCloses() throws Exception {
		// Stopping the server before launch makes the list download fail; the single-button error
		// dialog then finishes the activity.
		m_server.stop();
		launchUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("網絡錯誤，無法連接伺服器", message());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void noServerForLocalMainVersionIsTold() throws Exception {
		// The only server has main version 2, which does not match the app's, so no server is
		// selected and the unusable-data dialog appears.
		write("server.list", "{\"servers\":[{\"name\":\"a\",\"mainVersion\":\"2\",\"remoteVersionUrl\":\"{server}/version.manifest\"}]}");
		launchUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("伺服器列表或版本資料無法使用", message());
		assertNull(AppActivity.m_selectedServerEnv);
	}

	@Test
	public void newerEngineIsDownloadedCheckedAndStarted() throws Exception {
		// WiFi is set so that no mobile-data question interrupts the download.
		StartApp.wifi(m_context);
		// Engine version 2 is above the installed 1. The library is expected in m_libDir, the
		// version file in files/new_version, and a ProgressDialog shown while downloading.
		version("2", md5(m_so));
		launchUntil(() -> m_activity.m_gameLibrary != null);
		File lib = new File(m_libDir, "libcocos2dlua.so");
		assertEquals(lib.getAbsolutePath(), m_activity.m_gameLibrary);
		assertArrayEquals(m_so, Files.readAllBytes(lib.toPath()));
		assertTrue(new String(Files.readAllBytes(new File(m_context.getFilesDir(), "new_version/version.manifest").toPath()),
				StandardCharsets.UTF_8).contains("\"engineVersion\" : \"2\""));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
	}

	@Test
	public void engineWithWrongMd5IsDeletedAndTold() throws Exception {
		StartApp.wifi(m_context);
		version("2", md5("other".getBytes(StandardCharsets.UTF_8)));
		// ProgressDialog is also an AlertDialog and appears first, so it is excluded in order to
		// wait for the error dialog.
		launchUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("遊戲引擎下載失敗", message());
		// The rejected download must not be left in the library folder.
		assertEquals(0, m_libDir.list().length);
	}

	@Test
	public void partialDownloadIsResumedAndOldPartialsDeleted() throws Exception {
		StartApp.wifi(m_context);
		m_libDir.mkdirs();
		// The partial file for version 2 already holds the six bytes "ENGINE". A Range request
		// from byte 6 returns " library 2", so the result is "ENGINE library 2", whose MD5 is the
		// one published.
		Files.write(new File(m_libDir, ".libcocos2dlua.so.download.2").toPath(), "ENGINE".getBytes(StandardCharsets.UTF_8));
		// A partial file for another version is expected to be deleted.
		File old = new File(m_libDir, ".libcocos2dlua.so.download.1");
		Files.write(old.toPath(), m_so);
		byte[] resumed = "ENGINE library 2".getBytes(StandardCharsets.UTF_8);
		version("2", md5(resumed));
		launchUntil(() -> m_activity.m_gameLibrary != null);
		assertArrayEquals(resumed, Files.readAllBytes(new File(m_activity.m_gameLibrary).toPath()));
		assertFalse(old.exists());
	}

	@Test
	public void offWifiAsksAndYesDownloads() throws Exception {
		// wifi is not called, so the network is not WiFi; the thread must be WAITING when the
		// question shows.
		version("2", md5(m_so));
		launchUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && threadWaits());
		assertEquals("目前未使用WiFi網絡，是否繼續下載？", message());
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> m_activity.m_gameLibrary != null);
		assertEquals(new File(m_libDir, "libcocos2dlua.so").getAbsolutePath(), m_activity.m_gameLibrary);
	}

	@Test
	public void higherBaseVersionSendsUserToReplaceUrl() throws Exception {
		// baseVersion 2 on the official channel brings the new-package dialog; yes opens
		// replaceUrl with the address filled in and finishes the activity.
		write("update.info", "{\"channels\":[{\"channel\":\"official\",\"baseVersion\":2,\"replaceUrl\":\"{server}/new.apk\"}]}");
		launchUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent opened = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(m_server.m_url + "/new.apk", opened.getDataString());
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void pluginInstalledLetsUserChooseServer() throws Exception {
		// Both servers share main version 1, but a points at a missing file, so only choosing b at
		// position 1 leads into the game.
		write("server.list", "{\"servers\":[{\"name\":\"a\",\"mainVersion\":\"1\",\"remoteVersionUrl\":\"{server}/none\"},"
				+ "{\"name\":\"b\",\"mainVersion\":\"1\",\"remoteVersionUrl\":\"{server}/version.manifest\"}]}");
		StartApp.installPlugin(m_context);
		launchUntil(() -> ShadowDialog.getLatestDialog() instanceof ServerListDialog && threadWaits());
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.listView1);
		assertEquals("b", list.getAdapter().getItem(1));
		list.getAdapter().getView(1, null, list).performClick();
		dialog.findViewById(R.id.okButton).performClick();
		waitFor(() -> m_activity.m_gameLibrary != null);
		assertEquals("b", AppActivity.m_selectedServerEnv.name);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void backKeyAsksBeforeClosing() throws Exception {
		launchUntil(() -> m_activity.m_gameLibrary != null);
		pressBack();
		// No keeps the activity open; yes after a second back press closes it.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(m_activity.isFinishing());
		pressBack();
		assertEquals("是否退出遊戲？", message());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void pushMessageIsShown() throws Exception {
		launchUntil(() -> m_activity.m_gameLibrary != null);
		// AppActivity's receiver toasts the broadcast's EXTRA_MESSAGE; idling the main looper lets
		// the toast be shown.
		CommonUtilities.displayMessage(m_activity, "new event");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("new event", ShadowToast.getTextOfLatestToast());
	}

	private void launchUntil(BooleanSupplier condition) throws InterruptedException {
		// setupActivity runs onCreate, so the download thread is already running when waiting
		// begins.
		m_activity = Robolectric.setupActivity(AppActivity.class);
		waitFor(condition);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 400 rounds of 25 ms, about 10 s; each round idles the main looper so that
		// messages posted by the thread get handled. The final assert fails the test on timeout.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private boolean threadWaits() {
		// The field is private and read by reflection; WAITING means the thread is parked until a
		// dialog is answered.
		Thread thread = ReflectionHelpers.getField(m_activity, "m_downloadThread");
		return thread.getState() == Thread.State.WAITING;
	}

	private void pressBack() {
		// A down event and an up event together make one back press.
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs whatever the click posted to the main looper before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void version(String engineVersion, String md5) throws Exception {
		write("version.manifest", "{\n\"packageUrl\" : \"{server}/\",\n\"version\" : \"100\",\n\"engineVersion\" : \""
				+ engineVersion + "\",\n\"engineMD5\" : \"" + md5 + "\",\n\"mainVersion\" : \"1\"\n}\n");
	}

	private void write(String name, String text) throws Exception {
		write(name, text.getBytes(StandardCharsets.UTF_8));
	}

	private void write(String name, byte[] data) throws Exception {
		File file = new File(served.getRoot(), name);
		// Creates parent folders for nested names such as lib/libcocos2dlua.so.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	private static String md5(byte[] data) throws Exception {
		// A signum of 1 keeps the digest positive, and %032x pads leading zeros, so a digest
		// starting with byte 0x0a still gives 32 hex digits beginning "0a".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}
}
