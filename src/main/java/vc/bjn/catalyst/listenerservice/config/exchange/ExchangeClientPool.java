package vc.bjn.catalyst.listenerservice.config.exchange;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.credential.WebCredentials;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;

/**
 * Hands out Exchange Web Services clients for the server in the calendar.exchange settings. A bean
 * only when calendar.exchange.soapUri is set. The password is stored encrypted with the Exchange
 * username, as the setup wizard and --encrypt-password write it.
 */
@Component
@Profile("default")
@Conditional(ExchangeClientPool.Configured.class)
public class ExchangeClientPool {
	private final URI soapUri;
	private final WebCredentials credentials;

	public ExchangeClientPool(@Value("${calendar.exchange.soapUri}") String soapUri,
			@Value("${calendar.exchange.username}") String username,
			@Value("${calendar.exchange.password}") String password,
			@Value("${calendar.exchange.domain:}") String domain)
			throws URISyntaxException, EncryptionException, UnsupportedEncodingException {
		this.soapUri = new URI(soapUri);
		String decrypted = new AesSecretKeyPasswordEncrypter().decrypt(password, username.getBytes("UTF-8"));
		this.credentials = StringUtils.hasText(domain) ? new WebCredentials(username, decrypted, domain) : new WebCredentials(username, decrypted);
	}

	/**
	 * A new client for each caller, since a client is not safe to share between threads; the caller
	 * closes it.
	 */
	public ExchangeService getClient() {
		ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
		service.setUrl(soapUri);
		service.setCredentials(credentials);
		return service;
	}

	static class Configured implements Condition {
		@Override
		public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
			return StringUtils.hasText(context.getEnvironment().getProperty("calendar.exchange.soapUri"));
		}
	}
}
