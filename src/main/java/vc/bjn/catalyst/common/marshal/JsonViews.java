package vc.bjn.catalyst.common.marshal;

/**
 * Jackson views that pick which properties are marshalled.
 */
public final class JsonViews {
	private JsonViews() {
	}

	/** Properties shown through the API. */
	public static class API {
	}
}
