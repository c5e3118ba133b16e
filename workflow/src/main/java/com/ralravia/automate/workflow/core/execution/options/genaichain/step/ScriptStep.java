/*
 * Step settings holding a script type and the script source text; both stay null until set, and
 * nothing in this type runs the script.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.step;

import com.ralravia.automate.workflow.core.execution.options.script.ScriptType;

public class ScriptStep extends ChainStep {

    protected ScriptType scriptType;
    protected String scriptCode;

    public void setScriptType(ScriptType scriptType) {
        this.scriptType = scriptType;
    }

    public void setScriptCode(String scriptCode) {
        this.scriptCode = scriptCode;
    }

    public ScriptType getScriptType() {
        return scriptType;
    }

    public String getScriptCode() {
        return scriptCode;
    }
}
