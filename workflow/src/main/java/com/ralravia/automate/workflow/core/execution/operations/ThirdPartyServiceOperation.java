/*
 * Lets an operation receive third-party services, keyed by string, through a single setter.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;

import java.util.Map;

public interface ThirdPartyServiceOperation {
    
    void setThirdPartyServices(Map<String, ThirdPartyService> thirdPartyServices);
}
