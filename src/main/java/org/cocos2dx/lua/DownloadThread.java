/*
 * Drives a startup update check for the native engine library on a background thread and reports
 * each outcome to the activity's handler as a message code. The thread fetches a server list and
 * has the activity parse it. It reads the local version manifests from the bundled assets and from
 * the private `new_version` directory, then waits for a server to be chosen, either by a user
 * dialog or automatically. It then asks an optional update-info file whether a whole new package
 * is needed and downloads the chosen server's version file. When the remote library version is
 * newer, or an interrupted download for it exists, it downloads `libcocos2dlua.so` with resume
 * support, checks its MD5, and stores the remote manifest beside it. The thread sleeps through
 * `myPause` while the activity shows a dialog, and the activity must call `myResume` to let it go
 * on.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The methods share state through the instance fields. Fields set by one step are read by later
 * ones, so `run` calls them in a fixed order: local versions first, then remote versions, then the
 * download.
 */
public class DownloadThread extends Thread {
	public AppActivity m_activity = null;			// 主Activity
	public String m_strChannel = "";				// 渠道
	/**
	 * Stays -1 until the first chunk arrives with a known content length, then holds a whole
	 * percentage of the full file, including bytes kept from an earlier interrupted run.
	 */
	public int m_iProgress = -1;		// 进度，有效进度[0%, 100%]
	/**
	 * Counts only the bytes received by this object's downloads and is never reset, unlike the
	 * percentage, which counts resumed bytes as well.
	 */
	public long m_realDownloadedSize = 0;			// 实际下载大小
	private StringBuffer m_sbServerConf = null;		// 用于保存所有serverconf的文件内容
	private StringBuffer m_sbUpdateInfo = null;		// 用于保存所有update info文件内容

	private String m_localMainVersion = "";			// 本地主版本号
	private String m_localVersion = "";				// 本地版本号	
	private String m_localSoVersion = "";			// 本地so版本号

	private int m_iRemoteBaseVersion = 0;		// 渠道需替换的base版本号
	private String m_newPackageUrl = "";			// 当本地主版本号小于m_iRemoteBaseVersion时的更新包下载地址

	private StringBuffer m_sbRemoteVersionFile = null;		// 用于保存所有version文件内容
	private String m_remoteVersion = "";						// 远程版本号
	private String m_remoteSoUrl = "";							// 远程so下载地址
	private String m_remoteSoVersion = "";						// 远程so版本号
	
	private String m_remoteSoMD5 = "";			// 远程版本文件中的so MD5值
	private String m_remoteMainVersion = "";	// 远程主版本号

	/**
	 * The first request in `run` goes to this static address. Being static, a change made before
	 * the thread starts is the one used.
	 */
	public static String m_serverConfUrl = "https://updates.example/server.list";	// 服务器列表地址

	/**
	 * The context must really be an `AppActivity`, or the cast throws. The pause lock is created
	 * here so that `myResume` can be called from another thread as soon as the object exists.
	 */
	public DownloadThread(Context context, String strChannel) {
		m_activity = (AppActivity)context;
		m_strChannel = strChannel;
		m_pauseLock = new Object();
	}
	
	/**
	 * Strips leading characters that occur anywhere in `sTrim`, one at a time. With `sTrim` " :"
	 * the input " : x" becomes "x". An input made only of such characters becomes "".
	 */
	public String trimHead(String sSource, String sTrim){
		String sRet = new String(sSource);
		
		while ( sRet.length()>0 && sTrim.indexOf(sRet.substring(0, 1))>=0)
		{
			sRet = sRet.substring(1);
		}
		return sRet;
	}

	/**
	 * The mirror of `trimHead` for the end of the string. With `sTrim` " ,\"" the input "105\","
	 * becomes "105".
	 */
	public String trimTail(String sSource, String sTrim){
		String sRet = new String(sSource);
		
		while ( sRet.length()>0 && sTrim.indexOf(sRet.substring(sRet.length()-1, sRet.length()))>=0)
		{
			sRet = sRet.substring(0, sRet.length()-1);
		}

		return sRet;
	}
	
	/**
	 * Reads one key's value from a single manifest line without a JSON parser. Take the line `
	 * "version" : "105",` with the key `"version"` in quotes. The text after the key is ` :
	 * "105",`, trimming the head gives `105",` and trimming the tail gives `105`. The match is
	 * case-sensitive and includes the quotes, so `"engineVersion"` and `"mainVersion"` lines do
	 * not match `"version"`. It returns null when the key is absent. A value spanning lines is not
	 * supported.
	 */
	public String getValueByKey(String line, String key){
		String ret = null;
		
		int keyPos = line.indexOf(key);
		if ( keyPos >= 0 )
		{
			String temp = line.substring(keyPos+key.length(), line.length());
			ret = trimTail(trimHead(temp, " :\t\""), " ,\t\r\n\"");
		}
		
		return ret;
	}

