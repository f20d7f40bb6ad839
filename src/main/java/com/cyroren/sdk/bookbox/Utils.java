/*
 * Reads the hardware address of the wlan0 network interface through the standard NetworkInterface
 * list and formats it as hex.
 */
package com.cyroren.sdk.bookbox;

import android.text.TextUtils;

import java.net.NetworkInterface;
import java.util.Enumeration;

public class Utils {
	
	/**
	 * Same lookup as getWifiMacAddress, but the colons are removed and the result is lowercased,
	 * for example aabbccddeeff. Any exception is printed and gives null.
	 */
	private  String getMacAddressByNetwork()
	{
	    String macAddress = null;
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	        	NetworkInterface intf = en.nextElement();
	        	byte[] mac = intf.getHardwareAddress();
	        	if (mac==null || mac.length == 0) {
	        	   continue;
	        	}
	        	StringBuilder buf1 = new StringBuilder();
	        	for(byte b: mac) {
	        	   buf1.append(String.format("%02X:",b));
	        	}
	        	if (buf1.length()>0) {
	        	   buf1.deleteCharAt(buf1.length()-1);
	        	}
	        	String tmpmac = buf1.toString();
	        	if(intf.getName().equals("wlan0")) {
	        		macAddress=tmpmac;
	        		break;
	        	}
	        }
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    
	    if (!TextUtils.isEmpty(macAddress)) {
	        macAddress = macAddress.replace(":", "");
	        macAddress = macAddress.replace("\n", "");
	        macAddress = macAddress.toLowerCase();
	    }
	    return macAddress;
	}
	
	
	/**
	 * Yields colon-separated uppercase hex such as AA:BB:CC:DD:EE:FF. It returns null when no
	 * wlan0 interface has an address, or when enumeration throws.
	 */
	public static String getWifiMacAddress() {
		String macAddress = null;

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				
				// Other interfaces are skipped before their address is read.
				if(!intf.getName().equals("wlan0")) {
					continue;
				}
			
				byte[] mac = intf.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder buf1 = new StringBuilder();
				for (byte b : mac) {
					buf1.append(String.format("%02X:", b));
				}
				if (buf1.length() > 0) {
					buf1.deleteCharAt(buf1.length() - 1);
				}
				macAddress = buf1.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return macAddress;
	}
}
