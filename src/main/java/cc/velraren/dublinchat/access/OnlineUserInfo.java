/*
 * Mutable record of one chat user: ID, image number, position and text.
 */
package cc.velraren.dublinchat.access;

public class OnlineUserInfo {
	public String userID = "";
	public int imageNumber = 46;
	public int positionX = 0;
	public int positionY = 0;
	public String text = "";
}
