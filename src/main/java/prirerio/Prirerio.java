/*
 * Exposes the native prireRio function; loading the class runs Seq.touch and then the native
 * _init, in that order.
 */
package prirerio;

import go.Seq;

public abstract class Prirerio {

	public static native byte[] prireRio(byte[] p0, String p1) throws Exception;

	public static void touch() { }

	private static native void _init();
	static {
		Seq.touch();
		_init();
	}

	//////////////////////////////////////////////////
	// Private constructor to avoid instantiation.
	private Prirerio() {}
}
