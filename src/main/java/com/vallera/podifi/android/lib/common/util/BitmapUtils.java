/*
 * Converts a Bitmap to PNG bytes and back.
 */
package com.vallera.podifi.android.lib.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

	public static byte[] serializeBitmap(Bitmap bitmap) {
		ByteArrayOutputStream rawBos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, rawBos);
		byte[] serializedImageBytes = rawBos.toByteArray();
		return serializedImageBytes;
	}
	
	public static Bitmap deserializeBitmap(byte[] rawBytes) {
		// Returns null when the bytes cannot be decoded as an image.
		Bitmap bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length);
		return bitmap;
	}
	
}
