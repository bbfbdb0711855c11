package app.inject;

import app.runtime.RuntimeVersion;

public abstract class VersionSource {

	// Returns null when the runtime version class is not on the classpath.
	public static String getVersion() {
		try {
			return RuntimeVersion.CURRENT.toString();
		} catch (NoClassDefFoundError e) {
			return null;
		}
	}
}
