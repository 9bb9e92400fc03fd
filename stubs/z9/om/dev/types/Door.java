// Stand-in for the host platform's door entity: a Dev of type DOOR.
package z9.om.dev.types;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

public class Door extends Dev {
    public static class DoorConfig {
        private boolean devActionsDisabled;
        private DoorModeType defaultDoorMode;
        private boolean suppressRexEvt;
        private int strikeTime;
        private int heldTime;
        private boolean allDataLayouts;

        public void setDevActionsDisabled(boolean devActionsDisabled) { this.devActionsDisabled = devActionsDisabled; }
        public void setDefaultDoorMode(DoorModeType defaultDoorMode) { this.defaultDoorMode = defaultDoorMode; }
        public void setSuppressRexEvt(boolean suppressRexEvt) { this.suppressRexEvt = suppressRexEvt; }
        public void setStrikeTime(int strikeTime) { this.strikeTime = strikeTime; }
        public void setHeldTime(int heldTime) { this.heldTime = heldTime; }
        public void setAllDataLayouts(boolean allDataLayouts) { this.allDataLayouts = allDataLayouts; }
    }

    private final DoorConfig doorConfig = new DoorConfig();

    public Door() { super(DevType.DOOR); }

    public DoorConfig getDoorConfig() { return doorConfig; }
}
