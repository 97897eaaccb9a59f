/*
 * Holds this user's image and position and draws it, with the shared onlineUserInfo text above and
 * the ID below. Every move first saves the current position. This lets DublinChat call
 * isImageOutOfApplet and then setPositionBeforeMove to cancel a step that leaves the applet. When
 * isVisible is false, no image is loaded, and drawing and the bounds check do nothing.
 */
package cc.velraren.dublinchat;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;

/**
 *
 * This class handles the image from this user.
 *
 */
public class Image4ThisUser {
	private static final long serialVersionUID = 201202200002L;

	private boolean isVisible = true;
	private int imageNumber = 46;
	private Image image = null;
	private Applet applet = null;
	private int positionX = 0;
	private int positionY = 0;
	/**
	 * Position before the last move. Only one step is kept, so a second undo returns to the same
	 * spot.
	 */
	private int prePositionX = 0;
	private int prePositionY = 0;

	public Image4ThisUser(Applet applet, int imageNumber, boolean isVisible) {
		this.isVisible = isVisible;
		this.imageNumber = imageNumber;
		this.applet = applet;

		if (isVisible) {
			image = applet.getImage(applet.getCodeBase(), Config.getImagePathByNumber(imageNumber));
		}
	}

	/**
	 * For example, at y=100 with a 50 px image, the text baseline is at 90 and the ID baseline at
	 * 170.
	 */
	public void drawImage(Graphics graphics) {
		if (isVisible) {
			// Display image and text
			graphics.setColor(Config.color4ThisUserText);
			graphics.setFont(Config.font);
			graphics.drawImage(image, positionX, positionY, applet);
			graphics.drawString(DublinChat.onlineUserInfo.text, positionX, positionY - 10);

			// Display userID
			graphics.setColor(Config.color4ThisUserID);
			graphics.drawString(DublinChat.onlineUserInfo.userID, positionX, positionY + image.getHeight(applet) + 20);
		}
	}

	public void drawImage(Graphics graphics, int scaleInPercent) {
		if (isVisible) {
			// Display image and text
			graphics.setColor(Config.color4ThisUserText);
			graphics.setFont(Config.font);
			int preWidth = image.getWidth(applet);
			int preHeight = image.getHeight(applet);
			// Integer math truncates: a 64 px image at 150% draws at 96 px, at 33% at 21 px. The
			// ID goes 20 px below the scaled height.
			int newWidth = preWidth * scaleInPercent / 100;
			int newHeight = preHeight * scaleInPercent / 100;
			graphics.drawImage(image, positionX, positionY, newWidth, newHeight, applet);
			graphics.drawString(DublinChat.onlineUserInfo.text, positionX, positionY - 10);

			// Display userID
			graphics.setColor(Config.color4ThisUserID);
			graphics.drawString(DublinChat.onlineUserInfo.userID, positionX, positionY + newHeight + 20);
		}
	}

	public void setPosition(int positionX, int positionY) {
		this.positionX = positionX;
		this.positionY = positionY;
	}

	public int getImageNumber() {
		return imageNumber;
	}

	public int getPositionX() {
		return positionX;
	}

	public int getPositionY() {
		return positionY;
	}

	public int getWidth() {
		return image.getWidth(applet);
	}

	public int getHeight() {
		return image.getHeight(applet);
	}

	/**
	 * True when any part of the image lies outside the applet. With an 800-wide applet and a
	 * 64-wide image, x must stay in 0..736. Always false when not visible.
	 */
	public boolean isImageOutOfApplet() {
		boolean isOut = false;

		if (isVisible) {
			int width4Applet = applet.getSize().width;
			int height4Applet = applet.getSize().height;
			int width4Image = image.getWidth(applet);
			int height4Image = image.getHeight(applet);

			if (positionX < 0 || positionX > width4Applet - width4Image) isOut = true;
			else if (positionY < 0 || positionY > height4Applet - height4Image) isOut = true;
		}

		return isOut;
	}

	/**
	 * Restores the position saved by the most recent move method.
	 */
	public void setPositionBeforeMove() {
		positionX = prePositionX;
		positionY = prePositionY;
	}

	public void moveUp(int distanceUp) {
		prePositionX = positionX;
		prePositionY = positionY;
		positionY -= distanceUp;
	}

	public void moveDown(int distanceDown) {
		prePositionX = positionX;
		prePositionY = positionY;
		positionY += distanceDown;
	}

	public void moveLeft(int distanceLeft) {
		prePositionX = positionX;
		prePositionY = positionY;
		positionX -= distanceLeft;
	}

	public void moveRight(int distanceRight) {
		prePositionX = positionX;
		prePositionY = positionY;
		positionX += distanceRight;
	}
}
