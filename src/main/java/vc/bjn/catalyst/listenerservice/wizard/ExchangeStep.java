/*
 * Setup-wizard dialog step for the Exchange server: SOAP URL, username, password and domain. The
 * form becomes an ExchangeInfo, or null when every field is blank, which means no Exchange.
 * validate passes null through, and otherwise demands a usable URL and all three credential
 * fields. onSubmit keeps the result in the shared configurationInfo and goes to ConfirmStep in
 * both cases. The text boxes exist only after getFormComponentPanel has run.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Panels;
import com.googlecode.lanterna.gui2.TextBox;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.components.BoundedTextBox;
import vc.bjn.catalyst.listenerservice.wizard.components.FormLabelFactory;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ExchangeInfo;

/**
 * The Exchange server whose calendars the listener reads; all fields left empty skip it
 */
@Component
@Profile("setup")
public class ExchangeStep extends AbstractDialogStep<ExchangeInfo> {
    private TextBox soapUri;
    private TextBox username;
    private TextBox password;
    private TextBox domain;

    @Override
    protected Panel getFormComponentPanel() {
        Panel textBoxPanel = new Panel();
        textBoxPanel.addComponent(Panels.horizontal(FormLabelFactory.forResource("label.exchange_uri"),
                soapUri = new BoundedTextBox(new TerminalSize(30, 1), "", 255)));
        textBoxPanel.addComponent(Panels.horizontal(FormLabelFactory.forResource("label.username"),
                username = new BoundedTextBox(new TerminalSize(20, 1), "", 100)));
        textBoxPanel.addComponent(Panels.horizontal(FormLabelFactory.forResource("label.password"),
                password = new BoundedTextBox(new TerminalSize(20, 1), "", 100).setMask('*')));
        textBoxPanel.addComponent(Panels.horizontal(FormLabelFactory.forResource("label.exchange_domain"),
                domain = new BoundedTextBox(new TerminalSize(20, 1), "", 100)));
        return textBoxPanel;
    }

    @Override
    protected String getDescriptionResource() {
        return "description.exchange";
    }

    @Override
    protected FlowControl onSubmit(ExchangeInfo modelObject) {
        configurationInfo.setExchangeInfo(modelObject);
        return new FlowControl(FlowControl.Action.GO, ConfirmStep.class);
    }

    @Override
    protected ExchangeInfo populateModelFromForm() {
        // The four texts are joined and trimmed, so only whitespace in every field counts as
        // skipping Exchange. A single non-blank field means a full entry is expected.
        if ((soapUri.getText() + username.getText() + password.getText() + domain.getText()).trim().isEmpty()) {
            return null;
        }
        ExchangeInfo info = new ExchangeInfo();
        try {
            // The text is trimmed before parsing, so surrounding spaces don't make the URL
            // invalid.
            URI uri = new URI(soapUri.getText().trim());
            // left null unless it is a full http or https URL; validate reports that
            if (uri.getHost() != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                info.setSoapUri(uri);
            }
        } catch (URISyntaxException e) {
            // not a URI at all; validate reports it
        }
        info.setUsername(username.getText().trim());
        // The password is kept exactly as typed, spaces included; the other fields are trimmed.
        info.setPassword(password.getText());
        info.setDomain(domain.getText().trim());
        return info;
    }

    @Override
    protected void populateFormFromModel(ExchangeInfo modelObject) {
        if (modelObject == null) {
            modelObject = configurationInfo.getExchangeInfo();
        }
        if (modelObject != null) {
            // This expects the stored URI to be set, which validate demands of any non-null
            // ExchangeInfo.
            setTextOrNull(soapUri, modelObject.getSoapUri().toString());
            setTextOrNull(username, modelObject.getUsername());
            setTextOrNull(password, modelObject.getPassword());
            setTextOrNull(domain, modelObject.getDomain());
        }
    }

    @Override
    protected String[] validate(ExchangeInfo modelObject) {
        // null is the skipped case, so there is nothing to check.
        if (modelObject == null) {
            return null;
        }
        List<String> errors = new ArrayList<>();
        if (modelObject.getSoapUri() == null) {
            errors.add(getString("error.exchange_uri"));
        }
        // One message covers any mix of missing username, password or domain. If the URL is also
        // bad, both messages are returned.
        if (modelObject.getUsername().isEmpty() || modelObject.getPassword().isEmpty() || modelObject.getDomain().isEmpty()) {
            errors.add(getString("error.exchange_incomplete"));
        }
        // null stands for no errors; an empty array is never returned.
        return errors.isEmpty() ? null : errors.toArray(new String[0]);
    }

    @Override
    protected String getTitleResource() {
        return "title.exchange";
    }
}
