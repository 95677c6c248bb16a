/*
 * Plain holder of update-check values, one public string per field, with no logic.
 */
package com.miui.userbook.util;

public class UpdateResult {
	public String lastver;
	public String upgrade;
    public String otaurl;
    public String fullurl;
    public String md5;
}
