// Fills a gap of the host (Robolectric 4.18's ImageDecoder shadow on SDK 35): an image decoded from a
// file descriptor, as ImageView.setImageURI decodes a file (the report logo), is read from the
// descriptor as a stream, which the shadow already decodes.
package com.soldarix.bluelogg.stub;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class Decoder extends ShadowImageDecoder {
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
            throws IOException {
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
    }
}
