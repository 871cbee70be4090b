/*
 * Replaces only the file-descriptor form of ImageDecoder's native create, opening a stream on the
 * descriptor and passing it to the stream form the parent shadow already has.
 */
package com.brareto.toppernotes;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Stand-in for the host's image decoder: Robolectric's lacks the file descriptor form that
 * ImageView.setImageURI takes for a file (a chapter's thumbnail), so it reads the file as a stream.
 */
@Implements(ImageDecoder.class)
public class ShadowFileImageDecoder extends ShadowImageDecoder {
	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
			ImageDecoder.Source source) throws IOException {
		// The 4096-byte array is the buffer the stream form reads through.
		return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, source);
	}
}
