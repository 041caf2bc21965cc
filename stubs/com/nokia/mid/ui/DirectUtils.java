// Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no registry serves:
// hands out a DirectGraphics that draws for real over MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
            int transform;
            // Only horizontal flip and 180-degree rotation are mapped here; vertical flip and 90
            // or 270 rotations are ignored, unlike Nokia's DirectGraphics, which supports them.
            if ((manipulation & ROTATE_180) == ROTATE_180) {
                transform = flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            } else {
                transform = flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void setARGBColor(int argbColor) {
            // The alpha byte is dropped, so later Graphics drawing is opaque, unlike Nokia's
            // DirectGraphics, where the ARGB colour's alpha applies to the following primitives.
            g.setColor(argbColor & 0xffffff);
        }

        // Fills the polygon (even-odd rule) with the colour's alpha kept, within its bounds and the clip.
        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            int left = g.getClipX() + g.getClipWidth();
            int top = g.getClipY() + g.getClipHeight();
            int right = g.getClipX();
            int bottom = g.getClipY();
            for (int i = 0; i < nPoints; i++) {
                left = Math.min(left, xPoints[xOffset + i]);
                right = Math.max(right, xPoints[xOffset + i]);
                top = Math.min(top, yPoints[yOffset + i]);
                bottom = Math.max(bottom, yPoints[yOffset + i]);
            }
            left = Math.max(left, g.getClipX());
            top = Math.max(top, g.getClipY());
            right = Math.min(right, g.getClipX() + g.getClipWidth());
            bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
            int width = right - left;
            int height = bottom - top;
            if (width <= 0 || height <= 0) {
                return;
            }
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    boolean inside = false;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        int xi = xPoints[xOffset + i];
                        int yi = yPoints[yOffset + i];
                        int xj = xPoints[xOffset + j];
                        int yj = yPoints[yOffset + j];
                        if ((yi > top + y) != (yj > top + y)
                                && left + x < (xj - xi) * (top + y - yi) / (double) (yj - yi) + xi) {
                            inside = !inside;
                        }
                    }
                    if (inside) {
                        argb[y * width + x] = argbColor;
                    }
                }
            }
            g.drawImage(Image.createRGBImage(argb, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
        }

        // Draws ARGB 4444 pixels, blended and clipped; manipulation FLIP_HORIZONTAL mirrors them.
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                int width, int height, int manipulation, int format) {
            if (width <= 0 || height <= 0) {
                return;
            }
            int[] argb = new int[width * height];
            boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // The format argument is ignored and every pixel is read as ARGB 4444, whereas
                    // Nokia's drawPixels also accepts other short pixel formats.
                    int p = pixels[offset + row * scanlength + col];
                    int a = transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
                    int r = (p >> 8 & 0xf) * 0x11;
                    int gr = (p >> 4 & 0xf) * 0x11;
                    int b = (p & 0xf) * 0x11;
                    int dst = row * width + (flip ? width - 1 - col : col);
                    argb[dst] = a << 24 | r << 16 | gr << 8 | b;
                }
            }
            g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
