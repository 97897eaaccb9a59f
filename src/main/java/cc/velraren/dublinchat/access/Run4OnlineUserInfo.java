/*
 * Fetches one user's record from the DB URL joined with that user's ID, on a thread the
 * constructor starts itself, and stores it in the shared map. The first response line holds the
 * image number, X and Y separated by commas; every later line is joined without separators into
 * the text. The text is unpacked by URL-decoding, Base64-decoding as UTF-8, then URL-decoding
 * again, which reverses the encoding done in Run4ThisUser.
 */
package cc.velraren.dublinchat.access;

import cc.velraren.dublinchat.Base64;
import cc.velraren.dublinchat.Config;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentHashMap;

public class Run4OnlineUserInfo implements Runnable {
	private String userID = null;
	private String dbUrl = null;
	private ConcurrentHashMap<String, OnlineUserInfo> onlineUsers = null;
	
	public Run4OnlineUserInfo(String userID, String dbUrl, ConcurrentHashMap<String, OnlineUserInfo> onlineUsers) {
		this.userID = userID;
		this.dbUrl = dbUrl;
		this.onlineUsers = onlineUsers;
		Thread thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void run() {
		InputStream inputStream = null;
		try {
			URL url = new URL(dbUrl + userID);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setUseCaches(false);
			inputStream = urlConnection.getInputStream();

			BufferedInputStream inputStreamBuffer = new BufferedInputStream(inputStream);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStreamBuffer);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String info = null;

			OnlineUserInfo onlineUser = new OnlineUserInfo();
			onlineUser.userID = userID;
			// An empty response keeps the defaults (image 46 at 0,0). For "3,120,45" this gives
			// image 3, X 120, Y 45. Fewer than three fields or a non-number throws to the outer
			// catch, so nothing is stored and any earlier entry stays.
			if ((info = bufferedReader.readLine()) != null) {
				String[] imageInfo = info.split(",");
				onlineUser.imageNumber = Integer.valueOf(imageInfo[0]);
				onlineUser.positionX = Integer.valueOf(imageInfo[1]);
				onlineUser.positionY = Integer.valueOf(imageInfo[2]);
			}
			String text = "";
			while ((info = bufferedReader.readLine()) != null) {
				text += info;
			}
			// A decode failure does not drop the record; only its text becomes the error text.
			try {
				String decodedText = new String(Base64.decode(URLDecoder.decode(text, "UTF-8")), "UTF-8");
				onlineUser.text = URLDecoder.decode(decodedText, "UTF-8");
			} catch (Exception e) {
				onlineUser.text = Config.text4Error;
				e.printStackTrace();
			}
			inputStream.close();

			// The previous record for this ID is replaced only when the whole fetch succeeded.
			onlineUsers.put(userID, onlineUser);
		} catch (Exception e) {
			e.printStackTrace();
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
}
