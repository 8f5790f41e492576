/*
 * Drives the setup wizard end to end through a 120x40 virtual terminal. runWizard starts a local
 * HTTP API on a free port and points api.root at it. It then refreshes a Spring context in the
 * "setup" profile on its own thread, with the test's lanterna screen registered as a bean. The
 * test plays the user with when, which waits for a phrase on screen before typing keys, and a
 * finally block closes the context, stops the API and clears api.root. The tests check the config
 * file written on success, that none is written after a 401, and that a failed write is reported.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.virtual.DefaultVirtualTerminal;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.CloudApi;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;

/**
 * The wizard's steps in lanterna's virtual terminal, against the cloud API stand-in.
 */
public class SetupWizardTest {
    /**
     * Its 120x40 size must match screenText, which reads exactly 40 rows of 120 columns.
     */
    private final DefaultVirtualTerminal terminal = new DefaultVirtualTerminal(new TerminalSize(120, 40));
    private Screen screen;

    private String screenText() {
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < 40; row++) {
            for (int column = 0; column < 120; column++) {
                // The front buffer holds what was last refreshed to the terminal, so the text is
                // what a user would see.
                text.append(screen.getFrontCharacter(column, row).getCharacterString());
            }
            text.append('\n');
        }
        return text.toString();
    }

    /** Waits until the screen shows the text, then types the keys. */
    private void when(String shown, Object... keys) throws InterruptedException {
        // Polls at most 200 times, 50 ms apart, so about 10 seconds, before the assertion below
        // fails.
        for (int i = 0; i < 200 && !screenText().contains(shown); i++) {
            Thread.sleep(50);
        }
        assertTrue("the screen should show " + shown + ":\n" + screenText(), screenText().contains(shown));
        for (Object key : keys) {
            if (key instanceof KeyType) {
                terminal.addInput(new KeyStroke((KeyType) key));
            } else {
                // Anything that is not a KeyType is typed one character at a time, e.g. "acme"
                // gives four keystrokes.
                for (char c : key.toString().toCharArray()) {
                    terminal.addInput(new KeyStroke(c, false, false));
                }
            }
        }
    }

    /** Logs in with the password, names the listener Lobby, skips the key file and Exchange, and confirms. */
    private void runWizard(CloudApi api, String password, String lastScreen) throws Exception {
        int port = api.start(0);
        screen = new TerminalScreen(terminal);
        screen.startScreen();
        System.setProperty("api.root", "http://127.0.0.1:" + port + "/api/");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("setup");
        context.register(ApplicationConfig.class);
        context.registerBean("screen", Screen.class, () -> screen);
        // the wizard runs beside the test, which types as the user; a screen that never comes fails the test.
        // Its context is made on its own thread, which so becomes the thread of its text GUI.
        Thread wizard = new Thread(() -> {
            context.refresh();
            context.getBean(SetupWizard.class).start();
        });
        // A daemon thread, so a wizard still waiting for input cannot keep the JVM alive after the
        // test.
        wizard.setDaemon(true);
        wizard.start();
        try {
            // The first attempt leaves the password empty, so the wizard must refuse it before the
            // real login.
            when("Log in", "acme", KeyType.Tab, KeyType.Tab, KeyType.Enter);
            when("A password is required.", KeyType.Enter);
            when("Log in", KeyType.ReverseTab, password, KeyType.Tab, KeyType.Enter);
            when("Listener service name", "Lobby", KeyType.Tab, KeyType.Enter);
            when("Private key file", KeyType.Tab, KeyType.Enter);
            when("EWS URL", KeyType.Tab, KeyType.Tab, KeyType.Tab, KeyType.Tab, KeyType.Enter);
            when("Provision Listener Service", KeyType.Enter);
            when(lastScreen, KeyType.Enter);
            // Waits at most 20 seconds for the wizard to end; the test does not fail if it is
            // still running.
            wizard.join(20000);
        } finally {
            context.close();
            api.stop();
            System.clearProperty("api.root");
        }
    }

    @Test
    public void provisionsTheListenerAndWritesItsConfiguration() throws Exception {
        CloudApi api = new CloudApi("acme", "secret");
        runWizard(api, "secret", "Setup complete");

        Properties written = new Properties();
        try (FileInputStream in = new FileInputStream(ApplicationConfig.getActiveConfigFile())) {
            written.load(in);
        }
        // Deleted before the assertions, so a failed one leaves no file behind for the other
        // tests.
        ApplicationConfig.getActiveConfigFile().delete();
        assertEquals("Lobby", api.listenerServices.get(written.getProperty("listenerServiceId")));
        assertEquals("acme", written.getProperty("amqp.username"));
        // The password is stored encrypted; decrypting it with the username's UTF-8 bytes must
        // give back the password the API accepted.
        assertEquals("secret", new AesSecretKeyPasswordEncrypter().decrypt(written.getProperty("amqp.password"), "acme".getBytes("UTF-8")));
        assertEquals("127.0.0.1", written.getProperty("amqp.host"));
        assertFalse(written.containsKey("calendar.exchange.soapUri"));
    }

    @Test
    public void aRefusedProvisioningIsShownAndWritesNothing() throws Exception {
        runWizard(new CloudApi("acme", "secret"), "wrong", "Provision Listener Service failed: HTTP 401");
        assertFalse(ApplicationConfig.getActiveConfigFile().exists());
    }

    @Test
    public void aConfigurationThatCannotBeWrittenIsShownAsAFailure() throws Exception {
        File config = ApplicationConfig.getActiveConfigFile();
        // A directory at the config file's path makes writing the file fail; mkdir returning true
        // also shows that no file was left there.
        assertTrue(config.mkdir());
        try {
            runWizard(new CloudApi("acme", "secret"), "secret", "Write new config.properties file failed");
        } finally {
            config.delete();
        }
    }
}
