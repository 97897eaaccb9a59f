/*
 * Runs a chat applet in which the user picks an ID, gets a random user image at a random spot,
 * moves it with the arrow keys and sets a line of text shown above it. One read-only TextField is
 * edited only by checkTextField. Its ENTER handling moves through three stages: proxy entry after
 * a failed lookup, ID entry checked against a user list fetched over HTTP, and then chat text. An
 * accepted ID fills the shared static onlineUserInfo and counts down the Run4ThisUser latch. A
 * background thread repaints about every 100 ms, and update draws each frame off-screen: the
 * background, this user, and every other user from Run4OnlineUserID.
 */
package cc.velraren.dublinchat;

import cc.velraren.dublinchat.access.OnlineUserInfo;
import cc.velraren.dublinchat.access.Run4OnlineUserID;
import cc.velraren.dublinchat.access.Run4ThisUser;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 *
 * This class implements this application. So as to draw users with their IDs
 * on applet, this application uses Double Buffering method.
 *
 */
public class DublinChat extends Applet implements Runnable {
	private static final long serialVersionUID = 201202190001L;

	// Classes
	public static OnlineUserInfo onlineUserInfo = new OnlineUserInfo();

	// State and widget instances
	private boolean isThereProxy = false;
	/**
	 * Set once an ID passes is_UserID_OK. From then on paint draws this user, the arrow keys move
	 * it, and ENTER sets chat text instead of an ID.
	 */
	private boolean isThereUserID = false;
	/**
	 * On the next ENTER, checkTextField strips this as a prefix, so typing after the prompt yields
	 * just the new ID.
	 */
	private String text4TakenUserID = ""; // the last prompt for an ID already taken
	private TextField textField4Input = null;
	private Panel panel4Info = null;

	// Threads
	private Run4OnlineUserID run4OnlineUserID = null;
	private Run4ThisUser run4ThisUser = null;
	private Thread thread = null;
	/**
	 * Pause between repaints; 100 ms gives about ten frames a second.
	 */
	private long threadSleepTime = 100L;
	/**
	 * Cleared by destroy to end the loop in run.
	 */
	private boolean isAlive = true;

	// Double Buffering variables
	private Image doubleBufferingImage;
	/**
	 * Created on the first update at the applet's current size and reused afterwards.
	 */
	private Graphics doubleBufferingGraphics;

	// Images
	private Image image4Background;
	private Image4ThisUser image4ThisUser = null;
	/**
	 * Pixels moved per arrow key press.
	 */
	private int moveDistance = 20;

