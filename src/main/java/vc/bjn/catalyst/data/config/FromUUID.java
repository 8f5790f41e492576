package vc.bjn.catalyst.data.config;

import java.util.UUID;

/**
 * A random identity for this process, for names that need to be unique when no host name is known.
 */
public final class FromUUID {
	private static final UUID UUID_OF_PROCESS = UUID.randomUUID();

	private FromUUID() {
	}

	public static UUID getUUID() {
		return UUID_OF_PROCESS;
	}
}
