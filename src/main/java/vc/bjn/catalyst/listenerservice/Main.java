/*
 * Encrypt mode runs without Spring. The other modes set a profile, register ApplicationConfig and
 * refresh the context. Setup then runs the wizard and closes the context; the listener runs with
 * the context left open.
 */
package vc.bjn.catalyst.listenerservice;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.listener.AmqpListener;
import vc.bjn.catalyst.listenerservice.wizard.SetupWizard;

/**
 * Starts the listener (no argument), the setup wizard (--setup), or prints an encrypted password
 * for config.properties (--encrypt-password USERNAME PASSWORD).
 */
public class Main {

	public static void main(String[] args) throws Exception {
		// With no arguments the mode is empty, which selects the default profile and the listener.
		String mode = args.length > 0 ? args[0] : "";
		if (mode.equals("--encrypt-password")) {
			// args[1] is the username, used as the salt, and args[2] is the password. Fewer than
			// three arguments end in ArrayIndexOutOfBoundsException.
			System.out.println(new AesSecretKeyPasswordEncrypter().encrypt(args[2], args[1].getBytes("UTF-8")));
			return;
		}
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// Must come before refresh, because the profile decides which @Profile beans exist. In
		// setup the Screen bean starts the terminal during refresh.
		context.getEnvironment().setActiveProfiles(mode.equals("--setup") ? "setup" : "default");
		context.register(ApplicationConfig.class);
		context.refresh();
		if (mode.equals("--setup")) {
			context.getBean(SetupWizard.class).start();
			context.close();
		} else {
			// The context is not closed, so its beans stay alive while the listener runs.
			context.getBean(AmqpListener.class).listen();
		}
	}
}
