/*
 * Splits the most recent previous output into chunks, runs the configured sub-steps as a separate
 * chain on each chunk, then feeds the chunk results to the assembly step to produce one output.
 * Exactly one of maxSize (line-based chunks) or separator (regex split) must be set. Each
 * sub-chain gets a StepInput built from this input with its chunk appended. The sub-chains' step
 * traces are kept in the trace's sub-step list, next to the assembly step's trace.
 */
package com.ralravia.automate.workflow.core.execution.options.genaichain.implementation;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.operations.GenAiChainOperationImplementation;
import com.ralravia.automate.workflow.core.execution.options.genaichain.Chain;
import com.ralravia.automate.workflow.core.execution.options.genaichain.ChainExecutor;
import com.ralravia.automate.workflow.core.execution.options.genaichain.ChainOutput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepInput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepOutput;
import com.ralravia.automate.workflow.core.execution.options.genaichain.StepTrace;
import com.ralravia.automate.workflow.core.execution.options.genaichain.step.SplitContentStep;

import java.util.ArrayList;
import java.util.List;

import nuix.Item;

public class SplitContentStepImplementation extends SplitContentStep {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SplitContentStepImplementation.class);

    @Override
    public StepOutput execute(StepInput input, Item item, GenAiChainOperationImplementation genAiChainOperation) {
        // Both settings are checked before any work starts, so a misconfigured step throws instead
        // of producing a partial trace.
        if (maxSize == null && separator == null) {
            throw new IllegalStateException("Either maxSize or separator must be defined");
        } else if (maxSize != null && separator != null) {
            throw new IllegalStateException("Only one of maxSize or separator must be defined");
        }

        StepOutput stepOutput = new StepOutput();

        StepTrace trace = new StepTrace();
        trace.setSubStepsTraces(new ArrayList<>());
        stepOutput.setTrace(trace);

        // The last previous output is the one split; an empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        String lastOutput = input.getPreviousOutputs().get(input.getPreviousOutputs().size() - 1);

        List<ChainOutput> chainOutputs = new ArrayList<>();

        if (maxSize != null) {
            // Split by line with max size

            String[] lines = lastOutput.split("\\r?\\n");
            StringBuilder chunk = new StringBuilder();

            for (String line : lines) {
                // A non-empty chunk is flushed before a line that would push it past maxSize. A
                // single line longer than maxSize therefore still becomes its own oversized chunk.
                // The "\n" added before each line is not counted in the check. With maxSize 10 and
                // lines abcd, efgh, ij, the first chunk is "\nabcd\nefgh" (10 characters), because
                // 5+4 ≤ 10 but 10+2 > 10; then "\nij" follows.
                if (chunk.length() > 0 && chunk.length() + line.length() > maxSize) {
                    chainOutputs.add(handleChunk(input, chunk.toString(), item, genAiChainOperation));

                    chunk = new StringBuilder();
                }

                chunk.append("\n").append(line);
            }

            // The last partial chunk is handled here, since the loop only flushes before adding a
            // line.
            if (chunk.length() > 0) {
                chainOutputs.add(handleChunk(input, chunk.toString(), item, genAiChainOperation));
            }
        } else if (separator != null) {
            // String.split treats separator as a regular expression and drops trailing empty
            // strings. Chunks are trimmed and blank ones skipped, so "a,, b" with "," gives a and
            // b.
            String[] chunks = lastOutput.split(separator);

            for (String chunk : chunks) {
                String trimmedChunk = chunk.trim();
                if (!trimmedChunk.isEmpty()) {
                    chainOutputs.add(handleChunk(input, trimmedChunk, item, genAiChainOperation));
                }
            }
        } else {
            throw new IllegalStateException("Unsupported splitting method");
        }

        StepInput assemblyInput = new StepInput();
        assemblyInput.setPreviousOutputs(new ArrayList<>());
        // Null chunk outputs are left out of the assembly input, but each chunk's step traces are
        // still kept. The trace can therefore list more chunks than the assembly receives.
        for (ChainOutput chainOutput : chainOutputs) {
            if (chainOutput.getOutput() != null) {
                assemblyInput.getPreviousOutputs().add(chainOutput.getOutput());
            }
            trace.getSubStepsTraces().add(chainOutput.getChainTrace().getStepsTraces());
        }
        // The assembly step gets a fresh input holding only the chunk outputs, in chunk order, so
        // it sees none of the earlier outputs or LLM messages.
        StepOutput assemblyOutput = ChainExecutor.getInstance().executeStep(assembly, assemblyInput, item, genAiChainOperation);
        trace.setAssemblyStepTrace(assemblyOutput.getTrace());
        stepOutput.setOutput(assemblyOutput.getOutput());

        return stepOutput;
    }

    private ChainOutput handleChunk(StepInput input, String chunk, Item item, GenAiChainOperationImplementation genAiChainOperation) {
        // The chunk is appended after the input's previous outputs, so the sub-chain sees it as
        // the most recent one.
        StepInput subChainInput = new StepInput(input);
        subChainInput.getPreviousOutputs().add(chunk);

        Chain subChain = new Chain();
        // The sub-chain reuses this step's own steps list for every chunk.
        subChain.setSteps(this.steps);

        return ChainExecutor.getInstance().execute(subChainInput, subChain, item, genAiChainOperation);
    }
}
