/*
 * Holds a no-argument constructor and one method, both with empty bodies.
 */
package com.melletra.bogus;

public class EmptyClass
{
	public EmptyClass()
	{
		
	}

	public void empty()
	{
		
	}
	
}
