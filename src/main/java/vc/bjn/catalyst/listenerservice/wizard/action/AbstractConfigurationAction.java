package vc.bjn.catalyst.listenerservice.wizard.action;

import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;

/**
 * A change the wizard makes once the user confirms: provisioning, writing the configuration.
 */
public abstract class AbstractConfigurationAction {
    private final String description;
    protected final ConfigurationInfo configurationInfo;

    public AbstractConfigurationAction(String description, ConfigurationInfo configurationInfo) {
        this.description = description;
        this.configurationInfo = configurationInfo;
    }

    public String getDescription() {
        return description;
    }

    public abstract ConfigurationInfo performAction();
}
