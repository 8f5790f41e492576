/*
 * Reads the build version once, when the class loads, from build.properties on the classpath, and
 * hands it out through one shared instance whose toString is that version.
 */
package vc.bjn.catalyst.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version of this build, as Maven wrote it into build.properties.
 */
public final class BuildVersion {
	private static final BuildVersion INSTANCE = new BuildVersion();

	private final String version;

	private BuildVersion() {
		Properties properties = new Properties();
		try (InputStream in = BuildVersion.class.getResourceAsStream("/build.properties")) {
			properties.load(in);
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("build.properties is missing from the build", e);
		}
		version = properties.getProperty("version");
	}

	public static BuildVersion get() {
		return INSTANCE;
	}

	@Override
	public String toString() {
		return version;
	}
}
