package cc.velraren.dublinchat;

/**
 * Base64 for the chat text, with the standard alphabet and padding. The work is handed on to
 * java.util.Base64.
 *
 */
public class Base64 {

	/**
	 * This method encodes bytes into a Base64 text.
	 *
	 * @param data bytes to encode
	 * @return Base64 text
	 */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * This method decodes a Base64 text into bytes. A text that is not Base64 throws
	 * IllegalArgumentException.
	 *
	 * @param text Base64 text
	 * @return decoded bytes
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
