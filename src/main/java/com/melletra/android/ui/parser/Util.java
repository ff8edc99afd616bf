package com.melletra.android.ui.parser;

/**
 * Splits the style selectors that AndroidStyle reads:
 * {@code <package_name_seperated>:<class_name>#<field_name>}, several of them joined by '|'.
 */
public final class Util {

	private Util() {
	}

	/**
	 * "a|b" gives {"a", "b"}, each trimmed.
	 */
	public static String[] splitSelectorOnXor(String selector) {
		final String[] parts = selector.split("\\|");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/**
	 * "android.view:Gravity#CENTER" gives {"android", "view", "Gravity", "CENTER"}: the package's
	 * parts, the class and, last, the field.
	 */
	public static String[] splitSelector(String selector) {
		return selector.trim().split("[:#.]");
	}

	/**
	 * The fully qualified class name from a split selector: every part but the last (the field),
	 * joined by dots.
	 */
	public static String getClassName(String[] details) {
		final StringBuilder name = new StringBuilder();
		for (int i = 0; i < details.length - 1; i++) {
			if (i > 0) {
				name.append('.');
			}
			name.append(details[i]);
		}
		return name.toString();
	}
}
