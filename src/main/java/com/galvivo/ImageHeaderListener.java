/*
 * Configures each ImageDecoder after the image header is read and before the pixels are decoded.
 */
package com.galvivo;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;

public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        // Software allocation keeps the bitmap out of hardware memory, so its pixels stay
        // readable.
        imageDecoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        // The decoded pixels are converted to sRGB, whatever color space the source declares.
        imageDecoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
    }
}
