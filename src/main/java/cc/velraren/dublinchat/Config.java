package cc.velraren.dublinchat;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Default values for the application. You can change values in this class.
 *
 */
public class Config {

	public static final String urlToAccess = "http://chat-server.example/access";
	public static final String urlForDB = "http://chat-server.example/DB4UserAccess/";
	public static final boolean isDebugMode = false;
	/**
	 * Message lifetime in seconds. text4Info3 states this value and maxTextLength in words, so
	 * keep them in step.
	 */
	public static final int maxTextToLast = 10; // max number of seconds
	public static final int maxTextLength = 100; // max number of characters
	public static final Font font = new Font("GulimChe", Font.BOLD, 24);
	/**
	 * Must match the highest user case in getImagePathByNumber. DublinChat picks
	 * random.nextInt(numberOfImages) + 1, giving 1..46, which skips the background at 0.
	 */
	public static final int numberOfImages = 46; // Number of user images in the images folder
	public static final Color color4Background = Color.WHITE;
	public static final Color color4ThisUserText = Color.BLUE;
	public static final Color color4ThisUserID = Color.ORANGE;
	public static final Color color4OnlineUserText = Color.BLACK;
	public static final Color color4OnlineUserID = Color.RED;
	public static final String fileForUserID = "Users@DB.txt"; // file on the server at 'urlForDB'
	public static final String characterEncoding = "UTF-8";
	/**
	 * This part has no leading '&', so it must come first in a query string. The Image and Text
	 * parts are appended after it.
	 */
	public static final String parameter4UserID = "UserID=";
	public static final String parameter4Image = "&Image=";
	public static final String parameter4Text = "&Text=";
	public static final String text4WrongAccess = "If you use a proxy, type the info. (ex. www.proxy.com:8080): ";
	public static final String text4WrongChar = "Type a user ID (Only alphabet can be used for UserID): ";
	public static final String text4WrongUser = "There is already a user with ID: ";
	public static final String text4Error = "? + ? = ?";
	public static final String text4Info1 = "";
	public static final String text4Info2 = "Users are updating every second, and anyone who lost internet connection will be disappeared in five minutes.";
	public static final String text4Info3 = "Chat messages last for 10 seconds, and the maximum length is 100.";
	public static final String text4Info4 = "Dublin Chat v1.0    "; // Keep this white space for a right alignment in Label

	/**
	 * This method receives a number that shows the information of
	 * a specific image path, and returns that information.
	 *
	 * @param imageNumber number that shows the information of image path
	 * @return path of a specific image
	 */
	public static String getImagePathByNumber(int imageNumber) {
		// Number 0 is the background and 1..46 are user images. Any other number yields an empty
		// path instead of throwing.
		switch(imageNumber) {
		case 0: return "images/background_jesus.jpg";
		case 1: return "images/user1-alligator.gif";
		case 2: return "images/user2-ant.gif";
		case 3: return "images/user3-bat.gif";
		case 4: return "images/user4-bear.gif";
		case 5: return "images/user5-bee.gif";
		case 6: return "images/user6-bird.gif";
		case 7: return "images/user7-bull.gif";
		case 8: return "images/user8-bulldog.gif";
		case 9: return "images/user9-butterfly.gif";
		case 10: return "images/user10-cat.gif";
		case 11: return "images/user11-chicken.gif";
		case 12: return "images/user12-cow.gif";
		case 13: return "images/user13-crab.gif";
		case 14: return "images/user14-deer.gif";
		case 15: return "images/user15-dog.gif";
		case 16: return "images/user16-donkey.gif";
		case 17: return "images/user17-duck.gif";
		case 18: return "images/user18-eagle.gif";
		case 19: return "images/user19-elephant.gif";
		case 20: return "images/user20-fish.gif";
		case 21: return "images/user21-fox.gif";
		case 22: return "images/user22-frog.gif";
		case 23: return "images/user23-giraffe.gif";
		case 24: return "images/user24-gorilla.gif";
		case 25: return "images/user25-hippo.gif";
		case 26: return "images/user26-horse.gif";
		case 27: return "images/user27-insect.gif";
		case 28: return "images/user28-lion.gif";
		case 29: return "images/user29-monkey.gif";
		case 30: return "images/user30-moose.gif";
		case 31: return "images/user31-mouse.gif";
		case 32: return "images/user32-owl.gif";
		case 33: return "images/user33-panda.gif";
		case 34: return "images/user34-penguin.gif";
		case 35: return "images/user35-pig.gif";
		case 36: return "images/user36-rabbit.gif";
		case 37: return "images/user37-rhino.gif";
		case 38: return "images/user38-rooster.gif";
		case 39: return "images/user39-shark.gif";
		case 40: return "images/user40-sheep.gif";
		case 41: return "images/user41-snake.gif";
		case 42: return "images/user42-tiger.gif";
		case 43: return "images/user43-turkey.gif";
		case 44: return "images/user44-turtle.gif";
		case 45: return "images/user45-wolf.gif";
		case 46: return "images/user46-crocodile.gif";
		default: return "";
		}
	}

	/**
	 * This method returns the text held on the system clipboard.
	 *
	 * @return text from clipboard, or null if there is none
	 */
	public static String getClipboard() {
		// Non-text contents and any failure while reading them both give null. Callers therefore
		// only need a null check.
		Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		try {
			if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				return (String) t.getTransferData(DataFlavor.stringFlavor);
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	/**
	 * This method puts the given text on the system clipboard.
	 *
	 * @param str transferred data
	 */
	public static void setClipboard(String str) {
		// A null owner means no notice is given when another program replaces the clipboard
		// contents.
		StringSelection ss = new StringSelection(str);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
	}
}
