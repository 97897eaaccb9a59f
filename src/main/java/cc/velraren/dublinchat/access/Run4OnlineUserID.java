/*
 * Polls a list of user IDs about once per second on its own thread and keeps a shared map of user
 * records in step with it. Each round reads the non-blank lines fetched from the DB URL joined
 * with the ID file name, then drops map entries whose keys are not in that list. It then starts
 * one Run4OnlineUserInfo thread per listed ID, which fills the map asynchronously. Callers read
 * the live list and map through the getters while the poller may be changing them, and start must
 * run before stop, which interrupts the stored thread.
 */
package cc.velraren.dublinchat.access;

import cc.velraren.dublinchat.Config;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

public class Run4OnlineUserID implements Runnable {
	private static final long serialVersionUID = 201202260002L;
	public static Object object2sync = new Object();
	
	private String url4DB = Config.urlForDB;
	private String file4UserID = Config.fileForUserID;
	private LinkedList<String> userIDs = new LinkedList<String>();
	private ConcurrentHashMap<String, OnlineUserInfo> onlineUsers = new ConcurrentHashMap<String, OnlineUserInfo>();
	private Thread thread = null;
	private boolean isAlive = true;
	private long threadSleepTime = 1000;//1 second
	
	@Override
	public void run() {
		while (isAlive) {
			InputStream inputStream = null;
			try {
				URL url = new URL(url4DB + file4UserID);
				URLConnection urlConnection = url.openConnection();
				urlConnection.setUseCaches(false);
				inputStream = urlConnection.getInputStream();

				BufferedInputStream inputStreamBuffer = new BufferedInputStream(inputStream);
				InputStreamReader inputStreamReader = new InputStreamReader(inputStreamBuffer);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String userID = null;
				
				userIDs.clear();
				while ((userID = bufferedReader.readLine()) != null) {
					if (!userID.trim().equals("")) {
						userIDs.add(userID);
					}
				}
				// Removing during this loop is allowed because ConcurrentHashMap's key-set
				// iterator is weakly consistent and never throws ConcurrentModificationException.
				for (String key : onlineUsers.keySet()) {
					if (!userIDs.contains(key)) {
						onlineUsers.remove(key);
					}
				}
				// Fresh fetch threads are started every round, so an entry for a new ID appears
				// only once its own request finishes.
				for (String key : userIDs) {
					new Run4OnlineUserInfo(key, url4DB, onlineUsers);
				}
				inputStream.close();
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
			
			try {
				Thread.sleep(threadSleepTime);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void start() {
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop() {
		isAlive = false;
		// The interrupt cuts the sleep short; the exception is printed, and the loop then sees
		// isAlive false and ends.
		thread.interrupt();
	}
	
	public LinkedList<String> getUserIDs() {
		return this.userIDs;
	}
	
	public ConcurrentHashMap<String, OnlineUserInfo> getOnlineUsers() {
		return this.onlineUsers;
	}
}
