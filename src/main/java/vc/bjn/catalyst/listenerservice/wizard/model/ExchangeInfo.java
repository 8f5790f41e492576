/*
 * Plain holder for the Exchange settings that the setup wizard's ExchangeStep collects; it checks
 * nothing itself.
 */
package vc.bjn.catalyst.listenerservice.wizard.model;

import java.net.URI;

/**
 * The Exchange server whose calendars the listener reads.
 */
public class ExchangeInfo {
    /**
     * ExchangeStep leaves this null when the entered text is not an http or https URL with a host.
     */
    private URI soapUri;
    private String username;
    /**
     * The password is kept as typed, not trimmed.
     */
    private String password;
    private String domain;

    public URI getSoapUri() {
        return soapUri;
    }

    public void setSoapUri(URI soapUri) {
        this.soapUri = soapUri;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
