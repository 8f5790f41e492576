/*
 * Registers a Jackson JSON provider with the JAX-RS runtime in place of Jersey's MOXy JSON
 * support. configure turns MOXy off for the runtime side being set up. It then builds the provider
 * around the given ObjectMapper, which may be null, and widens it to text/plain bodies. It sets a
 * default serialization view and registers the provider as both reader and writer.
 */
package vc.bjn.catalyst.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import vc.bjn.catalyst.common.marshal.JsonViews;

public class Jackson2Feature implements Feature {

	private final ObjectMapper objectMapper;

	public Jackson2Feature() {
		this(null);
	}

	public Jackson2Feature(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	@Override
	public boolean configure(FeatureContext context) {

		// The key ends in the lowercased runtime type, so SERVER gives
		// jersey.config.disableMoxyJson.server and only that side loses MOXy.
		String disableMoxy = "jersey.config.disableMoxyJson." + context.getConfiguration().getRuntimeType().name().toLowerCase();
		context.property(disableMoxy, true);

		JacksonJaxbJsonProvider jacksonJaxbJsonProvider = new JacksonJaxbJsonProvider(objectMapper, null) {
			@Override
			protected boolean hasMatchingMediaType(MediaType mediaType) {
				// text/plain bodies are handled as JSON as well
				return super.hasMatchingMediaType(mediaType) || MediaType.TEXT_PLAIN_TYPE.equals(mediaType);
			}
		};
		// Bodies use the JsonViews.API view unless a resource names another one.
		jacksonJaxbJsonProvider.setDefaultView(JsonViews.API.class);

		context.register(jacksonJaxbJsonProvider, MessageBodyReader.class, MessageBodyWriter.class);
		return true;
	}
}
