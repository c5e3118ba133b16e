package com.ralravia.automate.utils.models.internal.veritone.output;

import java.util.List;

/**
 * Output of a translation task: a list of content objects, each with its type (such as "text") and
 * its text.
 */
public class TranslationJobOutputContents extends JobOutputContents {
    /**
     * Stays null until set and is not defaulted to an empty list. Check for null before iterating.
     */
    private List<ContentsObject> object;

    public List<ContentsObject> getObject() { return object; }

    public void setObject(List<ContentsObject> object) { this.object = object; }

    public static class ContentsObject {
        private String type;
        private String text;

        public String getType() { return type; }

        public String getText() { return text; }

        public void setType(String type) { this.type = type; }

        public void setText(String text) { this.text = text; }
    }
}
