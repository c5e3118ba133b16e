package com.ralravia.graph.playbook.script;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

/**
 * A script engine that compiles each distinct script once with the wrapped engine and keeps the
 * compiled form, so the same playbook expression evaluated for many items is not parsed again.
 */
public class PrecompiledScriptEvaluator extends AbstractScriptEngine {
    private final ScriptEngine engine;
    /**
     * Keyed by the full script text. Entries are never removed, so the map holds one compiled form
     * per distinct script seen.
     */
    private final ConcurrentMap<String, CompiledScript> compiledScripts = new ConcurrentHashMap<>();

    public PrecompiledScriptEvaluator(ScriptEngine engine) {
        this.engine = engine;
    }

    @Override
    public Object eval(String script, ScriptContext context) throws ScriptException {
        CompiledScript compiled = compiledScripts.get(script);
        if (compiled == null) {
            // The wrapped engine must implement Compilable, or this cast throws ClassCastException
            // on first use. Two threads may compile the same text at once; putIfAbsent keeps the
            // first result, and each caller runs its own.
            compiled = ((Compilable) engine).compile(script);
            compiledScripts.putIfAbsent(script, compiled);
        }
        // Runs against the caller's context, not this engine's default one.
        return compiled.eval(context);
    }

    @Override
    public Object eval(Reader reader, ScriptContext context) throws ScriptException {
        final StringWriter script = new StringWriter();
        try {
            // The whole script is read into memory first. The reader is left open for the caller.
            reader.transferTo(script);
        } catch (IOException e) {
            throw new ScriptException(e);
        }
        return eval(script.toString(), context);
    }

    @Override
    public Bindings createBindings() {
        return engine.createBindings();
    }

    @Override
    public ScriptEngineFactory getFactory() {
        return engine.getFactory();
    }
}
