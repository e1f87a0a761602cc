/*
 * Supplies non-negative random ints from one lazily created, time-seeded java.util.Random shared
 * by all callers.
 */
package com.pelvavik;

public class Random 
{
	static java.util.Random rnd;

	static void init()
	{
		if(rnd == null)
		{
			rnd = new java.util.Random();
			rnd.setSeed(System.currentTimeMillis());
		}
	}

	public static int nextInt()
	{
		init();
		return rnd.nextInt(Integer.MAX_VALUE);
	}
	
}
