/*
 * Base for parameters that resolve to the most recently created production set of the open case.
 * getLastProductionSet walks the case's production sets from last to first and reads each creation
 * instant through ProductionSetUtils. It keeps the newest set and notes any tie with the running
 * newest. On a tie, the automate_add_to_production_set parameter, when it resolves, may pick a set
 * by name instead. Subclasses only format the chosen set.
 */
package com.ralravia.automate.workflow.core.execution.parameters;

import com.google.common.collect.Lists;
import com.ralravia.automate.utils.exceptions.ParameterException;
import com.ralravia.automate.utils.exceptions.ParameterNotDefinedException;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.nuix.ProductionSetUtils;

import java.io.IOException;
import java.util.List;

import nuix.ProductionSet;

import org.joda.time.Instant;

public abstract class LastProductionSetParameter extends LastBatchLoadParameter {

    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(LastProductionSetParameter.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    public LastProductionSetParameter(String name, String description, ExecutionContext executionContext){
        super(name, description, executionContext);
    }

    public ProductionSet getLastProductionSet() throws ParameterNotDefinedException{
        if(executionContext.nuixCase == null){
            throw new ParameterNotDefinedException(
                    iu.getFormattedString("Parameters.Log.NoCase", this.getName())
            );
        }

        try {
            ProductionSet lastProductionSet = null;
            Instant lastProductionSetCreated = null;

            boolean multipleProductionSetsWithSameDate = false;

            List<ProductionSet> caseProductionSets = executionContext.nuixCase.getProductionSets();
            // Walking the list backwards with a strict isAfter means that, among sets with equal
            // creation instants, the one last in the case's own list is kept. For a list A(t1),
            // B(t1), the reversed walk sees B first, and A never replaces it.
            caseProductionSets = Lists.reverse(caseProductionSets);
            for (ProductionSet productionSet : caseProductionSets) {
                Instant productionSetCreated = ProductionSetUtils.getProductionSetCreation(productionSet);

                // A tie is only logged and flagged here; the newest-set choice below still runs.
                if (lastProductionSet != null && lastProductionSetCreated != null && productionSetCreated.equals(lastProductionSetCreated)) {
                    LOGGER.warn("Production sets \"" + productionSet.getName() + "\" and \"" + lastProductionSet + "\" have the same creation: " + productionSetCreated);
                    multipleProductionSetsWithSameDate = true;
                }

                if (lastProductionSet == null || lastProductionSetCreated == null || productionSetCreated.isAfter(lastProductionSetCreated)) {
                    lastProductionSet = productionSet;
                    lastProductionSetCreated = productionSetCreated;
                }
            }

            if (multipleProductionSetsWithSameDate) {
            	
            	// The placeholder is evaluated through the execution context, and a result equal
            	// to the placeholder text is taken to mean it resolved to nothing, so the
            	// date-based choice stands. Any other result is matched exactly against set names,
            	// and when no name matches the code also falls back to that choice.
            	String parameterName = "{automate_add_to_production_set}";
                String result = executionContext.evalParameters(parameterName,null);
                
                if(!result.equals(parameterName)) {
                	for(ProductionSet caseProductionSet : executionContext.nuixCase.getProductionSets()) {
                		if (caseProductionSet.getName().equals(result)) {
                			return caseProductionSet;
                		}
                	}
                }
            }

            if (lastProductionSet != null) {
                return lastProductionSet;
            } else {
                throw new ParameterNotDefinedException(
                        iu.getFormattedString("Parameters.Log.NoProductionSets", this.getName())
                );
            }
        } catch (IOException | ParameterException e) {
            throw new ParameterNotDefinedException(
                    iu.getFormattedString("Parameters.Log.NoRootItems", this.getName())
            );
        }
    }

}
