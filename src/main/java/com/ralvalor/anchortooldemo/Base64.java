/*
 * Decodes Base64 text given as characters with Android's decoder in DEFAULT mode.
 */
package com.ralvalor.anchortooldemo;

public class Base64 {
	public static byte[] decode(char[] chars) {
		return android.util.Base64.decode(new String(chars), android.util.Base64.DEFAULT);
	}
}
