// Stand-in for BurstLinker (com.bilibili.burstlinker): writes a looping GIF through com.madgag.gif.fmsware.AnimatedGifEncoder.
package com.bilibili.burstlinker;

import android.graphics.Bitmap;
import com.madgag.gif.fmsware.AnimatedGifEncoder;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;

public class BurstLinker {
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private final AnimatedGifEncoder encoder = new AnimatedGifEncoder();

    /** The encoder works on one thread; threadNum is not used. */
    public void init(int width, int height, String path, int threadNum) throws IOException {
        encoder.setSize(width, height);
        encoder.setRepeat(0);
        if (!encoder.start(path)) {
            throw new IOException("Cannot write " + path);
        }
    }

    /** Adds the bitmap as the next frame, shown for delayMs; alpha is dropped, and the encoder picks its own palette and no dither. */
    public void connect(Bitmap bitmap, int quantizerType, int ditherType, int delayMs) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        byte[] bgr = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < argb.length; i++) {
            bgr[3 * i] = (byte) argb[i];
            bgr[3 * i + 1] = (byte) (argb[i] >> 8);
            bgr[3 * i + 2] = (byte) (argb[i] >> 16);
        }
        encoder.setDelay(delayMs);
        if (!encoder.addFrame(image)) {
            throw new IOException("Cannot add a GIF frame");
        }
    }

    public void release() throws IOException {
        if (!encoder.finish()) {
            throw new IOException("Cannot finish the GIF");
        }
    }
}
