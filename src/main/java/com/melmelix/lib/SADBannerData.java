/*
 * Serializable record of one ad, so banner lists fit in a Bundle.
 */
package com.melmelix.lib;

import java.io.Serializable;

public class SADBannerData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String	appPackage;
	public String 	html;
	public String 	appId;
}
