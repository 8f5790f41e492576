package vc.bjn.catalyst.listenerservice.wizard.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import vc.bjn.catalyst.listenerservice.wizard.action.AbstractConfigurationAction;

/**
 * Everything the wizard has gathered, and the actions that apply it.
 */
public class ConfigurationInfo {
    private ListenerInfo listenerInfo;
    private LoginInfo loginInfo;
    private ExchangeInfo exchangeInfo;
    private File privateKeyFile;
    private final List<AbstractConfigurationAction> actions = new ArrayList<>();

    public ListenerInfo getListenerInfo() {
        return listenerInfo;
    }

    public void setListenerInfo(ListenerInfo listenerInfo) {
        this.listenerInfo = listenerInfo;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public ExchangeInfo getExchangeInfo() {
        return exchangeInfo;
    }

    public void setExchangeInfo(ExchangeInfo exchangeInfo) {
        this.exchangeInfo = exchangeInfo;
    }

    public File getPrivateKeyFile() {
        return privateKeyFile;
    }

    public void setPrivateKeyFile(File privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }

    /**
     * A step shown again after Back registers its action again; it takes the place of the one of
     * the same description, so each action runs once and in the order the steps came.
     */
    public void addAction(AbstractConfigurationAction action) {
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).getDescription().equals(action.getDescription())) {
                actions.set(i, action);
                return;
            }
        }
        actions.add(action);
    }

    public List<AbstractConfigurationAction> getActions() {
        return actions;
    }
}
