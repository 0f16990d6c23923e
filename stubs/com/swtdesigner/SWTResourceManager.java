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
		return fonts.computeIfAbsent(name + "|" + height + "|" + style,
				key -> new Font(Display.getCurrent(), name, height, style));
	}

	public static Color getColor(int r, int g, int b) {
		return colors.computeIfAbsent(r + "," + g + "," + b, key -> new Color(Display.getCurrent(), r, g, b));
	}

	/**
	 * @param path resolved as Class.getResourceAsStream does: relative to the class's package, or
	 *            from the root when it starts with '/'
	 * @return the image, or null when there is no such resource
	 */
	public static Image getImage(Class<?> clazz, String path) {
		return images.computeIfAbsent(clazz.getName() + "|" + path, key -> {
			try (InputStream in = clazz.getResourceAsStream(path)) {
				return in == null ? null : new Image(Display.getCurrent(), in);
			} catch (IOException e) {
				return null;
			}
		});
	}

	public static Cursor getCursor(int id) {
		return cursors.computeIfAbsent(id, key -> new Cursor(Display.getCurrent(), id));
	}
}
