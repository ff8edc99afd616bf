package com.melletra.android.ui.builder;

import com.melletra.android.ui.parser.Util;

import java.lang.reflect.Field;

/**
 * Utility class
 */
public class AndroidUtil {

	/**
	 * Retrieves the user-defined android style by using Java reflection.  The 'styleName' input
	 * parameter tries to find the class and field from the types available in android.jar.
	 * The format for 'styleName' is as follows:
	 * 
	 * <package_name_seperated>:<class_name>#<field_name>
	 * <package_name_seperated>:<class_name>#<field_name>|<package_name_seperated>:<class_name>#<field_name>
	 * @param styleName
	 * @return
	 */
	public static int getAndroidConstVal(String styleName) {
		// Starts at zero so each resolved part is OR-ed in; disjoint flags 0x10 and 0x01 give
		// 0x11, and overlapping flags keep their shared bits.
		int val = 0;

		String[] values = Util.splitSelectorOnXor(styleName);
		// keeps the last resolved value (0 before any) when a lookup fails, so a part that does not
		// resolve adds nothing
		Object objVal = 0;
		for (String tmpStyleName : values) {
			String[] details = Util.splitSelector(tmpStyleName);
			Class<?> clazz;
	
			try {
				String className = Util.getClassName(details);
				clazz = Class.forName(className);
				// The last element of the split selector is the field name; the elements before it
				// form the class name.
				Field field = clazz.getDeclaredField(details[details.length - 1]);
				objVal = field.get(clazz);
			} catch (IllegalAccessException e) {
				ignore();
			} catch (ClassNotFoundException e) {
				ignore();
			} catch (NoSuchFieldException e) {
				ignore();
			}
			val |= ((Integer) objVal).intValue();
		}
		return val;
	}
	
	private static void ignore() {
	}
}
