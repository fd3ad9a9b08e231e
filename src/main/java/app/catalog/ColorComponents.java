package app.catalog;

import android.graphics.Color;

/** One ARGB colour split into its channels, with the hex forms the themes store. */
public class ColorComponents {
	public int alpha = 255;
	public int red = 0;
	public int green = 0;
	public int blue = 0;
	private int value = 0;

	/** Parses "#RRGGBB" or "#AARRGGBB"; a bad string gives opaque black. */
	public int parseHex(String hex) {
		try {
			return Color.parseColor(hex);
		} catch (Exception e) {
			return Color.BLACK;
		}
	}

	public void setArgb(int color) {
		alpha = Color.alpha(color);
		red = Color.red(color);
		green = Color.green(color);
		blue = Color.blue(color);
	}

	public int getArgb() {
		return Color.argb(alpha, red, green, blue);
	}

	public String toHex() {
		return String.format("#%02X%02X%02X%02X", alpha, red, green, blue);
	}

	public String toHex(int color) {
		setArgb(color);
		return toHex();
	}

	/** Brightness offset that apply adds to each colour channel. */
	public void setValue(int offset) {
		value = offset;
	}

	public void apply() {
		red = clamp(red + value);
		green = clamp(green + value);
		blue = clamp(blue + value);
	}

	/** Each colour channel times factor plus offset, clamped to 0..255; alpha is kept. */
	public static String adjustBrightness(String hex, float factor, int offset) {
		ColorComponents cc = new ColorComponents();
		cc.setArgb(cc.parseHex(hex));
		cc.red = clamp(Math.round(cc.red * factor) + offset);
		cc.green = clamp(Math.round(cc.green * factor) + offset);
		cc.blue = clamp(Math.round(cc.blue * factor) + offset);
		return cc.toHex();
	}

	public static String scaleColor(String hex, float factor) {
		return adjustBrightness(hex, factor, 0);
	}

	private static int clamp(int channel) {
		return Math.max(0, Math.min(255, channel));
	}
}
