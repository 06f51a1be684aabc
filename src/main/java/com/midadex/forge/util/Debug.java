package com.midadex.forge.util;

public class Debug {
	int s = 0;
	public synchronized void up(int u) { s += u; }
	public synchronized void down(int d) { s -= d; }
	static final public Debug state;
	static {
		state = new Debug();
		Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { System.err.println(Debug.class.getName() + ": " + state.s); } });
	}
}
