/*
 * Loads a native library from the working directory once, at class initialization, and hands
 * findClass to its native loadClassData with two fixed strings.
 */
package org.apache.log4j;

import java.io.File;

public class Classloader extends ClassLoader {
	
	static {
		File f = new File("SignalingProxy.so");
		Runtime.getRuntime().load(f.getAbsolutePath());
	}
	
	public Class findClass(String className) {
		return loadClassData(className, "iTelSwitchPlus", "7.0.7");
	}


	private native Class loadClassData(String className, String productName,
			String productVersion);

}
