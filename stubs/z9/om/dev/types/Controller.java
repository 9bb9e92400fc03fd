// Stand-in for the host platform's controller entity: a Dev of type IO_CONTROLLER.
package z9.om.dev.types;

import z9.om.api.DevCreationTemplateType;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

public class Controller extends Dev {
    public static class ControllerConfig {
        private DevCreationTemplateType devCreationTemplateType;
        private String language;

        public void setDevCreationTemplateType(DevCreationTemplateType devCreationTemplateType) { this.devCreationTemplateType = devCreationTemplateType; }
        public void setLanguage(String language) { this.language = language; }
    }

    private final ControllerConfig controllerConfig = new ControllerConfig();

    public Controller() { super(DevType.IO_CONTROLLER); }

    public ControllerConfig getControllerConfig() { return controllerConfig; }
}
