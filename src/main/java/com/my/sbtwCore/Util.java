/*
 * Tells whether the running app is the paid build by comparing its package name against a fixed
 * one.
 */
package com.my.sbtwCore;

import android.content.Context;

public class Util {
	private static final String PAY_APP_PACKAGE_NAME = "com.my.sbtwPay";
	
	public static boolean isPayApp(Context con) {
		String pkgName = con.getPackageName();
		return PAY_APP_PACKAGE_NAME.equals(pkgName);
	}
}
