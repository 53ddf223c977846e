package com.daltadex.wseclient.grafika;

import android.graphics.Bitmap;

/**
 * A CPU blur: a box of (2 * radius + 1) pixels run across the rows, then down the columns, on
 * each ARGB channel; pixels beyond the edge repeat the edge pixel.
 */
public class FastBlurUtil {
	/**
	 * Blurs bmp in place when reuseInput is set (bmp must then be mutable), else a mutable copy.
	 * Returns the blurred bitmap, or null when radius is below 1.
	 */
	public static Bitmap doBlur(Bitmap bmp, int radius, boolean reuseInput) {
		if (radius < 1) {
			return null;
		}
		Bitmap bitmap = reuseInput ? bmp : bmp.copy(bmp.getConfig(), true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Each array holds w * h ints; a 1920x1080 bitmap takes about 8.3 MB per array, and there
		// are two.
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) {
			// Rows go from pix into tmp and columns from tmp back into pix, so the result ends in
			// pix.
			boxLine(pix, tmp, y * w, 1, w, radius);
		}
		for (int x = 0; x < w; x++) {
			boxLine(tmp, pix, x, w, h, radius);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Averages n pixels of src, from start in steps of step, over a sliding window, into dst.
	 */
	private static void boxLine(int[] src, int[] dst, int start, int step, int n, int radius) {
		// radius 2 gives a window of 5 pixels; each channel sum is divided by 5, rounding down.
		int div = 2 * radius + 1;
		int[] sum = new int[4];
		// The first window covers -radius to radius, and positions before 0 repeat pixel 0.
		for (int i = -radius; i <= radius; i++) {
			add(sum, src[start + clamp(i, n) * step], 1);
		}
		for (int i = 0; i < n; i++) {
			dst[start + i * step] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | (sum[3] / div);
			// The window slides on: the pixel at i + radius + 1 enters and the one at i - radius
			// leaves.
			add(sum, src[start + clamp(i + radius + 1, n) * step], 1);
			add(sum, src[start + clamp(i - radius, n) * step], -1);
		}
	}

	private static int clamp(int i, int n) {
		return i < 0 ? 0 : (i >= n ? n - 1 : i);
	}

	private static void add(int[] sum, int argb, int sign) {
		// The >>> shift keeps alpha unsigned; >> would turn an alpha of 255 negative.
		sum[0] += sign * (argb >>> 24);
		sum[1] += sign * ((argb >> 16) & 0xFF);
		sum[2] += sign * ((argb >> 8) & 0xFF);
		sum[3] += sign * (argb & 0xFF);
	}
}
