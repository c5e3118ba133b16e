/*
 * Holds prompt and completion token counts for generative AI calls, either of which may be unknown
 * (null). Counts are merged in place only from other GenAiConsumption instances, and are exported
 * as a two-element string list.
 */
package com.ralravia.automate.workflow.core.utils.ocr;

import java.util.ArrayList;
import java.util.List;

public class GenAiConsumption extends Consumption{


    private Integer promptTokens;
    private Integer completionTokens;

    public GenAiConsumption(Integer promptTokens, Integer completionTokens) {
        this.promptTokens = promptTokens;
        this.completionTokens = completionTokens;
    }

    @Override
    public List<String> toStringList() {
        List<String> result = new ArrayList<>();
        // Unknown counts become empty strings, so the list always has two entries: prompt first,
        // then completion.
        if(promptTokens != null){
            result.add(String.valueOf(promptTokens));
        } else {
            result.add("");
        }
        if(completionTokens != null){
            result.add(String.valueOf(completionTokens));
        } else {
            result.add("");
        }
        return result;

    }

    @Override
    public void add(Consumption c) {

        if(c == null) return;

        if(c instanceof GenAiConsumption) {
            GenAiConsumption g = (GenAiConsumption) c;
            // A null side adopts the incoming value, and a null incoming value leaves the current
            // total alone; e.g. null plus 50 gives 50, 30 plus null stays 30, 30 plus 50 gives 80.
            if(promptTokens == null){
                promptTokens = g.getPromptTokens();
            } else if(g.getPromptTokens() != null) {
                promptTokens += g.getPromptTokens();
            }
            if(completionTokens == null){
                completionTokens = g.getCompletionTokens();
            } else if(g.getCompletionTokens() != null) {
                completionTokens += g.getCompletionTokens();
            }

        }else{
            throw new IllegalArgumentException("Cannot add " + getClass().getSimpleName() + " with " + c.getClass().getSimpleName());
        }

    }

    public void setPromptTokens(Integer promptTokens) {
        this.promptTokens = promptTokens;
    }

    public void setCompletionTokens(Integer completionTokens) {
        this.completionTokens = completionTokens;
    }

    public Integer getPromptTokens() {
        return promptTokens;
    }

    public Integer getCompletionTokens() {
        return completionTokens;
    }
}
