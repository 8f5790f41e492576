/*
 * A plain mutable bean holding a listener service's id and name, with no validation; each getter
 * returns what its setter last stored, or null until it is set.
 */
package vc.bjn.catalyst.listenerservice.wizard.model;

public class ListenerInfo {
    private String listenerServiceId;
    private String listenerServiceName;

    public String getListenerServiceId() {
        return listenerServiceId;
    }

    public void setListenerServiceId(String listenerServiceId) {
        this.listenerServiceId = listenerServiceId;
    }

    public String getListenerServiceName() {
        return listenerServiceName;
    }

    public void setListenerServiceName(String listenerServiceName) {
        this.listenerServiceName = listenerServiceName;
    }
}
