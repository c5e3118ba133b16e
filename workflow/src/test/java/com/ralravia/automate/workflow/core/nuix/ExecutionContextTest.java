package com.ralravia.automate.workflow.core.nuix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.exceptions.RecursiveParameterException;

import org.junit.jupiter.api.Test;

class ExecutionContextTest {

    @Test
    void parametersAreSubstitutedUntilNoneIsLeft() throws Exception {
        ExecutionContext context = new ExecutionContext(null, null, null, null, "9.10.0", false);
        // {client} expands to text that holds {matter}, so one pass is not enough: "Case {client}"
        // gives "Case ACME {matter}", then "Case ACME M-100". {unknown} has no entry and stays as
        // written.
        context.getExecutionCustomParameters().put(new StaticParameter("{client}", "ACME {matter}"));
        context.getExecutionCustomParameters().put(new StaticParameter("{matter}", "M-100"));

        assertEquals("Case ACME M-100 ({unknown})", context.evalParameters("Case {client} ({unknown})", null));
    }

    @Test
    void selfReferencingParametersAreRejected() {
        ExecutionContext context = new ExecutionContext(null, null, null, null, "9.10.0", false);
        // {a} gives x{b}, then xy{a}, and never settles, so evaluation must throw instead of
        // looping.
        context.getExecutionCustomParameters().put(new StaticParameter("{a}", "x{b}"));
        context.getExecutionCustomParameters().put(new StaticParameter("{b}", "y{a}"));

        assertThrows(RecursiveParameterException.class, () -> context.evalParameters("{a}", null));
    }
}
