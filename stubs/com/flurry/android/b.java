package com.flurry.android;

/**
 * Stand-in for the analytics library's session listener: a() is called when the session starts.
 */
public interface b {
	void a();
}
