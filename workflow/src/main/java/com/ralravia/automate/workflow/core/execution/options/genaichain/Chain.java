/*
 * Holds an ordered list of chain steps and builds the Gson that reads and writes them
 * polymorphically. getSerializer scans the step package for ChainStep classes and registers each
 * concrete one as a subtype. It then installs the factory in a Gson, so a List<ChainStep> can
 * round-trip with each element keeping its subclass. The steps list is kept by reference, and
 * ChainExecutor runs it in list order.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.ralravia.automate.utils.general.ReflectionUtils;
import com.ralravia.automate.utils.general.RuntimeTypeAdapterFactory;
import com.ralravia.automate.workflow.core.execution.options.genaichain.step.ChainStep;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.util.List;

public class Chain {

    private List<ChainStep> steps;

    public Chain(List<ChainStep> steps) {
        this.steps = steps;
    }

    /**
     * Leaves steps null until setSteps is called or a deserializer fills the field.
     */
    public Chain() {
    }

    /**
     * Each call rescans the package and builds a new Gson; nothing is cached between calls.
     */
    public static Gson getSerializer(){
        RuntimeTypeAdapterFactory<ChainStep> chainStepAdapterFactory = RuntimeTypeAdapterFactory.of(ChainStep.class);

        String chainStepPackage = "com.ralravia.automate.workflow.core.execution.options.genaichain.step";
        List<Class<?>> classes = null;
        try {
            classes = ReflectionUtils.getClassesForPackage(chainStepPackage, ChainStep.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        for(Class<?> clazz: classes){

            // Abstract classes are skipped because reading JSON must instantiate a concrete class,
            // so only concrete steps become named subtypes.
            if(!Modifier.isAbstract(clazz.getModifiers())) {
                chainStepAdapterFactory = chainStepAdapterFactory.registerSubtype(clazz);
            }

        }
        chainStepAdapterFactory = chainStepAdapterFactory.recognizeSubtypes();


        // LONG_OR_DOUBLE reads untyped JSON numbers as Long when integral and Double otherwise, so
        // 3 becomes 3L and 3.5 stays 3.5; serializeSpecialFloatingPointValues lets NaN and
        // Infinity be written instead of rejected.
        Gson gson = new GsonBuilder()
                .serializeSpecialFloatingPointValues()
                .registerTypeAdapterFactory(chainStepAdapterFactory)
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .create();
        return gson;
    }



    public void setSteps(List<ChainStep> steps) {
        this.steps = steps;
    }

    public List<ChainStep> getSteps() {
        return steps;
    }
}
