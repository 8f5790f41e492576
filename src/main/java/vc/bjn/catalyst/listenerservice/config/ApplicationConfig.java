/*
 * Defines the beans the listener and wizard share: placeholder resolution, one ObjectMapper, and
 * JAX-RS Clients built on it. It also defines setup-only beans: a terminal Screen, a text GUI on
 * that screen, and an empty ConfigurationInfo. The component scan of vc.bjn.catalyst supplies the
 * remaining beans.
 */
package vc.bjn.catalyst.listenerservice.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;

import java.io.File;
import java.io.IOException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

import vc.bjn.catalyst.common.Jackson2Feature;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;

/**
 * The Spring configuration of the listener ("default" profile) and the setup wizard ("setup").
 * Settings come from config.properties in the working directory; system properties override it.
 */
@Configuration
@ComponentScan("vc.bjn.catalyst")
@PropertySource(value = "file:config.properties", ignoreResourceNotFound = true)
public class ApplicationConfig {

	public static File getActiveConfigFile() {
		return new File("config.properties");
	}

	@Bean
	public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
		return new PropertySourcesPlaceholderConfigurer();
	}

	@Bean
	public ObjectMapper objectMapper() {
		// JodaModule handles DateTime fields and dates are written as ISO text. Classes without
		// properties, such as HangUpResult, still serialize, and unknown input properties are
		// skipped.
		return new ObjectMapper()
				.registerModule(new JodaModule())
				.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
				.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
	}

	@Bean
	@Scope("prototype")
	public Client client(ObjectMapper objectMapper) {
		return ClientBuilder.newClient().register(new Jackson2Feature(objectMapper));
	}

	/**
	 * The empty destroyMethod turns off Spring's inferred close or shutdown call, so closing the
	 * context leaves the screen alone.
	 */
	@Bean(destroyMethod = "")
	@Profile("setup")
	public Screen screen() throws IOException {
		Screen screen = new DefaultTerminalFactory().createScreen();
		screen.startScreen();
		return screen;
	}

	@Bean
	@Profile("setup")
	public MultiWindowTextGUI textGUI(Screen screen) {
		return new MultiWindowTextGUI(screen);
	}

	@Bean
	@Profile("setup")
	public ConfigurationInfo configurationInfo() {
		return new ConfigurationInfo();
	}
}