	/**
	 * The file name is used in three places: the installed library path, the temporary download
	 * name and the remote library URL. All of them must agree.
	 */
	private final static String m_soFileName = "libcocos2dlua.so";
	
	/**
	 * The manifest written by `saveRemoteVersionFile` after a successful library download. Both
	 * `getRemoteVersionFileUrl` and `getLocalSoVersion` read it back as the newer local manifest.
	 */
	public String getLocalNewVersionFilePath() {
		String versionFilePath = m_activity.getFilesDir().getAbsolutePath()+"/new_version/version.manifest";
		
		return versionFilePath;
	}
	
	public String getLocalNewSoDir() {
		return m_activity.getFilesDir().getAbsolutePath()+"/new_version/lib";
	}
	
	public String getLocalNewSoPath() {
		String localSoPath = getLocalNewSoDir()+"/"+m_soFileName;
		
		return localSoPath;
	}

	// ************** 暂停下载相关代码    begin **************
	private Object m_pauseLock; // 暂停下载时用做锁
	/**
	 * A one-shot resume flag guarded by `m_pauseLock`. If `myResume` runs before `myPause`, the
	 * flag is already true, so the pause returns at once instead of waiting forever.
	 */
	private boolean m_resumed = false;
	
	/**
	 * Blocks the download thread until `myResume` is called, then clears the flag so the next
	 * pause blocks again. The `while` loop guards against spurious wakeups. If the wait is
	 * interrupted, the exception is printed and the method returns without clearing the flag.
	 */
	private void myPause(){
		synchronized (m_pauseLock) {
			try {
				while (!m_resumed) m_pauseLock.wait();
				m_resumed = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called from another thread, such as the activity after a dialog closes. `notify` wakes the
	 * single waiting download thread.
	 */
	public void myResume(){
		synchronized (m_pauseLock) {
			m_resumed = true;
			m_pauseLock.notify();
		}
	}
	// ************** 暂停下载相关代码    end **************

	@Override
	public void run() {
		// One message object carries the final result. Its code is 1 for success, -1 when the
		// server list, local manifest or server selection fails, -2 when a download of
		// configuration fails, -3 when the library download fails, and 10 when a whole new package
		// is required. The `do { } while (false)` lets each step leave with `break` after sending
		// exactly one final message.
		Message msg = new Message();
		msg.what = 1;

		//第一步：从网络上获取服务器列表
		do {
			if (downloadServerConf(m_serverConfUrl) < 0){
				msg.what = -2;
				m_activity.m_handler.sendMessage(msg);
				break;
			}

			//第一步：解析服务器列表
			if (m_activity.parseServerConf(m_sbServerConf.toString()) < 0){
				msg.what = -1;
				m_activity.m_handler.sendMessage(msg);
				break;
			}

			//第二步：从本地资源中获取远程版本文件的地址
			String newVersionFileUrl = getRemoteVersionFileUrl();
			if (newVersionFileUrl == null || newVersionFileUrl.length()==0) {
				msg.what = -1;
				m_activity.m_handler.sendMessage(msg);
				break;
			}

			Log.d("Download", "local main version: "+ m_localMainVersion);

			//第二步：根据主版本号,筛选服务器
			if(m_activity.isPluginInstalled(m_activity)){
				//之前已安装过该应用,弹出服务器选择窗口
				Message msg1 = new Message();
				msg1.what = 11;             //显示服务器列表窗口
				m_activity.m_handler.sendMessage(msg1);
				
				// The thread sleeps here until the server-list dialog the activity shows for code
				// 11 calls `myResume`. Selection is expected to have set `m_selectedServerEnv` by
				// then.
				myPause();			//暂停下载线程		
			}else{
				// Chooses a server without user input, keyed by the main version found in the
				// local manifests.
				m_activity.autoSelectServer(m_localMainVersion);
			}

			//第三步：根据选择的服务器，获取远程版本文件地址
			if(AppActivity.m_selectedServerEnv == null) {
				msg.what = -1;
				m_activity.m_handler.sendMessage(msg);
				break;	
			}
			newVersionFileUrl = AppActivity.m_selectedServerEnv.remoteVersionUrl;

			//第四步：从网络上下载版本更新信息文件,根据该文件决定是否更新包体
			if(AppActivity.m_selectedServerEnv.updateInfoUrl != null){
				if (downloadUpdateInfo(AppActivity.m_selectedServerEnv.updateInfoUrl) < 0){
					msg.what = -2;
					m_activity.m_handler.sendMessage(msg);
					break;
				}
				parseUpdateInfo(m_sbUpdateInfo.toString());
				if (needUpdatePackage(m_iRemoteBaseVersion)) {
					m_activity.setNewPackageUrl(m_newPackageUrl);
					msg.what = 10;
					m_activity.m_handler.sendMessage(msg);
					break;
				}
			}

			//第五步：下载远程版本文件
			if (downloadRemoteVersionFile(newVersionFileUrl) < 0){
				msg.what = -2;
				m_activity.m_handler.sendMessage(msg);
				break;
			}

			//第五步：远程so版本号、远程游戏主版本号打印输出
			Log.d("Download", m_remoteSoUrl);
			Log.d("Download", "get remote so version: "+m_remoteSoVersion);
			Log.d("Download", "get remote main version: "+m_remoteMainVersion);

			//第六步：如果有被打断的下载，则继续下载
			boolean bExists = getInterruptedSoInfo();
			if (bExists) {
				// 判断网络状态
				if(!AppActivity.getNetworkTypeName(m_activity).equals("WIFI")){
					Message msg1 = new Message();
					msg1.what = 12;               //显示继续下载对话框
					m_activity.m_handler.sendMessage(msg1);
					
					myPause();			//暂停下载线程	
				}
				
				// Status 1 is set before the download. `downloadRemoteSo` then changes it to 2 as
				// soon as it starts.
				m_activity.m_iAppStatus = 1;
				if (downloadRemoteSo(m_remoteSoUrl)) {
					saveRemoteVersionFile();
				} else {
					msg.what = -3;
				}
				m_activity.m_handler.sendMessage(msg);
				break;
			} else {
				//第七步：比较本地与远程so版本号
				Log.d("Download", "get local so version: " + m_localSoVersion);
				// `compareVersion` returns -2 for a missing or non-numeric version. So a local
				// library version of null counts as older than the remote one and leads to a
				// download.
				int result = compareVersion(m_localSoVersion, m_remoteSoVersion);
				Log.d("Download", "so version compare result: " + result);

				Log.d("Download", "get local version: "+ m_localVersion);
				Log.d("Download", "get remote version: "+ m_remoteVersion);
				//第八步：比较本地与远程版本号
				int compare = compareVersion(m_localVersion, m_remoteVersion);
				Log.d("Download", "version compare result: "+ compare);

				// The mobile-data prompt is shown when either the library or the resource version
				// is behind. Only the library result decides below whether anything is downloaded
				// here.
				if (result < 0 || compare < 0) {
					// 判断网络状态
					if(!AppActivity.getNetworkTypeName(m_activity).equals("WIFI")){
						Message msg1 = new Message();
						msg1.what = 12;               //显示继续下载对话框
						m_activity.m_handler.sendMessage(msg1);
						
						myPause();			//暂停下载线程	
					}
				}
				
				m_activity.m_iAppStatus = 1;
				//第九步：本地so版本号大于等于远程so版本号，可以直接进入游戏
				if (result >= 0) {
					m_activity.m_handler.sendMessage(msg);
					break;
				} else {
					//第十步：本地so版本号小于服务器，要更新
					if (downloadRemoteSo(m_remoteSoUrl)) {
						saveRemoteVersionFile();
						m_activity.m_handler.sendMessage(msg);
						break;
					} else {
						//第十一步：so下载失败
						msg.what = -3;
						m_activity.m_handler.sendMessage(msg);
						break;
					}
				}
			}
		}while(false);
	}

	private static void installPlatformTrustManager() {    
        final String TAG = "skyapp";    
        // Look up the platform's default trust manager
        X509TrustManager defaultTrustManager = null;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (defaultTrustManager == null) {
            return;
        }
        final X509TrustManager platformTrustManager = defaultTrustManager;

        // Create a trust manager that validates certificate chains with the platform defaults
        TrustManager[] platformTrustManagers = new TrustManager[] { new X509TrustManager() {    
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {    
                return new java.security.cert.X509Certificate[] {};    
            }    
    
            public void checkClientTrusted(X509Certificate[] chain,    
                    String authType) throws CertificateException {    
                Log.i(TAG, "checkClientTrusted");    
                platformTrustManager.checkClientTrusted(chain, authType);
            }    
    
            public void checkServerTrusted(X509Certificate[] chain,    
                    String authType) throws CertificateException {    
                     Log.i(TAG, "checkServerTrusted");    
                     platformTrustManager.checkServerTrusted(chain, authType);
            }    
        } };    

        // Install the trust manager    
        try {    
            SSLContext sc = SSLContext.getInstance("TLS");   
            sc.init(null, platformTrustManagers, new SecureRandom());    
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());    
        } catch (Exception e) {    
            e.printStackTrace();    
        }    
            
    }  
	
	//下载服务器列表，并保存在m_sbServerConf中
	public int downloadServerConf(String serverConfUrl){
		// Returns 0 on success, -1 for a malformed URL and -2 for any I/O failure, including
		// timeouts of 15 seconds for connecting and for each read. On failure `m_sbServerConf`
		// keeps its previous value, which is null on first use. Lines are rejoined with "\n"
		// because `readLine` strips the line endings.
		int result = 0;
		Log.d("Download", "download serverconf: "+serverConfUrl);
		
		HttpURLConnection conn = null;
		try {
			URL url = new URL(serverConfUrl);
			//  实例化出来的是 HttpURLConnection
			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			//   默认就是 get 方法
			InputStream in = conn.getInputStream();
			//  使用字符流来运行
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String temp = null;
			StringBuffer sb  = new StringBuffer();
			while ((temp = br.readLine()) != null) {
				sb.append(temp+"\n");
			}
			m_sbServerConf = sb;
			Log.d("Download", "server conf: "+ m_sbServerConf.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = -1;
			Log.d("Download", "downloadServerConf() error 1");
		} catch (IOException e) {
			e.printStackTrace();
			result = -2;
			Log.d("Download", "downloadServerConf() error 2");
		} finally {
			if ( conn != null ) conn.disconnect();	// 同时关闭输入流
		}
		
		return result;
	}

	//下载版本更新信息文件，并保存在m_sbUpdateInfo中
	public int downloadUpdateInfo(String updateInfoUrl){
		// Uses the same return codes, timeouts and line rejoining as `downloadServerConf`. On
		// failure `m_sbUpdateInfo` is left as it was.
		int result = 0;
		Log.d("Download", "download update info: "+updateInfoUrl);
		
		HttpURLConnection conn = null;
		try {
			URL url = new URL(updateInfoUrl);
			//  实例化出来的是 HttpURLConnection
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			//   默认就是 get 方法
			InputStream in = conn.getInputStream();
			//  使用字符流来运行
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String temp = null;
			StringBuffer sb  = new StringBuffer();
			while ((temp = br.readLine()) != null) {
				sb.append(temp+"\n");
			}
			m_sbUpdateInfo = sb;
			Log.d("Download", "update info: "+ m_sbUpdateInfo.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result = -1;
			Log.d("Download", "downloadUpdateInfo() error 1");
		} catch (IOException e) {
			e.printStackTrace();
			result = -2;
			Log.d("Download", "downloadUpdateInfo() error 2");
		} finally {
			if ( conn != null ) conn.disconnect();	// 同时关闭输入流
		}
		
		return result;
	}
	
	/**
	 * Uses the first entry in `channels` whose `channel` is "*" or equals this thread's channel,
	 * so list order decides between a wildcard and an exact match. A missing key or malformed JSON
	 * is printed and ignored. Because `baseVersion` is read before `replaceUrl`, a missing URL can
	 * leave only the base version updated.
	 */
	public void parseUpdateInfo(String strUpdateInfo) {
		try {
			JSONObject jObj = new JSONObject(strUpdateInfo);
			JSONArray ja = jObj.getJSONArray("channels");
			boolean bFound = false;
			int i;
			for ( i = 0; i < ja.length(); i++) {
				String s = ja.getJSONObject(i).getString("channel");
				if ( s != null ){
					if (s.equals("*") || s.equals(m_strChannel)) {
						bFound = true;
						break;
					}
				}
			}
			if ( bFound ) {
				m_iRemoteBaseVersion = ja.getJSONObject(i).getInt("baseVersion");
				m_newPackageUrl = ja.getJSONObject(i).getString("replaceUrl");
				Log.d("Download", "remote base version: "+ m_iRemoteBaseVersion);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Merges two manifests that use the same keys: the one bundled in the assets and the one saved
	 * in `new_version`. Each local version field takes the larger number of the two. The method
	 * returns the remote version URL from the saved manifest when its version is at least the
	 * bundled one, and otherwise from the bundled manifest.
	 */
	public String getRemoteVersionFileUrl(){
		String resVersionFileUrl = null;
		String resSoVersion = null;
		String resVersion = null;
		String resMainVersion = null;

		String updateVersionFileUrl = null;
		String updateSoVersion = null;
		String updateVersion = null;
		String updateMainVersion = null;

		String keyUrl = "\"remoteVersionUrl\"";
		String keyVersion = "\"version\"";
		String keySoVersion = "\"engineVersion\"";
		String keyMainVersion = "\"mainVersion\"";
		
		// 先从本地资源中获取旧版本下载地址，本地版本号，本地so版本号，本地主版本号
		InputStream in = null;
		AssetManager am = m_activity.getAssets();
		try {
		    in = am.open("res/manifest/version.manifest");

		    BufferedReader br = null;
		    if ( in != null ) {
		        br = new BufferedReader(new InputStreamReader(in));
		    }
		    if ( br != null ) {
		        String temp = null;
		        try {
	    			// Each line is tested for all four keys. Reading stops once every value has
	    			// been seen, and a later duplicate key overrides an earlier one.
	    			while ((temp = br.readLine()) != null) {
	    				String temp2 = getValueByKey(temp, keyUrl);
	    				if ( temp2 != null ) resVersionFileUrl = temp2;
	    				temp2 = getValueByKey(temp, keyVersion);
	    				if ( temp2 != null ) resVersion = temp2;
	    				temp2 = getValueByKey(temp, keySoVersion);
	    				if ( temp2 != null ) resSoVersion = temp2;
	    				temp2 = getValueByKey(temp, keyMainVersion);
	    				if ( temp2 != null ) resMainVersion = temp2;
	    				if ( resVersionFileUrl != null
	    						&& resVersion != null 
	    						&& resMainVersion != null 
	    						&& resSoVersion != null)
	    					break;
	    			}
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		} catch (UnsupportedEncodingException e) {
			Log.d("Download", "getRemoteVersionFileUrl() error 1");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("Download", "getRemoteVersionFileUrl() error 2");
			e.printStackTrace();
		} finally {
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.d("Download", "localVersion: " + resVersion);
		Log.d("Download", "localSoVersion: " + resSoVersion);
		
		// 再从本地更新目录中获得新的远程版本文件地址，远程版本号，远程so版本号，远程游戏主版本号
		File nvFile = new File(getLocalNewVersionFilePath());
		if(nvFile.exists()){
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(nvFile));
			} catch (IOException e1) {
				Log.d("Download", "getRemoteVersionFileUrl() error 3");
				e1.printStackTrace();
				// If the saved manifest cannot be opened, this returns the bundled URL and leaves
				// the local version fields as they were.
				return resVersionFileUrl;
			}
			if ( br != null ) {
			    String temp = null;
			    try {
					while ((temp = br.readLine()) != null) {
						String temp2 = getValueByKey(temp, keyUrl);
						if ( temp2 != null ) updateVersionFileUrl = temp2;
						temp2 = getValueByKey(temp, keyVersion);
						if ( temp2 != null ) updateVersion = temp2;
						temp2 = getValueByKey(temp, keySoVersion);
						if ( temp2 != null ) updateSoVersion = temp2;
						temp2 = getValueByKey(temp, keyMainVersion);
						if ( temp2 != null ) updateMainVersion = temp2;
						
						if ( updateVersionFileUrl != null
								&& updateVersion != null
								&& updateMainVersion != null 
								&& updateSoVersion != null)
							break;
					}
			    } catch (IOException e) {
			        e.printStackTrace();
			        // On a read error part way through the saved manifest, only the bundled values
			        // are used.
			        m_localMainVersion = resMainVersion;
			        m_localVersion = resVersion;
			        m_localSoVersion = resSoVersion;
			
			        return resVersionFileUrl;
			    } finally {
			        try {
			            br.close();
			        } catch (IOException e) {
			            e.printStackTrace();
			        }
			    }
			}
			
			// m_localVersion表示本地更新目录和本地assets中较大的那个版本号
			if ( updateVersion == null ) {
				m_localVersion = resVersion;
			} else {
				// A plain numeric comparison. For example, bundled "105" and saved "112" make 112
				// the local version. Equal numbers keep the bundled string.
				int num1 = Integer.parseInt(resVersion);
				int num2 = Integer.parseInt(updateVersion);
				if ( num1 < num2 )
					m_localVersion = updateVersion;
				else
					m_localVersion = resVersion;
			}
			
			// m_localSoVersion表示本地更新目录和本地assets中较大的那个so版本号
			if ( updateSoVersion == null ) {
				m_localSoVersion = resSoVersion;
			} else {
				int num1 = Integer.parseInt(resSoVersion);
				int num2 = Integer.parseInt(updateSoVersion);
				if ( num1 < num2 )
					m_localSoVersion = updateSoVersion;
				else
					m_localSoVersion = resSoVersion;
			}
	
			// m_localMainVersion表示本地更新目录和本地assets中较大的那个主版本号
			if ( updateMainVersion == null ) {
				if (resMainVersion != null) {
					m_localMainVersion = resMainVersion;
				}
			} else {
				if ( resMainVersion == null ) {
					m_localMainVersion = updateMainVersion;
				} else {
					try {
						// Unlike the two blocks above, a non-numeric main version falls back to
						// the bundled value here instead of failing.
						int num1 = Integer.parseInt(resMainVersion);
						int num2 = Integer.parseInt(updateMainVersion);
						if ( num1 > num2 )
							m_localMainVersion = resMainVersion;
						else
							m_localMainVersion = updateMainVersion;
					} catch (NumberFormatException e) {
						e.printStackTrace();
						Log.d("Download", "compare main version number format error");
						m_localMainVersion = resMainVersion;
					}
				}
			}
			
			// 如果没有新版本文件，则返回下载旧版本的地址
			if ( updateVersion != null && updateVersionFileUrl != null ) {
				// 如果有新版本文件，且新版本文件版本号大于等于旧版本文件版本号
				if ( resVersion == null || resVersionFileUrl == null ) {
					resVersionFileUrl = updateVersionFileUrl;
				} else {				
					try {
						int num1 = Integer.parseInt(resVersion);
						int num2 = Integer.parseInt(updateVersion);
						// The saved URL also wins on a tie. For example, both manifests at "112"
						// give the saved manifest's URL.
						if ( num1 <= num2 )
							resVersionFileUrl = updateVersionFileUrl;
					} catch (NumberFormatException e) {
						e.printStackTrace();
						Log.d("Download", "compare version number format error");
					}
				}
			}
		} else {
			// Without a saved manifest the main version is only overwritten when present, so it
			// may stay "". `needUpdatePackage` treats an empty main version as needing no package.
			if (resMainVersion != null) {
				m_localMainVersion = resMainVersion;
			}
			m_localVersion = resVersion;
			m_localSoVersion = resSoVersion;
		}
		return resVersionFileUrl;
	}

	/**
	 * Keeps the raw text for `saveRemoteVersionFile` and extracts the remote values in one pass.
	 * The keys are tested in order: a line whose package URL matches is not checked for the
	 * others, while the MD5 and main-version keys are both tried on any line that matched none of
	 * the first three.
	 */
	public int downloadRemoteVersionFile(String versionFileUrl){
		Log.d("Download", versionFileUrl);
		int result = 0;

		String keyUrl = "\"packageUrl\"";
		String keyVersion = "\"version\"";
		String keySoVersion = "\"engineVersion\"";
		String keyMD5 = "\"engineMD5\"";
		String keyMainVersion = "\"mainVersion\"";

	    HttpURLConnection conn = null;
	    try {
			URL url = new URL(versionFileUrl);
			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);

			InputStream in = conn.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
		    String temp = null;
		    StringBuffer sb  = new StringBuffer();
		    // The buffer is attached before reading, so a failure part way leaves the partial text
		    // in the field.
		    m_sbRemoteVersionFile = sb;
		    while ((temp = br.readLine()) != null) {
		        sb.append(temp+"\n");
		        
				String temp2 = getValueByKey(temp, keyUrl);
				if ( temp2 != null ) {
					// 截取地址
					int pos = temp2.lastIndexOf("/");
					if ( pos < 0 )
						return -3;
					m_remoteSoUrl = temp2.substring(0, pos) + "/lib/" + m_soFileName;
				} else {
					temp2 = getValueByKey(temp, keyVersion);
					if ( temp2 != null ) {
						m_remoteVersion = temp2;
					} else {
						temp2 = getValueByKey(temp, keySoVersion);
						if ( temp2 != null )
							m_remoteSoVersion = temp2;
						else {
							temp2 = getValueByKey(temp, keyMD5);
							if ( temp2 != null )
								m_remoteSoMD5 = temp2;
							
							temp2 = getValueByKey(temp, keyMainVersion);
							if ( temp2 != null )
								m_remoteMainVersion = temp2;							
						}
					}
				}
		    }
		    Log.d("Download", m_sbRemoteVersionFile.toString());
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	        result = -1;
	        Log.d("Download", "downloadRemoteVersionFile() error 1");
	    } catch (IOException e) {
	        e.printStackTrace();
	        result = -2;
	        Log.d("Download", "downloadRemoteVersionFile() error 2");
	    } finally {
	        if ( conn != null ) conn.disconnect();	// 同时关闭输入流
	    }
	    
		return result;
	}

	/**
	 * Compares the local main version with a base version given by the caller. For example, local
	 * "3" against a base of 4 means a full package is needed. A non-numeric or empty local value
	 * prints the error and returns false.
	 */
	public boolean needUpdatePackage(int iRemoteBaseVersion) {
		boolean bNeedUpdate = false;
		
		try {
			int num1 = Integer.parseInt(m_localMainVersion);
			if ( num1 < iRemoteBaseVersion )
				bNeedUpdate = true;
			else
				bNeedUpdate = false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Log.d("Download", "needUpdatePackage(1) compare version number format error");
		}
		
		return bNeedUpdate;
	}
	
	/**
	 * Same as the overload above, but the target is the remote main version read from the version
	 * file, so both values must be numeric for a true result.
	 */
	public boolean needUpdatePackage() {
		boolean bNeedUpdate = false;
		
		try {
			int num1 = Integer.parseInt(m_localMainVersion);
			int num2 = Integer.parseInt(m_remoteMainVersion);
			if ( num1 < num2 )
				bNeedUpdate = true;
			else
				bNeedUpdate = false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Log.d("Download", "needUpdatePackage() compare main version number format error");
		}
		
		return bNeedUpdate;
	}

	public boolean getInterruptedSoInfo(){
		boolean bFound = false;
		String soDir = getLocalNewSoDir();
		// Partial downloads are named after the remote library version, for example
		// `.libcocos2dlua.so.download.7`. The version is whatever follows this prefix in the path.
		String soPathPre = soDir+"/."+m_soFileName+".download.";
		
		File folder = new File(soDir);
		File[] files = folder.listFiles();
		if ( files != null ) {
			for ( int i = 0; i < files.length; i++ ) {
				File file = files[i];
				if ( file.isFile() ) {
					String absPath = file.getAbsolutePath();
					// Only files whose absolute path starts with the prefix count, which skips the
					// installed library and any other file in the directory.
					if ( absPath.indexOf(soPathPre) != 0 )
						continue;
					String version = absPath.substring(soPathPre.length(), file.getAbsolutePath().length());
					// A partial file for another version cannot be resumed, so it is deleted. A
					// match for the current version is kept for `downloadRemoteSo` to continue.
					if ( version.compareTo(m_remoteSoVersion) == 0 ) {
						bFound = true;
						Log.d("Download", "found interrupted so: " + version);
					} else {
						file.delete();
						Log.d("Download", "delete interrupted so: " + file.getAbsolutePath());
					}
				}
			}
		}

		return bFound;
	}
	
	public boolean downloadRemoteSo(String remoteSoUrl) {
		// Status 2 and message code 2 tell the activity the library download has started, before
		// any connection is made.
		m_activity.m_iAppStatus = 2;
		Message msg = new Message();
		msg.what = 2;

		m_activity.m_handler.sendMessage(msg);
		
		String soDir = getLocalNewSoDir();
		String soPath = getLocalNewSoPath();
		String soPathTemp = soDir+"/." + m_soFileName+".download." + m_remoteSoVersion;
		Log.d("Download", "temp so path: " + soPathTemp);
		
		boolean bSuccess = false;
		long realDownloadedSize = 0;
		
		RandomAccessFile rf = null;
		HttpURLConnection conn = null;
		try{
			File soFolder = new File(soDir);
			if(!soFolder.exists()) {
				Log.d("Download", "so dir not exits: " + soDir);
				soFolder.mkdirs();
			}

			long lDownloadedSize = 0;
			
			File tempFile = new File(soPathTemp);
			if(tempFile.exists()) {
				// Bytes already in the partial file decide whether a ranged request is sent.
				lDownloadedSize = tempFile.length();
			}

			conn =  (HttpURLConnection) new URL(remoteSoUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Asking for the identity encoding keeps the content length and byte ranges in terms
            // of the raw file, so offsets into the partial file stay valid.
            conn.setRequestProperty("Accept-Encoding", "identity");
            if(lDownloadedSize>0) {
            	conn.setRequestProperty("Range", "bytes="+lDownloadedSize + "-");
            }
            conn.connect();
            
            int responseCode = conn.getResponseCode();
            long lContentLen = conn.getContentLength();
            Log.d("Download", "Content length: " + lContentLen);
            // A 206 response reports only the remaining length, so the stored bytes are added. For
            // example, with 4000 bytes stored and 6000 remaining, the total is 10000, and after
            // 1000 more bytes the progress is 50%. Any status other than 200 or 206 discards the
            // partial file.
            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
				// 续传：总长度加上已下载部分
				lContentLen += lDownloadedSize;
				realDownloadedSize = lDownloadedSize;
			} else if (responseCode != HttpURLConnection.HTTP_OK) {
				tempFile.delete();

				return false;
			}
        
			// 下载远程so
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int len;
			rf = new RandomAccessFile(soPathTemp, "rw");
			// On a 200 response the file is written from offset 0 even if it existed, so a server
			// that ignores the range overwrites the old bytes instead of appending after them.
			if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
				rf.seek(lDownloadedSize);	
			}
			while(-1 != (len = in.read(buffer))) {
				rf.write(buffer, 0, len);
				realDownloadedSize += len;
				if (lContentLen > 0){
					// The progress is only updated when the server sent a length. With an unknown
					// length it keeps its last value.
					m_iProgress = (int) (realDownloadedSize*100/lContentLen);
				}
				Log.d("Download", ""+m_iProgress + "%");
				m_realDownloadedSize += len;
			}
			bSuccess = true;
			Log.d("Download", "download finished");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if ( rf != null ) {
			    try {
			        rf.close();
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			}
			if ( conn != null ) conn.disconnect();	// 同时关闭输入流
		}
		
		if ( bSuccess ) {
			// 比较下载完成的so文件的MD5与从远程版本文件得到的MD5
			String md5 = MD5.getFileDigestHex(soPathTemp);
			Log.d("Download", "so MD5: "+ md5);
			if (md5.equalsIgnoreCase(m_remoteSoMD5)) {
				File soFile = new File(soPath);
				File soFile_1 = new File(soPathTemp+"_1");
				
				// The old library is moved aside under a `_1` name before the new one is renamed
				// into place, and the moved copy is deleted afterwards. The return value of the
				// renames is not checked.
				if(soFile.exists()) {
					Log.d("Download", "old so exists");
					soFile.renameTo(soFile_1);
				}
				File tempFile = new File(soPathTemp);
				tempFile.renameTo(soFile);
				soFile_1.delete();
				return true;
			} else {
                File tempFile = new File(soPathTemp);
                tempFile.delete();
                
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Overwrites the saved manifest with the remote version file text. `run` calls this only after
	 * a successful library download, so the saved manifest's library version then matches the
	 * installed library. A write failure is only printed.
	 */
	void saveRemoteVersionFile(){
		String newVersionFilePath = getLocalNewVersionFilePath();
		
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(newVersionFilePath));
			bw.write(m_sbRemoteVersionFile.toString());
			bw.flush();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the library version from the saved manifest when that file exists, otherwise from
	 * the bundled manifest. It does not take the larger of the two as `getRemoteVersionFileUrl`
	 * does. The result is "" when there is no key, the saved file cannot be opened, or closing the
	 * reader fails.
	 */
	public String getLocalSoVersion(){
		String soVersion = "";
		String localNewVersionFilePath = getLocalNewVersionFilePath();
		Log.d("Download", "local new version file path: " + localNewVersionFilePath);		
		
		BufferedReader br = null;
		InputStream in = null;
		
		String keySoVersion = "\"engineVersion\"";
		
		File nvFile = new File(localNewVersionFilePath);
		if(nvFile.exists()){
			try {
				br = new BufferedReader(new FileReader(nvFile));
			} catch (IOException e1) {
				Log.d("Download", "getLocalSoVersion() error 1");
				e1.printStackTrace();
				return "";
			}
		} else {
			Log.d("Download", "version file not exists");

			AssetManager am = m_activity.getAssets();
			try {
				in = am.open("res/manifest/version.manifest");
				br = new BufferedReader(new InputStreamReader(in));
			} catch (UnsupportedEncodingException e) {
				Log.d("Download", "getLocalSoVersion() error 2");
				e.printStackTrace();
			} catch (IOException e) {
				Log.d("Download", "getLocalSoVersion() error 3");
				e.printStackTrace();
			}
		}
		
		if ( br != null ) {
		    String temp = null;
		    try {
    			while ((temp = br.readLine()) != null) {
    				String temp2 = getValueByKey(temp, keySoVersion);
    				if ( temp2 != null ) {
    					soVersion = temp2;
    					break;
    				}
		       }
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
		if ( br != null ) {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
				soVersion = "";
			}
		}
		return soVersion;
	}
	
	// 比较版本号：a>b 返回1；a==b 返回0；a<b 返回-1；格式错误返回-2
	public int compareVersion(String a, String b){
		try {
			int num1 = Integer.parseInt(a);
			int num2 = Integer.parseInt(b);
			if ( num1 > num2 )
				return 1;
			else if ( num1 == num2 )
				return 0;
			else
				return -1;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Log.d("Download", "compareVersion() number format error");
			return -2;
		}
	}

	public static class MD5{  
		/**
		 * The read buffer size used when streaming a file into the digest.
		 */
		private static final int STREAM_BUFFER_LENGTH = 1024;
	      
		/**
		 * Returns the file's MD5 as 32 lowercase hex digits, or "" for a null path, a missing file
		 * or any read error.
		 */
		public static String getFileDigestHex(String filepath)
		{
			String strret = "";
			
			if(filepath == null)
			{
				return "";
			}
			
			File file  = new File(filepath);
			    try {
					FileInputStream fileInputStream = new FileInputStream(file);
					MessageDigest md = MessageDigest.getInstance("MD5"); 
					byte[] ret =updateDigest(md, fileInputStream).digest();
					fileInputStream.close();
					
					// `BigInteger.toString(16)` drops leading zeros, so the loop pads the digest
					// back to 32 digits to compare equal with a full-length MD5 string.
					strret = new BigInteger(1, ret).toString(16);
						
					while(strret.length()<32)
					{
						strret = "0"+strret;
					}
				return strret;
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
			}	
			return "";
		}
	      
		/**
		 * Feeds the whole stream into the digest in chunks and returns the same digest object. The
		 * stream is not closed here, so the caller must close it.
		 */
		public static MessageDigest updateDigest(MessageDigest digest, InputStream data)
				          throws IOException
			{
				byte[] buffer = new byte[STREAM_BUFFER_LENGTH];
				int read = data.read(buffer, 0, STREAM_BUFFER_LENGTH);
				
				while (read > -1) {
				      digest.update(buffer, 0, read);
				      read = data.read(buffer, 0, STREAM_BUFFER_LENGTH);
				}
				return digest;
			}
  }
}
