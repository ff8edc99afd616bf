package com.melletra.android.ui.builder;

import com.melletra.android.ui.parser.StyleJson;

/**
 * Android-specific style JSON object to extend {@link StyleJson} functionality
 */
public class AndroidStyle extends StyleJson {

	/**
	 * Constructor
	 * @param jsonStyleStringIn JSON string
	 */
	public AndroidStyle(String jsonStyleStringIn) {
		super(jsonStyleStringIn);
	}

	/**
	 * Retrieves the user-defined android style by using Java reflection.  The attribute value
	 * is used to find the class and field from the types available in android.jar.
	 * The format for the attribute value is as follows:
	 * 
	 * <package_name_seperated>:<class_name>#<field_name>
	 * <package_name_seperated>:<class_name>#<field_name>|<package_name_seperated>:<class_name>#<field_name>
	 * @param attrName
	 * @return
	 */
	public int getAndroidConstVal(String attrName) {
		// Looks up the raw string for attrName and resolves it by reflection; parts separated by
		// '|' are OR-ed into one int.
		return AndroidUtil.getAndroidConstVal(super.getAttrValueString(attrName));
	}
	
}
