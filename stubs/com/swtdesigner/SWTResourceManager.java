/*
 * Stand-in for the GUI designer's resource helper (com.swtdesigner.SWTResourceManager) that the
 * editor and the dialogs call. It holds only the members they use: fonts, colours, images and
 * cursors of the current display, each made once for its arguments and then reused.
 */
package com.swtdesigner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static Map<String, Font> fonts = new HashMap<String, Font>();
	private static Map<String, Color> colors = new HashMap<String, Color>();
	private static Map<String, Image> images = new HashMap<String, Image>();
	private static Map<Integer, Cursor> cursors = new HashMap<Integer, Cursor>();

	public static Font getFont(String name, int height, int style) {
		String key = name + "|" + height + "|" + style;
		Font font = fonts.get(key);
		if (font == null) {
			font = new Font(Display.getCurrent(), name, height, style);
			fonts.put(key, font);
		}
		return font;
	}

	public static Color getColor(int r, int g, int b) {
		String key = r + "," + g + "," + b;
		Color color = colors.get(key);
		if (color == null) {
			color = new Color(Display.getCurrent(), r, g, b);
			colors.put(key, color);
		}
		return color;
	}

	/**
	 * @param path resolved as Class.getResourceAsStream does: relative to the class's package, or
	 *            from the root when it starts with '/'
	 * @return the image, or null when there is no such resource
	 */
	public static Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + "|" + path;
		Image image = images.get(key);
		if (image == null) {
			InputStream in = clazz.getResourceAsStream(path);
			if (in == null)
				return null;
			try {
				image = new Image(Display.getCurrent(), in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			images.put(key, image);
		}
		return image;
	}

	public static Cursor getCursor(int id) {
		Cursor cursor = cursors.get(id);
		if (cursor == null) {
			cursor = new Cursor(Display.getCurrent(), id);
			cursors.put(id, cursor);
		}
		return cursor;
	}
}
