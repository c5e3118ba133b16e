/*
 * Names four modules by a hyphenated value string and ties each service module to a
 * SchedulerComponent; the UI module has none. toString returns the value string. Two lookups map a
 * component or a name back to a constant.
 */
package com.ralravia.automate.utils.utilization;

import com.ralravia.automate.utils.general.SchedulerComponent;

import java.util.Arrays;

public enum AutomateModule {

    AUTOMATE_SCHEDULER_UI("automate-scheduler-ui", null),
    AUTOMATE_SCHEDULER_SERVICE("automate-scheduler-service", SchedulerComponent.SCHEDULER),
    AUTOMATE_SERVER_SERVICE("automate-server-service", SchedulerComponent.ENGINE_SERVER),
    AUTOMATE_ENGINE_SERVICE("automate-engine-service", SchedulerComponent.ENGINE);

    private final String value;
    private final SchedulerComponent schedulerComponent;

    AutomateModule(String value, SchedulerComponent schedulerComponent) {
        this.value = value;
        this.schedulerComponent = schedulerComponent;
    }
    
    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    public SchedulerComponent getSchedulerComponent() {
        return schedulerComponent;
    }

    /**
     * Returns the first constant whose component equals the argument, or null if none does. The UI
     * module's component is null, so find never returns it.
     */
    public static AutomateModule find(SchedulerComponent schedulerComponent) {
        if (schedulerComponent == null) {
            return null;
        }
        return Arrays.stream(AutomateModule.values()).filter(am -> schedulerComponent.equals(am.getSchedulerComponent())).findFirst().orElse(null);
    }

    /**
     * Accepts either the constant name or its value. For example, AUTOMATE_ENGINE_SERVICE and
     * automate-engine-service both give the engine module. valueOf throws on anything else, which
     * falls back to matching values, and an unmatched string returns null.
     */
    public static AutomateModule valueOfOrValue(String name) {
        if (name == null) {
            return null;
        }
        try {
            return AutomateModule.valueOf(name);
        } catch (IllegalArgumentException iae) {
            return Arrays.stream(AutomateModule.values()).filter(x -> name.equals(x.getValue())).findFirst().orElse(null);
        }
    }

}
