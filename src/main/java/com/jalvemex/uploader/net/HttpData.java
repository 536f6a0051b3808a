/*
 * Holds a content string and two raw Hashtables, cookies and headers, both starting empty.
 */
package com.jalvemex.uploader.net;

import java.util.Hashtable;

public class HttpData {
	public String content;
	public Hashtable cookies = new Hashtable();
	public Hashtable headers = new Hashtable();
}
