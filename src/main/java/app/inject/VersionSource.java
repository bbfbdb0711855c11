package app.inject;

import kotlin.KotlinVersion;

public abstract class VersionSource {

	// Returns null when the runtime version class is not on the classpath.
	public static String getVersion() {
		try {
			return KotlinVersion.CURRENT.toString();
		} catch (NoClassDefFoundError e) {
			return null;
		}
	}
}
