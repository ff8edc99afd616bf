/*
 * Typed ArrayList of AppEntry items that AppListFactory.parse fills in array order.
 */
package com.melletra.appcontrol.app.market;

import java.util.ArrayList;

public class AppList extends ArrayList<AppEntry> {
	private static final long serialVersionUID = 1L;		
}
