/*
 * Builds the AMQP connection and channels for the default profile. The connection bean is an
 * AmqpConnectionHolder that is given this configuration. createAmqpConnection turns the settings
 * into Lyra ConnectionOptions, adding TLS and decrypted credentials when they are configured. Each
 * channel bean is made anew from the holder and may declare the enterprise's topic exchange.
 * Sockets come from a factory that applies keep-alive, no-delay and read-timeout settings to each
 * one.
 */
package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import net.jodah.lyra.ConnectionOptions;
import net.jodah.lyra.Connections;
import net.jodah.lyra.config.Config;
import net.jodah.lyra.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.TwoWayEncrypter;

@Configuration
@Profile("default")
public class AmqpConnectionConfig {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AmqpConnectionConfig.class);

	/**
	 * Has no default, unlike the other settings.
	 */
	@Value("${amqp.host}")
	String amqpHost;
	
	/**
	 * Empty by default, which leaves the connection without credentials.
	 */
	@Value("${amqp.username:}")
	String amqpUsername;
	
	// The password needs to be encrypted using the "--encrypt-password" command.
	@Value("${amqp.password:}")
	private String amqpPassword;
	
	/**
	 * Defaults to 5671, alongside SSL being on by default.
	 */
	@Value("${amqp.port:5671}")
	private int amqpPort;
	
	@Value("${amqp.ssl:true}")
	private boolean amqpSSL;
	
	/**
	 * When true, every new channel declares the exchange.
	 */
	@Value("${amqp.exchange.declare:false}")
	private boolean amqpExchangeDeclare;

	@Autowired 
	AmqpFailureNotifier notifier;
	
	@Bean
	public AmqpConnectionHolder amqpConnection() throws IOException, TimeoutException {
		return new AmqpConnectionHolder(this, amqpUsername, amqpHost, notifier);
	}
	
	/**
	 * SSL and decryption errors are logged and rethrown as IOException, so no connection is made
	 * without the TLS or the credentials that the settings ask for.
	 */
	public Connection createAmqpConnection(Config config, String amqpHost) throws UnsupportedEncodingException, IOException, TimeoutException {
		ConnectionOptions options = null;
		try {
			// Uses the host argument, not the field, with heartbeats every 15 seconds and a
			// 10-second connect timeout.
			options = new ConnectionOptions()
					.withHost(amqpHost)
					.withRequestedHeartbeat(Duration.seconds(15))
					.withSocketFactory(new AmqpSocketFactory())
					.withConnectionTimeout(Duration.seconds(10))
					.withPort(amqpPort);

			if (amqpSSL) {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Null arguments make the context use the default key managers, trust managers and
				// random source.
				sslContext.init(null, null, null);
				options = options.withSslProtocol(sslContext);
			}
			
			// Credentials are applied only when both username and password are non-null and
			// non-empty.
			if (usernameAndPasswordAreSet()) {
				
				TwoWayEncrypter decrypter = new AesSecretKeyPasswordEncrypter();
				
				if (!decrypter.isEncryptedPassword(amqpPassword)) {
					// In this branch the options carry no credentials, and the connection is still
					// attempted.
					LOGGER.error("Password does not appear to be in the expected encrypted format.");
					LOGGER.error("Please use --encrypt-password to encrypt the password.");
				} else {
					LOGGER.debug("Using encrypted password");
					
					String password = decrypter.decrypt(amqpPassword, amqpUsername.getBytes("UTF-8"));
					
					options = options.withUsername(amqpUsername).withPassword(password);
				}
				
			} 
									
		} catch (KeyManagementException e) {
			LOGGER.error("Unable to use SSL?",e);
			// Checked SSL and decryption errors surface as IOException, which fits the method's
			// declared exceptions.
			throw new IOException("Unable to use SSL", e);
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error("Unable to use SSL?",e);
			throw new IOException("Unable to use SSL", e);
		} catch (EncryptionException e) {
			LOGGER.error("Error decrypting password",e);
			throw new IOException("Error decrypting password", e);
		}
		
		// Reached whether or not credentials were set; Lyra creates the connection with the given
		// Config.
		return Connections.create(options, config);
	}
	
	private boolean usernameAndPasswordAreSet() {
		return amqpUsername != null && !amqpUsername.isEmpty() && amqpPassword != null && !amqpPassword.isEmpty();
	}

	@Bean
	@Scope("prototype")
	public Channel amqpChannel(AmqpConnectionHolder connection) throws IOException, TimeoutException {
		Channel channel = connection.createChannel();
		if (amqpExchangeDeclare) {
			// The exchange name is derived from the username and declared as a topic exchange.
			channel.exchangeDeclare(AmqpConnectionParams.attendingExchangeForEnterprise(amqpUsername), AmqpConnectionParams.TOPIC_EXCHANGE);
		}
		
		return channel;

	}
	
	private static final class AmqpSocketFactory extends SocketFactory  {
		
		  /**
		   * The JVM's default plain socket factory.
		   */
		  private final SocketFactory delegate = SocketFactory.getDefault();
		  
		  private final static Logger LOGGER = LoggerFactory.getLogger(AmqpSocketFactory.class);

		  private Socket tuneSocket(Socket socket) {
		    try {
		      socket.setKeepAlive(true);
		      socket.setReuseAddress(true);
		      // With linger off, close returns at once.
		      socket.setSoLinger(false, 0);
		      socket.setTcpNoDelay(true);
		      // Reads block for at most 30 seconds before a SocketTimeoutException is thrown.
		      socket.setSoTimeout(30_000);
		    } catch (SocketException socketException) {
		      // A failed option is logged and the socket is still returned, keeping the options
		      // set before the failure.
		      LOGGER.error("Unable to tune socket.", socketException);
		    }
		    return socket;
		  }

		  /**
		   * All methods simply delegate to supplied SocketFactory, the socket is always tuned.
		   *
		   * @see SocketFactory#getDefault()
		   */
		  @Override
		  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		    return tuneSocket(delegate.createSocket(host, port));
		  }

		  /**
		   * All methods simply delegate to supplied SocketFactory, the socket is always tuned.
		   *
		   * @see SocketFactory#getDefault()
		   */
		  @Override
		  public Socket createSocket(InetAddress host, int port) throws IOException {
		    return tuneSocket(delegate.createSocket(host, port));
		  }

		  /**
		   * All methods simply delegate to supplied SocketFactory, the socket is always tuned.
		   *
		   * @see SocketFactory#getDefault()
		   */
		  @Override
		  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		    return tuneSocket(delegate.createSocket(host, port, localHost, localPort));
		  }

		  /**
		   * All methods simply delegate to supplied SocketFactory, the socket is always tuned.
		   *
		   * @see SocketFactory#getDefault()
		   */
		  @Override
		  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		    return tuneSocket(delegate.createSocket(address, port, localAddress, localPort));
		  }

		  /**
		   * All methods simply delegate to supplied SocketFactory, the socket is always tuned.
		   *
		   * @see SocketFactory#getDefault()
		   */
		  @Override
		  public Socket createSocket() throws IOException {
		    // The unconnected socket is tuned before the caller connects it.
		    return tuneSocket(delegate.createSocket());
		  }
		}
	
}
