package com.ralravia.graph.playbook.engine;

import com.google.common.collect.ImmutableMap;
import com.ralravia.graph.playbook.Settings;
import com.ralravia.graph.playbook.ThresholdWarning;
import com.ralravia.graph.playbook.engine.virtualfields.VirtualFields;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import nuix.Case;
import nuix.Item;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Execution context of an engine run over a case: expressions are JavaScript evaluated with the
 * script engine, over the variables "caze", "item" and those added by the rules ("it", "source",
 * "target"). Items and communications are given to scripts with their virtual fields. A slow
 * expression is logged once it passes the expression warning threshold.
 */
public class EngineAnalysisExecutionContext implements ExecutionContext {
    private final Case caze;
    private final Optional<Item> item;
    private final ScriptEngine scriptEngine;
    private final Settings settings;
    /**
     * Never changed after construction. Each added variable is copied into a new map, so earlier
     * contexts keep their bindings.
     */
    private final Map<String, Object> vars;

    public EngineAnalysisExecutionContext(Case caze, Optional<Item> item, ScriptEngine scriptEngine, Settings settings) {
        this(caze, item, scriptEngine, settings, ImmutableMap.of());
    }

    private EngineAnalysisExecutionContext(Case caze, Optional<Item> item, ScriptEngine scriptEngine, Settings settings,
                                           Map<String, Object> vars) {
        this.caze = caze;
        this.item = item;
        this.scriptEngine = scriptEngine;
        this.settings = settings;
        this.vars = vars;
    }

    /**
     * Keeps the variables already bound; only the item is replaced.
     */
    public EngineAnalysisExecutionContext withItem(Item item) {
        return new EngineAnalysisExecutionContext(caze, Optional.of(item), scriptEngine, settings, vars);
    }

    public Item getItem() {
        // Null when the context was built without an item.
        return item.orElse(null);
    }

    public Case getCaze() {
        return caze;
    }

    @Override
    public EngineAnalysisExecutionContext withIt(Object it) {
        return withNewVar("it", it);
    }

    @Override
    public EngineAnalysisExecutionContext withNewVar(String name, Object value) {
        // Copying instead of mutating lets RuleExecutor rebind "source" and "target" without
        // affecting contexts it has already passed on.
        final Map<String, Object> newVars = new HashMap<>(vars);
        newVars.put(name, value);
        return new EngineAnalysisExecutionContext(caze, item, scriptEngine, settings, newVars);
    }

    @Override
    public Object evaluate(String expression) {
        return ThresholdWarning.warnIfExceedsThreshold(
                () -> evaluateScript(expression),
                settings.getExpressionWarningThreshold(),
                () -> "expression " + expression);
    }

    private Object evaluateScript(String expression) {
        // New bindings are built on every call, so a variable bound for one evaluation is not
        // among the bindings of the next.
        final SimpleBindings bindings = new SimpleBindings();
        bindings.put("caze", caze);
        item.ifPresent(i -> bindings.put("item", VirtualFields.withVirtualFields(i, caze)));
        // Variables are put after "caze" and "item", so a variable named "item" or "caze" replaces
        // the value bound above.
        vars.forEach((name, value) -> bindings.put(name, VirtualFields.withVirtualFields(value, caze)));
        try {
            return toJava(scriptEngine.eval(expression, bindings));
        } catch (ScriptException e) {
            // Script errors surface as IllegalArgumentException carrying the expression text.
            throw new IllegalArgumentException("Cannot evaluate expression " + expression + ": " + e.getMessage(), e);
        }
    }

    /** Script arrays become lists, so that rules can iterate over them. */
    private static Object toJava(Object value) {
        // Arrays nested in arrays are converted recursively; other script objects are returned
        // unchanged.
        if (value instanceof ScriptObjectMirror && ((ScriptObjectMirror) value).isArray()) {
            return ((ScriptObjectMirror) value).values().stream().map(EngineAnalysisExecutionContext::toJava)
                    .collect(Collectors.toList());
        }
        return value;
    }
}
