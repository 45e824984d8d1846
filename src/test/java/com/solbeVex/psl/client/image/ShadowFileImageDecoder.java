package com.solbeVex.psl.client.image;

import android.graphics.ImageDecoder;
import android.os.Build;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Robolectric 4.18.1's legacy ImageDecoder shadow lacks the file decoder of SDK 31 and later,
 * nCreate(FileDescriptor, long, boolean, Source), through which ImageView.setImageURI reads a file
 * or content URI (the image being edited); without it no decoder is made. This one hands it to the
 * shadow's own decoding of the file's bytes.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

	/**
	 * Only SDK 31 (S) and later decode files through this native call.
	 */
	@Implementation(minSdk = Build.VERSION_CODES.S)
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
			ImageDecoder.Source src) throws IOException {
		// read whole here: the framework closes the descriptor once the decoder is made
		byte[] data = new FileInputStream(fd).readAllBytes();
		// Offset 0 and data.length decode everything read from the descriptor's position onward.
		return ImageDecoder_nCreateByteArray(data, 0, data.length, src);
	}
}