	/**
	 * The loop ends only when destroy clears isAlive. An interrupt just cuts one sleep short and
	 * the loop checks the flag again.
	 */
	public void run() {
		while(isAlive) {
			repaint(); // leads to update(Graphics g)
			try {
				Thread.sleep(threadSleepTime);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void init() {
		setLayout(new BorderLayout());

		textField4Input = new TextField();
		textField4Input.setFocusable(true);
		// checkTextField is the field's only writer, so the peer must not insert typed keys too.
		textField4Input.setEditable(false);
		textField4Input.setCursor(new Cursor(Cursor.HAND_CURSOR));
		textField4Input.setText(Config.text4WrongChar);
		add(textField4Input, BorderLayout.SOUTH);

		panel4Info = new Panel(new GridLayout(4, 1)); // 4 rows, 1 column
		Label label4Info1 = new Label();
		label4Info1.setText(Config.text4Info1);
		label4Info1.setAlignment(Label.CENTER);
		panel4Info.add(label4Info1);
		Label label4Info2 = new Label();
		label4Info2.setText(Config.text4Info2);
		label4Info2.setAlignment(Label.CENTER);
		panel4Info.add(label4Info2);
		Label label4Info3 = new Label();
		label4Info3.setText(Config.text4Info3);
		label4Info3.setAlignment(Label.CENTER);
		panel4Info.add(label4Info3);
		Label label4Info4 = new Label();
		label4Info4.setText(Config.text4Info4);
		label4Info4.setAlignment(Label.RIGHT);
		panel4Info.add(label4Info4);

		add(panel4Info, BorderLayout.NORTH);

		// Get an image for background
		image4Background = getImage(this.getCodeBase(), Config.getImagePathByNumber(0));

		// The two workers are created here but are not started until start().
		run4OnlineUserID = new Run4OnlineUserID();
		run4ThisUser = new Run4ThisUser();
	}

	/**
	 * Depends on init having created both workers.
	 */
	public void start() {
		thread = new Thread(this);
		thread.start();
		run4OnlineUserID.start();
		run4ThisUser.start();
	}

	public void destroy() {
		isAlive = false;
		thread.interrupt();
		run4OnlineUserID.stop();
		run4ThisUser.stop();
	}

	/**
	 * Draws in layers: background, then this user if an ID is set, then each online user whose ID
	 * differs from this user's. Text goes 10 px above each image and the ID 20 px below it. An
	 * exception is printed and leaves the frame partly drawn.
	 */
	public void paint(Graphics g) {
		try {
			g.setColor(Config.color4Background);
			g.setFont(Config.font);

			g.drawImage(image4Background, 0, 0, this);

			if (isThereUserID) { // when there is an userID
				image4ThisUser.drawImage(g);
			}

			for (OnlineUserInfo onlineUser : run4OnlineUserID.getOnlineUsers().values()) {
				if (!onlineUser.userID.equals(onlineUserInfo.userID)) { // Exclude this user
					// Each frame calls getImage again for each user. Until the image has loaded,
					// getHeight returns -1, which moves the ID line up by one pixel.
					Image image = getImage(this.getCodeBase(), Config.getImagePathByNumber(onlineUser.imageNumber));
					g.drawImage(image, onlineUser.positionX, onlineUser.positionY, this);

					// Display 'text'
					g.setColor(Config.color4OnlineUserText);
					g.drawString(onlineUser.text, onlineUser.positionX, onlineUser.positionY - 10);

					// Display 'userID'
					g.setColor(Config.color4OnlineUserID);
					g.drawString(onlineUser.userID, onlineUser.positionX, onlineUser.positionY + image.getHeight(this) + 20);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Double Buffering
	public void update(Graphics g) {
		// The buffer is made on the first call only.
		if (doubleBufferingImage == null) {
			doubleBufferingImage = createImage(this.getSize().width, this.getSize().height);
			doubleBufferingGraphics = doubleBufferingImage.getGraphics();
		}

		// clear screen in background
		doubleBufferingGraphics.setColor(getBackground());
		doubleBufferingGraphics.fillRect(0, 0, this.getSize().width, this.getSize().height);
		doubleBufferingGraphics.setColor(getForeground());
		// paint draws on the buffer, not the screen, so the visible frame changes in one drawImage
		// call.
		paint(doubleBufferingGraphics);

		// draw elsewhere
		g.drawImage(doubleBufferingImage, 0, 0, this);
	}

	/**
	 * Any click on the applet removes the four-line info panel at the top.
	 */
	public boolean mouseDown(Event e, int x, int y) {
		remove(panel4Info);
		return true;
	}

	/**
	 * Text handling runs first. Arrow keys then move this user by moveDistance, and a move that
	 * leaves the applet is undone. For example, at x=10 LEFT moves to -10, isImageOutOfApplet
	 * reports out, and x returns to 10.
	 */
	public boolean keyDown(Event e, int key) {
		checkTextField(e, key);

		if (isThereUserID) { // when there is an userID
			if (key == Event.UP) {
				image4ThisUser.moveUp(moveDistance);
				if (image4ThisUser.isImageOutOfApplet()) image4ThisUser.setPositionBeforeMove();
			} else if (key == Event.DOWN) {
				image4ThisUser.moveDown(moveDistance);
				if (image4ThisUser.isImageOutOfApplet()) image4ThisUser.setPositionBeforeMove();
			} else if (key == Event.LEFT) {
				image4ThisUser.moveLeft(moveDistance);
				if (image4ThisUser.isImageOutOfApplet()) image4ThisUser.setPositionBeforeMove();
			} else if (key == Event.RIGHT) {
				image4ThisUser.moveRight(moveDistance);
				if (image4ThisUser.isImageOutOfApplet()) image4ThisUser.setPositionBeforeMove();
			}
		}

		return true;
	}

	private void checkTextField(Event e, int key) {
		// Arrow keys are left to keyDown, and only keys aimed at the input field are handled here.
		if (key != Event.UP && key != Event.DOWN && key != Event.LEFT && key != Event.RIGHT && e.target == textField4Input) {

			if (key == Event.ENTER) {
				// ENTER acts by stage: proxy entry while isThereProxy is set, then ID entry until
				// an ID is accepted, then chat text.
				if (isThereProxy) { // 1 - get proxy address for web access
					String proxyAddress = textField4Input.getText();
					textField4Input.setText("");

					// remove the info. text if it is in the textField4Input
					if (proxyAddress.startsWith(Config.text4WrongAccess)) proxyAddress = proxyAddress.substring(Config.text4WrongAccess.length());

					// proxy info. seperating
					String[] proxyAddressArray = proxyAddress.split(":", 2); // at most 2 return array elements
					// The limit of 2 splits at the first colon only. "host:8080" gives host and
					// port, "a:b:c" gives "a" and "b:c", and "host" gives one element, so the
					// prompt returns.
					if (proxyAddressArray != null && proxyAddressArray.length == 2) { // proxy info. ok
						setProxy(proxyAddressArray);
						isThereProxy = false;
						textField4Input.setText(Config.text4WrongChar);
					} else { // proxy info. wrong
						textField4Input.setText(Config.text4WrongAccess);
					}
				} else if (!isThereUserID) { // 2 - set userID
					String userID = textField4Input.getText();
					textField4Input.setText("");

					// remove the info. text if it is in the textField4Input
					if (userID.startsWith(Config.text4WrongChar)) userID = userID.substring(Config.text4WrongChar.length());
					else if (userID.startsWith(text4TakenUserID)) userID = userID.substring(text4TakenUserID.length());

					if (is_UserID_OK(userID)) {
						onlineUserInfo.userID = userID;

						Random random = new Random(); // to put an image, a text at a random position
						// nextInt(46) gives 0..45, so adding 1 picks 1..46 and never 0, which is
						// the background path.
						onlineUserInfo.imageNumber = random.nextInt(Config.numberOfImages) + 1;
						image4ThisUser = new Image4ThisUser(this, onlineUserInfo.imageNumber, true);
						// The start spot lies in the top-left quarter. An 800x600 applet gives x
						// in 0..399 and y in 0..299.
						image4ThisUser.setPosition(random.nextInt(this.getSize().width / 2), random.nextInt(this.getSize().height / 2));

						isThereUserID = true;

						run4ThisUser.setImage4ThisUser(image4ThisUser);
						// The image is handed to run4ThisUser before the latch is counted down, so
						// whatever waits on that latch finds it set.
						run4ThisUser.countDownLatch.countDown();
					}
				} else { // 3 - modify the text in this user
					onlineUserInfo.text = textField4Input.getText();
					textField4Input.setText("");
				}
			} else if (key == 3) { // Ctrl-C
				Config.setClipboard(textField4Input.getText());
			} else if (key == 22) { // Ctrl-V
				String clipboardString = Config.getClipboard();
				if (clipboardString != null) {
					textField4Input.setText(textField4Input.getText() + clipboardString);
				}
			} else if (key == Event.DELETE) {
				textField4Input.setText("");
			} else if (key == Event.BACK_SPACE) {
				int textLength = textField4Input.getText().length();
				// Removes the last character; an empty field stays empty.
				if (textLength != 0) textField4Input.setText(textField4Input.getText().substring(0, textLength - 1));
			} else if (e.id == Event.KEY_PRESS && !Character.isISOControl(key)) { // normal key inputs
				// Any other typed character is appended; action keys such as Home or F1 and control
				// keys such as Tab or Escape are not.
				textField4Input.setText(textField4Input.getText() + (char)key);
			}
			textField4Input.setCaretPosition(Integer.MAX_VALUE); // move the caret to the end
			// Runs after every handled key. A 130-character paste, for example, keeps its first
			// 100 characters.
			if (textField4Input.getText().length() > Config.maxTextLength) textField4Input.setText(textField4Input.getText().substring(0, Config.maxTextLength));
		}
		// Runs for every key, including keys not aimed at the input field.
		textField4Input.setIgnoreRepaint(true);
	}

	/**
	 * Returns true only for a non-blank ID of ASCII letters that matches no line of the user file
	 * read from the server. Each rejection also writes the matching prompt into the field. Any
	 * failure to read the file is taken to mean a proxy is needed, so it sets isThereProxy and
	 * returns false.
	 */
	private boolean is_UserID_OK(String userID) {
		boolean isOK = true;

		if (userID == null || userID.trim().equals("")) {
			textField4Input.setText(Config.text4WrongChar);
			return false;
		}

		for (int i = 0; i < userID.length(); i++) {
			// The ranges 65..90 and 97..122 are 'A'..'Z' and 'a'..'z', so "Bob1" fails at '1' and
			// "Bo b" fails at the space.
			if ((userID.charAt(i) < 65 || userID.charAt(i) > 90) && (userID.charAt(i) < 97 || userID.charAt(i) > 122)) {
				textField4Input.setText(Config.text4WrongChar);
				return false;
			}
		}

		InputStream inputStream = null;
		try {
			URL url = new URL(Config.urlForDB + Config.fileForUserID);
			URLConnection urlConnection = url.openConnection();
			inputStream = urlConnection.getInputStream();
			BufferedInputStream inputStreamBuffer = new BufferedInputStream(inputStream);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStreamBuffer);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			String userIDFromFile = null;
			// Lines are compared whole and case-sensitively, so "bob" does not clash with "Bob".
			// Reading goes on after a match.
			while ( (userIDFromFile = bufferedReader.readLine()) != null) {
				if (userIDFromFile.equals(userID)) {
					isOK = false;
					text4TakenUserID = Config.text4WrongUser + userID;
					textField4Input.setText(text4TakenUserID);
				}
			}

			inputStream.close();
			return isOK;
		} catch (Exception e) {
			e.printStackTrace();
			isOK = false;
			textField4Input.setText(Config.text4WrongAccess);
			isThereProxy = true; // it means that proxy setting is needed

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		return isOK;
	}

	private void setProxy(String[] proxyAddressArray) {
		System.setProperty("proxySet", "true");
		System.setProperty("proxyHost", proxyAddressArray[0]);
		System.setProperty("proxyPort", proxyAddressArray[1]);
		System.setProperty("http.proxyHost", proxyAddressArray[0]);
		System.setProperty("http.proxyPort", proxyAddressArray[1]);
		System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1");
	}
}
