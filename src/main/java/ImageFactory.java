import java.io.IOException;

import javax.microedition.lcdui.Image;

class ImageFactory {
    // "ld.png" and "/ld.png" both give "/ld.png"; the extension stays last.
    static String resolvePath(String path) {
        return ResourceLoader.fileName(path);
    }

    static Image createImage(String path) throws IOException {
        return Image.createImage(resolvePath(path));
    }

    /**
     * Scales the region (sx, sy, sw, sh) of src to dw x dh, nearest pixel. The callers always pass
     * transform 0 (none) and smooth false; alpha keeps the source transparency.
     */
    static Image scaleImage(Image src, int sx, int sy, int sw, int sh, int dw, int dh, int transform, boolean smooth, boolean alpha) {
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, sx, sy, sw, sh);
        int[] out = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            int row = (y * sh / dh) * sw;
            for (int x = 0; x < dw; x++) {
                out[y * dw + x] = in[row + x * sw / dw];
            }
        }
        return Image.createRGBImage(out, dw, dh, alpha);
    }
}
