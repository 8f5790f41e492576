package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.screen.Screen;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;

import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;

/**
 * Base class for setup wizard steps
 */
@Profile("setup")
public abstract class AbstractStep {
    @Autowired protected MultiWindowTextGUI textGUI;
    @Autowired protected Screen screen;

    @Autowired protected Client client;

    @Autowired protected ConfigurationInfo configurationInfo;

    /**
     * This is the default API root when the property is absent. ConfirmStep also takes the
     * amqp.host value from this URI.
     */
    @Value("${api.root:https://relay.bluejeans.com/api/}")
    protected String apiRoot;

    /**
     * The bundle is loaded once per step for the default locale. getString throws
     * MissingResourceException for a key the bundle lacks.
     */
    protected ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());

    protected int screenWidth;
    protected int dialogWidth;

    @PostConstruct
    public void init() {
        // Computed once; not updated if the terminal is resized
        screenWidth = screen.getTerminalSize().getColumns();
        // The cast truncates; for example, 100 columns gives a dialogWidth of 60, and 85 columns
        // gives 51.
        dialogWidth = (int)(screenWidth * 0.6);
    }

    /**
     * Called when this step is about to be shown to the user. Returns a FlowControl if
     * this step should be skipped, returning said FlowControl as the next.
     * @return  A flow control if the step should be skipped, or null if nothing should be done.
     */
    public FlowControl onPreCreate() {
        return null;
    }

    /**
     * Called when this step is shown to the user. After this method is called onPostCreate will
     * be called before the dialog box is shown. This method is responsible for initializing GUI elements
     * and possibly configuring them, based on the configurationInfo object.
     */
    public abstract void onCreate();


    /**
     * This method is used to populate forms and list boxes with the correct values from the configurationInfo object.
     */
    public abstract void onPostCreate();

    /**
     * Returns null if the app should exit the wizard, or a flow control object that indicates
     * the next step in the flow. Populating values and running validation may be performed here.
     * @return  The flow control indicating the next step, or null if the application should exit.
     */
    public abstract FlowControl getNextStep();

    /**
     * Gets a string from the messages.properties resource with the name given.
     * @param resource  The string to get
     * @return          the value from messages.properties
     */
    protected String getString(String resource) {
        // Keys come from the "messages" bundle, for example "title.confirm" and "button.ok".
        return strings.getString(resource);
    }

    /**
     * Creates a web target to the given path of the API, using basic authentication.
     * @param path      The path to add to the API root
     * @param username  The API username, or null.
     * @param password  The API password, or null.
     * @return          A web target created from the given parameters.
     */
    protected WebTarget getWebTarget(String path, String username, String password) {
        // Each call registers a fresh basic-auth feature with the given credentials. ConfirmStep
        // passes nulls only to read the URI, so it never sends a request with them.
        return client.target(apiRoot)
                .path(path)
                .register(HttpAuthenticationFeature.basicBuilder()
                        .credentials(username, password)
                        .build());
    }
}
