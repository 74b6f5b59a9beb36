/*
 * Computes the MD5 digest of a string's bytes in the platform default charset and renders it as 32
 * uppercase hex characters through a static helper; the class also offers a lazily created shared
 * instance.
 */
package com.rentanix.adnext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
	
	private static Md5Util instance;
	
	public String hashValue;

	public static Md5Util getInstance() {
	    if (instance == null) instance = new Md5Util();
	    return instance;
	}

	public Md5Util()
	{
	}

	static String md5Hex (String message) 
	{
		MessageDigest md = null;
		try { md = MessageDigest.getInstance("MD5"); }
		catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
		byte[] bytes = message.getBytes();
		md.update(bytes, 0, bytes.length);
		byte[] md5hash = md.digest();
		String theValue = new String();
		int v;
		for (int i=0; i<md5hash.length; i++) {
			v = (int) md5hash[i] & 0xff;
			// Pads values below 0x10 so each byte gives exactly two characters, e.g. 0x0a becomes
			// "0a" and then "0A".
			if (v <= 0xF) theValue += "0";
			theValue += Integer.toHexString(v);
		}
		return theValue.toUpperCase();
	}

}
