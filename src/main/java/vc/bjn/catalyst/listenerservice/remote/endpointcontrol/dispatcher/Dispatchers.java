/*
 * Selects the Dispatcher bean that serves an endpoint's control protocol by scanning every
 * Dispatcher that Spring injected.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;

@Component
@Profile("default")
@SuppressWarnings("Duplicates")
public class Dispatchers {

	private static final Logger LOGGER = LoggerFactory.getLogger(Dispatchers.class);

	@Autowired
	private List<Dispatcher> dispatchers;

	public Dispatcher getForEndpoint(Endpoint endpoint) throws ListenerServiceException.UnknownControlProtocol {
		return getForControlProtocol(endpoint.getControlProtocol());
	}

	public Dispatcher getForControlProtocol(ControlProtocol controlProtocol) throws ListenerServiceException.UnknownControlProtocol {
		// A missing protocol raises the checked UnknownControlProtocol, while a known protocol
		// with no matching bean is logged and raised as Spring's unchecked
		// NoSuchBeanDefinitionException.
		if (controlProtocol == null) {
			throw new ListenerServiceException.UnknownControlProtocol();
		} else {
			for (Dispatcher dispatcher : dispatchers) {
				if (controlProtocol.equals(dispatcher.getControlProtocol())) {
					return dispatcher;
				}
			}
			LOGGER.error("No dispatcher bean with a ControlProtocol of " + controlProtocol.name());
			throw new NoSuchBeanDefinitionException("No dispatcher bean with a ControlProtocol of " + controlProtocol.name());
		}
	}

}
