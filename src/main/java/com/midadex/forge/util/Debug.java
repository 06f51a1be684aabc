/*
 * Keeps one shared synchronized counter, adjusted by up and down, and prints its final value to
 * standard error at shutdown.
 */
package com.midadex.forge.util;

public class Debug {
	int count = 0;
	public synchronized void up(int amount) { count += amount; }
	public synchronized void down(int amount) { count -= amount; }
	static final public Debug state;
	static {
		state = new Debug();
		Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { System.err.println(Debug.class.getName() + ": " + state.count); } });
	}
}
