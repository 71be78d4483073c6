/*
 * Bridges to a native serial-number library: each call packs the id and serial into a fresh
 * Parameter that the native check reads and the native lookup fills in.
 */
package com.aldavia.launcher.activity;

public class SNCheckNative {
	static {
		System.loadLibrary("SNCheck");
	}

	public String getSN(String id) {
		Parameter param = new Parameter();
		param._id = id;
		param._sn = "";
		// On native failure an empty string comes back, the same as an empty serial.
		if (nativeGetSN(param) == true) {
			return param._sn;
		}
		return "";
	}

	public boolean checkSN(String id, String sn) {
		Parameter param = new Parameter();
		param._id = id;
		param._sn = sn;
		return nativeCheckSN(param);
	}

	private native boolean nativeGetSN(Parameter param);
	private native boolean nativeCheckSN(Parameter param);

	// Fields are read and written by name from the native library.
	class Parameter {
		public String _id;
		public String _sn;
	}
}
