/*
 * A plain mutable bean: each setter stores its value as given, unchanged and unchecked, and each
 * getter returns it, or null until it is set.
 */
package vc.bjn.catalyst.listenerservice.wizard.model;

/**
 * The enterprise login: the AMQP username and its password.
 */
public class LoginInfo {
    private String username;
    private String password;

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
}
