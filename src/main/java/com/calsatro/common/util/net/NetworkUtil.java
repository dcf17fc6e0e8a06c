package com.calsatro.common.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Utility class to identify the machines IP address
 * and its MAC address
 */
public class NetworkUtil
{
	// Hex digits use to display bytes as strings
	private static final String HEX_DIGITS = "0123456789ABCDEF";

	// MAC address of the network interface bound to the local host address
	private static final String MAC_ADDRESS;

	// IP address of the machine
	private static final String IP_ADDRESS;

	/**
	 * Resolved once at class load. A null interface or hardware address throws
	 * NullPointerException, so loading fails with ExceptionInInitializerError rather than the
	 * Error below.
	 */
	static
	{
		try
		{
			// Get the IP address of the machine.
			InetAddress address = InetAddress.getLocalHost();
			IP_ADDRESS = address.getHostAddress();
			
			// Retrieve the MAC address of the interface that uses the IP address.
			// Failing to find it will cause the entire class to fail to load.
			NetworkInterface ni = NetworkInterface.getByInetAddress(address);
			byte[] mac = ni.getHardwareAddress();

			// Convert the MAC address bytes into a hex string
			StringBuffer mac_addr = new StringBuffer();
			// Bytes are joined with '-', e.g. {0x0A, 0x1B} gives "0A-1B".
			appendHex(mac_addr, mac[0]);
			for( int index = 1; index < mac.length; index++ )
				appendHex(mac_addr.append('-'), mac[index]);

			MAC_ADDRESS = mac_addr.toString();
		} 
		catch (IOException ex)
		{
			throw new Error("Unable to identify network interface");
		} 
	}

	// Convert a single byte to a hex string and append it to a buffer
	private static void appendHex(StringBuffer buf, byte b)
	{
		// The byte is sign-extended to int before shifting, so the high nibble must be masked; -1
		// (0xFF) gives "FF".
		buf.append(HEX_DIGITS.charAt((b >>> 4) & 0x0F)).append(HEX_DIGITS.charAt(b & 0x0F));
	}
	
	public static String getIP()
	{
		return IP_ADDRESS;
	}
	
	public static String getMAC()
	{
		return MAC_ADDRESS;
	}
}
