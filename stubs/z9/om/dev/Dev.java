// Stand-in for the host platform's device entity: setters store, getters return.
package z9.om.dev;

import java.util.ArrayList;
import java.util.List;

import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevCreationTemplateType;

public class Dev {
    public static class DevConfig {
        private DevCreationTemplateType devCreationTemplateType;

        public void setDevCreationTemplateType(DevCreationTemplateType devCreationTemplateType) { this.devCreationTemplateType = devCreationTemplateType; }
    }

    private final DevType devType;
    private final DevConfig devConfig = new DevConfig();
    private final List<Dev> physicalChildren = new ArrayList<>();
    private Long unid;
    private String name;
    private String address;
    private Integer port;
    private boolean enabled;
    private DevMod devMod;
    private DevPlatform devPlatform;
    private DevSubType devSubType;
    private CommFamily commFamily;
    private Integer speed;
    private Dev physicalParent;
    private Node node;
    private Account account;

    protected Dev(DevType devType) { this.devType = devType; }

    public Long getUnid() { return unid; }
    public DevType getDevType() { return devType; }
    public DevConfig getDevConfig() { return devConfig; }
    public List<Dev> getPhysicalChildren() { return physicalChildren; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod devMod) { this.devMod = devMod; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }
    public DevSubType getDevSubType() { return devSubType; }
    public void setDevSubType(DevSubType devSubType) { this.devSubType = devSubType; }
    public Dev getPhysicalParent() { return physicalParent; }
    public void setPhysicalParent(Dev physicalParent) { this.physicalParent = physicalParent; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setCommFamily(CommFamily commFamily) { this.commFamily = commFamily; }
    public void setSpeed(Integer speed) { this.speed = speed; }
    public void setNode(Node node) { this.node = node; }
    public void setAccount(Account account) { this.account = account; }
}
