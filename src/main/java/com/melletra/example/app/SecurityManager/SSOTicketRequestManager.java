/*
 * Keeps SSO tickets, each a byte array paired with a server name, in first-in, first-out order:
 * addTicket appends, and getNextTicket removes and returns the oldest, or null when none remain.
 */
package com.melletra.example.app.SecurityManager;

import java.util.ArrayList;
import java.util.Iterator;

public class SSOTicketRequestManager
{
	private static final String TAG = "SSOTicketRequestManager";

	private ArrayList<SSOTicket> mList;
	private int mCurrentIndex = 0;
	private Iterator<SSOTicket> mIterator;
	
	public SSOTicketRequestManager()
	{
		mList = new ArrayList<SSOTicket>();
		
		mIterator = mList.iterator();
	}
	
	public void addTicket(byte[] hashBytes, String serverName)
	{
		SSOTicket ssoTicket = new SSOTicket(hashBytes, serverName);
		
		mList.add(ssoTicket);
	}
	
	public SSOTicket getNextTicket()
	{
		SSOTicket ssoTicket = null;
		
		if (notEmpty())
		{
			ssoTicket = mList.get(0);
			// Removing index 0 shifts the rest down, so the next call returns the following
			// ticket.
			mList.remove(0);
		}
		
		return ssoTicket;
	}
	
	public boolean notEmpty()
	{
		return !mList.isEmpty();
	}

	public class SSOTicket
	{
		private byte[] mHashBytes;
		private String mServerName;
		
		public SSOTicket(byte[] hashBytes, String serverName)
		{
			// The array is kept by reference, so later changes by the caller show through
			// getTicketBytes.
			mHashBytes = hashBytes;
			mServerName = serverName;
		}
		
		public String getServerName()
		{
			return mServerName;
		}
		
		public byte[] getTicketBytes()
		{
			return mHashBytes;
		}
}
}
