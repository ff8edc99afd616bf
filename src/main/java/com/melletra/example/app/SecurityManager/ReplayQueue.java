/*
 * Collects actions in order and runs each once, in registration order, when replayAll is called.
 */
package com.melletra.example.app.SecurityManager;

import java.util.ArrayList;

public class ReplayQueue
{
	private ArrayList<Item> mQueue = null;

	public ReplayQueue()
	{
		mQueue = new ArrayList<Item>();
	}
			
	public boolean isEmpty()
	{
		return mQueue.isEmpty();
	}
	
	public void register(Item item)
	{
		mQueue.add(item);
	}
	
	public void replayAll()
	{	
		for (Item item : mQueue)
			item.replay();
		
		// Reached only if no item throws; otherwise every item, even those already run, stays
		// queued.
		mQueue.clear();
	}
	
	public int size()
	{
		return mQueue.size();
	}
	
	public interface Item
	{
		public void replay();		
	}
}
