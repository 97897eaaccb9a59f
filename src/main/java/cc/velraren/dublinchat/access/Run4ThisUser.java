/*
 * Publishes this user's state to the server about once per second on its own thread. The thread
 * first blocks on countDownLatch. setImage4ThisUser must therefore be called before the latch is
 * counted down, otherwise every round fails reading the position and only prints the exception.
 * While the shared DublinChat.onlineUserInfo has a non-blank user ID, each round copies the image
 * position into it and clears text that has stayed unchanged too long. It then encodes the fields
 * and POSTs them as form parameters to Config.urlToAccess.
 */
package cc.velraren.dublinchat.access;

import cc.velraren.dublinchat.Base64;
import cc.velraren.dublinchat.Config;
import cc.velraren.dublinchat.DublinChat;
import cc.velraren.dublinchat.Image4ThisUser;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;

public class Run4ThisUser implements Runnable {
	private Thread thread = null;
	private boolean isAlive = true;
	
	private long threadSleepTime = 1000;//1 second
	private Image4ThisUser image4ThisUser = null;
	/**
	 * Count of one, so a single countDown releases run; if the wait is interrupted, the exception
	 * is printed and the loop starts anyway.
	 */
	public CountDownLatch countDownLatch = new CountDownLatch(1);
			
	public void setImage4ThisUser(Image4ThisUser image4ThisUser) {
		this.image4ThisUser = image4ThisUser;
	}

	@Override
	public void run() {
		try {
			this.countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		String previousText = "";
		int counterText = 0;
		
		while (isAlive) {
			if (!DublinChat.onlineUserInfo.userID.trim().equals("")) {
				OutputStream outputStream = null;
				try {
					DublinChat.onlineUserInfo.positionX = this.image4ThisUser.getPositionX();
					DublinChat.onlineUserInfo.positionY = this.image4ThisUser.getPositionY();
					// clear the text once it has stayed unchanged for more than 10 rounds
					if (!DublinChat.onlineUserInfo.text.equals(previousText)) {
						previousText = DublinChat.onlineUserInfo.text;
						counterText = 0;
					} else {
						counterText++;
					}
					// The counter rises once per round with unchanged text, so with maxTextToLast
					// of N the text is cleared N+1 rounds after it last changed. On the next round
					// the empty text differs from previousText, which resets the counter.
					if (counterText > Config.maxTextToLast) {
						DublinChat.onlineUserInfo.text = "";
						counterText = 0;
					}
					
					String value4UserID = DublinChat.onlineUserInfo.userID;
					// Gives the "image,x,y" form, e.g. "46,120,45", that Run4OnlineUserInfo parses
					// from the first response line.
					String value4Position = DublinChat.onlineUserInfo.imageNumber + "," + 
											DublinChat.onlineUserInfo.positionX + "," +
											DublinChat.onlineUserInfo.positionY;
					String value4Text = "";
					try {
						// Base64 output may hold '+', '/' and '=', so the outer URL encoding keeps
						// them intact inside the form body. If encoding fails, an empty text is
						// sent this round and the error text goes out on the next.
						String encodedText = URLEncoder.encode(DublinChat.onlineUserInfo.text, "UTF-8");
						value4Text = URLEncoder.encode(Base64.encode(encodedText.getBytes("UTF-8")), "UTF-8");
					} catch (Exception e) {
						DublinChat.onlineUserInfo.text = Config.text4Error;
						e.printStackTrace();
					}
					
					String parameters = Config.parameter4UserID + value4UserID + Config.parameter4Image + value4Position + Config.parameter4Text + value4Text;
					URL postURL = new URL(Config.urlToAccess);
					HttpURLConnection httpConnetion = (HttpURLConnection) postURL.openConnection();
					httpConnetion.setUseCaches(false);
					httpConnetion.setDoOutput(true);
					httpConnetion.setRequestMethod("POST");
					httpConnetion.setRequestProperty("Accept-Charset", "UTF-8");
					httpConnetion.connect();

					outputStream = httpConnetion.getOutputStream();
					BufferedOutputStream outputStreamBuffer = new BufferedOutputStream(outputStream);
					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStreamBuffer);
					BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
					bufferedWriter.write(parameters);
					bufferedWriter.flush();
					// Reading the response code completes the request; the body is never read, so the
					// connection is disconnected to close its socket.
					httpConnetion.getResponseCode();
					outputStream.close();
					httpConnetion.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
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
	
	/**
	 * Interrupting also wakes a thread still waiting on the latch; it then enters the loop, finds
	 * isAlive false and ends.
	 */
	public void stop() {
		isAlive = false;
		thread.interrupt();
	}
}
