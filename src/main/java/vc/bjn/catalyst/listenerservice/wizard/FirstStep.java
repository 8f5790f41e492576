/*
 * First setup-wizard dialog step: it asks for the enterprise username and password and keeps them
 * as a LoginInfo. Going back is switched off, since no step comes before it. The username is
 * trimmed while the password stays as typed. validate requires both to be non-empty, and onSubmit
 * stores the LoginInfo in the shared configurationInfo and goes to CreateListenerStep.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Panels;
import com.googlecode.lanterna.gui2.TextBox;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.components.BoundedTextBox;
import vc.bjn.catalyst.listenerservice.wizard.components.FormLabelFactory;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.LoginInfo;

/**
 * Login with the enterprise's username and password
 */
@Component
@Profile("setup")
public class FirstStep extends AbstractDialogStep<LoginInfo> {
    private TextBox username;
    private TextBox password;

    @Override
    protected Panel getFormComponentPanel() {
        Panel textBoxPanel = new Panel();
        textBoxPanel.addComponent(Panels.horizontal(
                FormLabelFactory.forResource("label.username"),
                username = new BoundedTextBox(new TerminalSize(20, 1), "", 100)
        ));
        textBoxPanel.addComponent(Panels.horizontal(
                FormLabelFactory.forResource("label.password"),
                password = new BoundedTextBox(new TerminalSize(20, 1), "", 100).setMask('*')
        ));
        return textBoxPanel;
    }

    @Override
    protected boolean canGoBack() {
        return false;
    }

    @Override
    protected String getDescriptionResource() {
        return "description.login";
    }

    @Override
    protected FlowControl onSubmit(LoginInfo modelObject) {
        configurationInfo.setLoginInfo(modelObject);
        return new FlowControl(FlowControl.Action.GO, CreateListenerStep.class);
    }

    @Override
    protected LoginInfo populateModelFromForm() {
        LoginInfo info = new LoginInfo();
        info.setUsername(username.getText().trim());
        // The password is not trimmed, so leading or trailing spaces reach the login as typed.
        info.setPassword(password.getText());
        return info;
    }

    @Override
    protected void populateFormFromModel(LoginInfo modelObject) {
        if (modelObject == null) {
            // Without a model, the fields are refilled from what configurationInfo already holds.
            // On a first visit that is null and the fields stay empty.
            modelObject = configurationInfo.getLoginInfo();
        }
        if (modelObject != null) {
            setTextOrNull(username, modelObject.getUsername());
            setTextOrNull(password, modelObject.getPassword());
        }
    }

    @Override
    protected String[] validate(LoginInfo modelObject) {
        List<String> errors = new ArrayList<>();
        // Each empty field adds its own message, so leaving both empty gives two messages.
        if (modelObject.getUsername().isEmpty()) {
            errors.add(getString("error.required.username"));
        }
        if (modelObject.getPassword().isEmpty()) {
            errors.add(getString("error.required.password"));
        }
        // null stands for no errors; an empty array is never returned.
        return errors.isEmpty() ? null : errors.toArray(new String[0]);
    }

    @Override
    protected String getTitleResource() {
        return "title.login";
    }
}
