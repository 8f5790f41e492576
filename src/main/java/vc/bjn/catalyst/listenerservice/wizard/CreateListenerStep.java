/*
 * Asks for a name for a new listener service; on submit it stores the entry and queues an action
 * that provisions the service through the API. populateModelFromForm builds a ListenerInfo from
 * the trimmed text with the placeholder ID "New", and validate rejects an empty name.
 * populateFormFromModel refills the box from the given model, or else from configurationInfo, when
 * the user returns to the step. Provisioning runs only when the queued action is performed: it
 * posts the name and writes the returned ID into the stored ListenerInfo. The flow then moves to
 * EncryptionBranchStep.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Panels;
import com.googlecode.lanterna.gui2.TextBox;

import javax.ws.rs.client.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.ListenerService;
import vc.bjn.catalyst.listenerservice.wizard.action.AbstractConfigurationAction;
import vc.bjn.catalyst.listenerservice.wizard.components.BoundedTextBox;
import vc.bjn.catalyst.listenerservice.wizard.components.FormLabelFactory;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;
import vc.bjn.catalyst.listenerservice.wizard.model.ListenerInfo;

/**
 * Creation of listener service
 */
@Component
@Profile("setup")
public class CreateListenerStep extends AbstractDialogStep<ListenerInfo> {
    /**
     * Assigned when getFormComponentPanel builds the form, so the populate methods rely on
     * onCreate having run first.
     */
    private TextBox name;

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateListenerStep.class);

    @Override
    protected Panel getFormComponentPanel() {
        Panel textBoxPanel = new Panel();
        textBoxPanel.addComponent(Panels.horizontal(
                FormLabelFactory.forResource("label.listener_service_name"),
                name = new BoundedTextBox(new TerminalSize(20, 1), "", 40)
        ));

        return textBoxPanel;
    }

    @Override
    protected String getDescriptionResource() {
        return "description.listener_create";
    }

    @Override
    protected FlowControl onSubmit(ListenerInfo modelObject) {
        // Store the listener info; its ID is filled in once the provisioning action runs
        configurationInfo.setListenerInfo(modelObject);

        // Also register an action to perform this operation in the future
        configurationInfo.addAction(new AbstractConfigurationAction("Provision Listener Service", configurationInfo) {
            @Override
            public ConfigurationInfo performAction() {
                // Runs only when the queued action is performed, not at submit time.
                LOGGER.debug("Performing listener service provisioning operation.");

                ListenerService listener = new ListenerService();
                // The name comes from the model captured at submit, so later edits to the form do
                // not change what is provisioned.
                listener.setName(modelObject.getListenerServiceName());

                // Credentials are read from configurationInfo when the action runs, not when it is
                // registered. An error status throws WebApplicationException, so a refusal is never
                // read as a listener.
                ListenerService provisioned = CreateListenerStep.this.getWebTarget("/listenerservices",
                        configurationInfo.getLoginInfo().getUsername(), configurationInfo.getLoginInfo().getPassword())
                        .request()
                        .post(Entity.json(listener), ListenerService.class);

                // The server-assigned ID goes into whatever ListenerInfo configurationInfo holds
                // when the action runs, replacing the "New" placeholder when that is the object
                // stored at submit.
                configurationInfo.getListenerInfo().setListenerServiceId(provisioned.getId());

                return configurationInfo;
            }
        });

        return new FlowControl(FlowControl.Action.GO, EncryptionBranchStep.class);
    }

    @Override
    protected ListenerInfo populateModelFromForm() {
        ListenerInfo info = new ListenerInfo();
        info.setListenerServiceId("New");
        // Trimming makes whitespace-only input count as empty: "   " becomes "" and fails
        // validation.
        info.setListenerServiceName(name.getText().trim());
        return info;
    }

    @Override
    protected void populateFormFromModel(ListenerInfo modelObject) {
        // With no model passed it falls back to listener info stored by an earlier submit; with
        // neither, the box keeps its current text.
        if (modelObject == null) {
            if (configurationInfo.getListenerInfo() == null) {
                return;
            }

            modelObject = configurationInfo.getListenerInfo();
        }

        setTextOrNull(name, modelObject.getListenerServiceName());
    }

    @Override
    protected String[] validate(ListenerInfo modelObject) {
        // Returns a single error message for an empty name; null means the input is accepted.
        if (modelObject.getListenerServiceName().isEmpty()) {
            return new String[] {getString("error.required.listener_name")};
        }

        return null;
    }

    @Override
    protected String getTitleResource() {
        return "title.listener_create";
    }
}
