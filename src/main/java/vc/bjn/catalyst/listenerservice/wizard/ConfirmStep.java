/*
 * Shows the configuration actions registered so far for the user to confirm, after first adding
 * one more action that writes the collected settings to the active config file. onPreCreate
 * registers that action and returns null, so the step is never skipped. getFormComponentPanel then
 * lists every action, including the one just added, as a bullet. The step has no input fields, so
 * its model is Void, population and validation do nothing, and submitting moves on to
 * PerformActions.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.Panel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.commons.lang.WordUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.wizard.action.AbstractConfigurationAction;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;

/**
 * Lists the pending configuration actions for confirmation
 */
@Component
@Profile("setup")
public class ConfirmStep extends AbstractDialogStep<Void> {
    @Override
    public FlowControl onPreCreate() {
        // Register an action to write all configuration data at once
        configurationInfo.addAction(new AbstractConfigurationAction("Write new config.properties file", configurationInfo) {
            @Override
            public ConfigurationInfo performAction() {
                // Properties.store writes the values with ISO-8859-1 escaping, which is why the
                // placeholder line below is encoded the same way.
                Properties properties = new Properties();

                properties.setProperty("listenerServiceId", configurationInfo.getListenerInfo().getListenerServiceId());
                properties.setProperty("amqp.username", configurationInfo.getLoginInfo().getUsername());
                String encrypted = null;
                try {
                    // Each password is encrypted with the UTF-8 bytes of its matching username as
                    // the second argument, so that username is needed alongside the value in the
                    // file.
                    encrypted = new AesSecretKeyPasswordEncrypter().encrypt(
                            configurationInfo.getLoginInfo().getPassword(),
                            configurationInfo.getLoginInfo().getUsername().getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (EncryptionException e) {
                    e.printStackTrace();
                }
                properties.setProperty("amqp.password", encrypted);
                // The target serves only to read a URI, so no request is sent and no credentials
                // are needed. The AMQP host is the host part of the API root; an API root whose
                // host is H gives H.
                properties.setProperty("amqp.host", ConfirmStep.this.getWebTarget("/", null, null).getUri().getHost());

                // When there is no exchange info, none of the calendar.exchange keys appear in the
                // file.
                if (configurationInfo.getExchangeInfo() != null) {
                    properties.setProperty("calendar.exchange.soapUri", configurationInfo.getExchangeInfo().getSoapUri().toString());
                    properties.setProperty("calendar.exchange.username", configurationInfo.getExchangeInfo().getUsername());
                    String exchangeEncrypted = null;
                    try {
                        exchangeEncrypted = new AesSecretKeyPasswordEncrypter().encrypt(
                                configurationInfo.getExchangeInfo().getPassword(),
                                configurationInfo.getExchangeInfo().getUsername().getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (EncryptionException e) {
                        e.printStackTrace();
                    }
                    properties.setProperty("calendar.exchange.password", exchangeEncrypted);
                    properties.setProperty("calendar.exchange.domain", configurationInfo.getExchangeInfo().getDomain());
                }

                // The canonical path is stored so the setting still resolves if the service later
                // runs from another working directory.
                if (configurationInfo.getPrivateKeyFile() != null) {
                    try {
                        properties.setProperty("encryption.private_key_file", configurationInfo.getPrivateKeyFile().getCanonicalPath());
                    } catch (IOException e) {
                        // We're going to drop the exception, and no property will be stored
                    }
                }

                FileOutputStream os = null;
                try {
                    // Opening a FileOutputStream truncates the existing active config file, so
                    // earlier settings there are replaced, not merged.
                    os = new FileOutputStream(ApplicationConfig.getActiveConfigFile());
                    properties.store(os, "This file was generated by the Listener Service setup wizard.");
                } catch (IOException e) {
                    // The wizard shows the failure instead of reporting the setup complete.
                    throw new UnexpectedWizardException(e.getMessage(), e);
                } finally {
                    if (os != null) {
                        try {
                            // The finally block runs after store, so the commented placeholder is
                            // appended as the file's last line. It runs whenever the file was
                            // opened, even if store failed.
                            if (configurationInfo.getPrivateKeyFile() == null) {
                                // Leave a commented-out placeholder for the private key file setting
                                os.write("#encryption.private_key_file=private.der".getBytes(Charset.forName("ISO-8859-1")));
                            }
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                return configurationInfo;
            }
        });

        return null;
    }

    @Override
    protected Panel getFormComponentPanel() {
        Panel stepsContent = new Panel();

        for (AbstractConfigurationAction action : configurationInfo.getActions()) {
            // Descriptions wrap four columns narrower than the dialog, leaving room for the "* "
            // prefix; dialogWidth 48 wraps at 44.
            stepsContent.addComponent(new Label("* " + WordUtils.wrap(action.getDescription(), dialogWidth - 4)));
        }

        return stepsContent;
    }

    @Override
    protected String getDescriptionResource() {
        return "description.confirm";
    }

    @Override
    protected FlowControl onSubmit(Void modelObject) {
        // Confirming always goes on to PerformActions; going back or cancelling is handled by the
        // base dialog.
        return new FlowControl(FlowControl.Action.GO, PerformActions.class);
    }

    @Override
    protected Void populateModelFromForm() {
        // With no input fields there is no model: nothing to populate, and a null error list, as
        // CreateListenerStep returns for valid input.
        return null;
    }

    @Override
    protected void populateFormFromModel(Void modelObject) {

    }

    @Override
    protected String[] validate(Void modelObject) {
        return null;
    }

    @Override
    protected String getTitleResource() {
        return "title.confirm";
    }
}
