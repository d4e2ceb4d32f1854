package utils.string;

/**
 * Turns text that is known to be plain ASCII (numbers, commas, base64) into bytes without an encoder.
 */
public class StringToAscii {

	public static byte[] stringToAsciiBytes(CharSequence s) {
		int len = s.length();
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = (byte) s.charAt(i);
		}
		return b;
	}
}
