package com.ralravia.automate.utils.workflow;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralravia.automate.utils.general.ExecutionParameter;
import com.ralravia.automate.utils.models.api.job.Parameter;

import org.junit.jupiter.api.Test;

class StaticParameterTest {

    @Test
    void aSubmittedMaskedParameterWithoutAValueIsTrackedWithoutOne() {
        Parameter submitted = new Parameter("{api_key}", null);
        submitted.setParameterType(ParameterType.TEXT_MASKED);
        assertNull(new ExecutionParameter(new StaticParameter(submitted), 100).getValue());
    }
}
