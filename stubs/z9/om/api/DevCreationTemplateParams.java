// Stand-in for the host platform's device creation request: setters store, getters return.
package z9.om.api;

import java.util.List;

import org.hibernate.Session;

import z9.om.dev.Dev;

public class DevCreationTemplateParams {
    private final DevCreationTemplateType type;
    private String name;
    private String address;
    private Integer port;
    private Integer quantity;
    private Integer quantityDoor;
    private List<String> doorNames;

    public DevCreationTemplateParams(DevCreationTemplateType type) { this.type = type; }

    public DevCreationTemplateType getType() { return type; }
    public String getName() { return name; }
    public Integer getQuantity() { return quantity; }
    public List<String> getDoorNames() { return doorNames; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public Integer getQuantityDoor() { return quantityDoor; }
    public void setQuantityDoor(Integer quantityDoor) { this.quantityDoor = quantityDoor; }

    /** Puts the requested name on the new device. */
    public void applyTo(Dev dev, Session session) {
        if (name != null) dev.setName(name);
    }

    /** Every door of a request is created enabled here. */
    public boolean isDoorEnabledAt(int index) { return true; }
}
