/*
 * Checks the update rules one method at a time on an AppActivity that is built but not created, so
 * onCreate never runs and no download thread starts. The DownloadThread under test is never
 * started either, and its private results are read by reflection.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules the update check rests on, on an AppActivity that is not started. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
	private final AppActivity m_activity = Robolectric.buildActivity(AppActivity.class).get();
	private final DownloadThread m_thread = new DownloadThread(m_activity, AppActivity.CHANNEL);

	@Test
	public void compareVersionIsNumericAndTellsFormatErrors() {
		// Compared as numbers: "9" is below "10" though it sorts after it as text, and "1.0" is
		// not a plain number, so it gives -2.
		assertEquals(-1, m_thread.compareVersion("9", "10"));
		assertEquals(0, m_thread.compareVersion("10", "10"));
		assertEquals(1, m_thread.compareVersion("10", "9"));
		assertEquals(-2, m_thread.compareVersion("1.0", "1"));
	}

	@Test
	public void updateInfoTakesOwnChannelOrStarOnly() {
		// The entry for the own channel is taken over another channel's, "*" matches too, and with
		// no match the field keeps 0.
		assertEquals(3, baseVersion("{\"channel\":\"other\",\"baseVersion\":2,\"replaceUrl\":\"a\"},"
				+ "{\"channel\":\"official\",\"baseVersion\":3,\"replaceUrl\":\"b\"}"));
		assertEquals(4, baseVersion("{\"channel\":\"*\",\"baseVersion\":4,\"replaceUrl\":\"c\"}"));
		assertEquals(0, baseVersion("{\"channel\":\"other\",\"baseVersion\":5,\"replaceUrl\":\"d\"}"));
	}

	@Test
	public void localVersionsComeFromAssetsOrTheNewerUpdateFile() throws Exception {
		// With no update file, the remote URL and version 100 come from the app's own data.
		assertEquals("https://updates.example/version.manifest", m_thread.getRemoteVersionFileUrl());
		assertEquals("100", local("m_localVersion"));

		File update = new File(m_activity.getFilesDir(), "new_version/version.manifest");
		update.getParentFile().mkdirs();
		// Version 101 is above 100, so the file's URL, version and main version are expected to be
		// used, while m_localSoVersion stays 1.
		Files.write(update.toPath(), ("\"remoteVersionUrl\" : \"http://new/v\",\n\"version\" : \"101\",\n"
				+ "\"engineVersion\" : \"0\",\n\"mainVersion\" : \"2\"\n").getBytes(StandardCharsets.UTF_8));
		assertEquals("http://new/v", m_thread.getRemoteVersionFileUrl());
		assertEquals("101", local("m_localVersion"));
		assertEquals("1", local("m_localSoVersion"));
		assertEquals("2", local("m_localMainVersion"));

		// Version 99 is below 100, so the file is ignored and the built-in values come back.
		Files.write(update.toPath(), "\"remoteVersionUrl\" : \"http://old/v\",\n\"version\" : \"99\",\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("https://updates.example/version.manifest", m_thread.getRemoteVersionFileUrl());
		assertEquals("100", local("m_localVersion"));
	}

	@Test
	public void serverListIsParsedAndPickedByMainVersion() {
		assertTrue(m_activity.parseServerConf("not a list") < 0);
		// Of three servers, b and c share main version 2. b wins as the first of them and keeps
		// its updateInfoUrl, a has none and gets null, and main version 3 matches none.
		assertEquals(0, m_activity.parseServerConf("{\"servers\":[{\"name\":\"a\",\"mainVersion\":\"1\",\"remoteVersionUrl\":\"u1\"},"
				+ "{\"name\":\"b\",\"mainVersion\":\"2\",\"remoteVersionUrl\":\"u2\",\"updateInfoUrl\":\"i2\"},"
				+ "{\"name\":\"c\",\"mainVersion\":\"2\",\"remoteVersionUrl\":\"u3\"}]}"));
		m_activity.autoSelectServer("2");
		assertEquals("b", AppActivity.m_selectedServerEnv.name);
		assertEquals("i2", AppActivity.m_selectedServerEnv.updateInfoUrl);
		m_activity.autoSelectServer("1");
		assertNull(AppActivity.m_selectedServerEnv.updateInfoUrl);
		m_activity.autoSelectServer("3");
		assertNull(AppActivity.m_selectedServerEnv);
	}

	private int baseVersion(String channels) {
		// A fresh thread per call, so m_iRemoteBaseVersion starts at 0 and the no-match case shows
		// it unchanged.
		DownloadThread thread = new DownloadThread(m_activity, AppActivity.CHANNEL);
		thread.parseUpdateInfo("{\"channels\":[" + channels + "]}");
		return ReflectionHelpers.getField(thread, "m_iRemoteBaseVersion");
	}

	private String local(String field) {
		return ReflectionHelpers.getField(m_thread, field);
	}
}
