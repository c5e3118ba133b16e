/*
 * Defines the licensable modules, each constant paired with a fixed English display label returned
 * by toLocalizedString. The labels are string literals in each constant body, so they do not vary
 * with locale and can differ from the constant name, as NLP shows. getEnum turns a stored module
 * name back into a constant, accepting MEMGRAPH before the exact, case-sensitive match of valueOf.
 * Constant order sets ordinal() and the order of values(), so inserting or moving a constant
 * shifts both for any code that relies on them.
 */
package com.ralravia.automate.utils.licence;

/**
 * It defines the Module types.
 */
public enum ModuleType {
    /**
     * Constant names are what getEnum and valueOf match against, so renaming one breaks parsing of
     * any text that still holds the old name, while the label below can be changed freely.
     */
    ACONEX {
        @Override
        public String toLocalizedString() {
            return "Aconex";
        }
    },
    BASELINE {
        @Override
        public String toLocalizedString() {
            return "Baseline";
        }
    },
    AZURE_STORAGE {
        @Override
        public String toLocalizedString() {
            return "Azure Storage";
        }
    },
    BRAINSPACE_ADVANCED {
        @Override
        public String toLocalizedString() {
            return "Brainspace Advanced";
        }
    },
    BRAINSPACE_REVIEW {
        @Override
        public String toLocalizedString() {
            return "Brainspace Review";
        }
    },
    /**
     * The parentheses around the literal change nothing; the label is the plain string.
     */
    BRANDING {
        @Override
        public String toLocalizedString() {
            return ("Branding");
        }
    },
    DASHBOARD {
        @Override
        public String toLocalizedString() {
            return "Dashboard";
        }
    },
    DISCOVER_ADVANCED {
        @Override
        public String toLocalizedString() {
            return "Discover Advanced";
        }
    },
    DISCOVER_REVIEW {
        @Override
        public String toLocalizedString() {
            return "Discover Review";
        }
    },
    ECC_COLLECTIONS {
        @Override
        public String toLocalizedString() {
            return "ECC Collections";
        }
    },
    ELASTICSEARCH {
        @Override
        public String toLocalizedString() {
            return "Elasticsearch";
        }
    },
    GEN_AI {
        @Override
        public String toLocalizedString() {
            return "Gen AI";
        }
    },
    GEN_AI_EXPERIMENTAL {
        @Override
        public String toLocalizedString() {
            return "Gen AI Experimental";
        }
    },
    GOOGLE_COLLECTIONS {
        @Override
        public String toLocalizedString() {
            return "Google Collections";
        }
    },
    GOOGLE_HOLD {
        @Override
        public String toLocalizedString() {
            return "Google Hold";
        }
    },
    VERITONE {
        @Override
        public String toLocalizedString() {
            return "Veritone";
        }
    },
    INVESTIGATE {
        @Override
        public String toLocalizedString() {
            return "Investigate";
        }
    },
    SEMANTIC {
        @Override
        public String toLocalizedString() {
            return "Semantic";
        }
    },
    LEGAL_HOLD {
        @Override
        public String toLocalizedString() {
            return "Legal Hold";
        }
    },
    /**
     * getEnum also resolves names containing MEMGRAPH here, because it rewrites that text to
     * KNOWLEDGE_GRAPH before lookup.
     */
    KNOWLEDGE_GRAPH {
        @Override
        public String toLocalizedString() {
            return "Knowledge Graph";
        }
    },
    SEMANTIC_TEXT_SEARCH {
        @Override
        public String toLocalizedString() {
            return "Semantic Text Search";
        }
    },
    SEMANTIC_IMAGE_SEARCH {
        @Override
        public String toLocalizedString() {
            return "Semantic Image Search";
        }
    },
    SEMANTIC_FACE_VECTORIZATION {
        @Override
        public String toLocalizedString() {
            return "Semantic Face Vectorization";
        }
    },
    SEMANTIC_TRANSCRIPTION {
        @Override
        public String toLocalizedString() {
            return "Semantic Transcription";
        }
    },
    UTILIZATION_UPLOAD {
        @Override
        public String toLocalizedString() {
            return "Utilization Upload";
        }
    },
    PURVIEW_COLLECTIONS {
        @Override
        public String toLocalizedString() {
            return "Purview Collections";
        }
    },
    PURVIEW_CONVERSION_STANDARD {
        @Override
        public String toLocalizedString() {
            return "Purview Conversion Standard";
        }
    },
    PURVIEW_COLLECTIONS_ADVANCED {
        @Override
        public String toLocalizedString() {
            return "Purview Collections Advanced";
        }
    },
    PURVIEW_HOLD {
        @Override
        public String toLocalizedString() {
            return "Purview Hold";
        }
    },
    NEO_MANAGEMENT {
        @Override
        public String toLocalizedString() {
            return "Neo Management";
        }
    },
    /**
     * The label for NLP is Enrich and is not derived from the constant name, so the display text
     * and the stored name differ for this module.
     */
    NLP {
        @Override
        public String toLocalizedString() {
            return "Enrich";
        }
    },
    RELATIVITY_REVIEW {
        @Override
        public String toLocalizedString() {
            return "Relativity Review";
        }
    },
    RELATIVITY_ADVANCED {
        @Override
        public String toLocalizedString() {
            return "Relativity Advanced";
        }
    },

    REMOTE_ENGINES {
        @Override
        public String toLocalizedString() {
            return "Remote Engines";
        }
    },
    CLOUD_RESOURCE_POOLS {
        @Override
        public String toLocalizedString() {
            return "Cloud Resource Pools";
        }
    },
    SCHEDULER_ADVANCED {
        @Override
        public String toLocalizedString() {
            return "Scheduler Advanced";
        }
    },
    SCHEDULER_STANDARD {
        @Override
        public String toLocalizedString() {
            return "Scheduler Standard";
        }
    },
    SCHEDULER_UPLOAD {
        @Override
        public String toLocalizedString() {
            return "Scheduler Upload";
        }
    },
    API_ADVANCED {
        @Override
        public String toLocalizedString() {
            return "API Advanced";
        }
    },
    THIRD_PARTY_SERVICES {
        @Override
        public String toLocalizedString() {
            return "Third-Party Services";
        }
    },
    TRIGGERS_STANDARD {
        @Override
        public String toLocalizedString() {
            return "Triggers Standard";
        }
    },
    TRIGGERS_ADVANCED {
        @Override
        public String toLocalizedString() {
            return "Triggers Advanced";
        }
    },
    WORKFLOW_ENGINE {
        @Override
        public String toLocalizedString() {
            return "Workflow Engine";
        }
    },
    WORKFLOW_LEGAL {
        @Override
        public String toLocalizedString() {
            return "Workflow Legal";
        }
    },
    WORKFLOW_NATIVE {
        @Override
        public String toLocalizedString() {
            return "Workflow Native";
        }
    },
    NATIVE_OCR {
        @Override
        public String toLocalizedString() {
            return "Native OCR";
        }
    },
    AUTOMATE_JSS_API {
        @Override
        public String toLocalizedString() {
            return "Automate JSS API";
        }
    },
    AUTOMATE_NATIVE_WORKFLOWS {
        @Override
        public String toLocalizedString() {
            return "Automate Native Workflows";
        }
    },
    IN_PLACE_DATA_REPOSITORIES {
        @Override
        public String toLocalizedString() {
            return "In-Place Data Repositories";
        }
    },
    /**
     * The semicolon after this last constant ends the constant list; new constants go before it,
     * each with its own toLocalizedString body.
     */
    MANAGED_DATA_REPOSITORIES {
        @Override
        public String toLocalizedString() {
            return "Managed Data Repositories";
        }
    };

    /**
     * Abstract, so every constant must supply its own body; adding a constant without an override
     * is a compile error rather than a silent fallback label.
     */
    public abstract String toLocalizedString();

    /**
     * Resolves a module name to its constant; a null name throws NullPointerException at the
     * replace call, before any lookup.
     */
    public static ModuleType getEnum(String name) {
        // The replacement works on any substring, not only a whole name, so for example MEMGRAPH_X
        // becomes KNOWLEDGE_GRAPH_X and then fails lookup unless such a constant exists.
        name = name.replace("MEMGRAPH", "KNOWLEDGE_GRAPH"); // MEMGRAPH is accepted as an alias of KNOWLEDGE_GRAPH

        // valueOf needs an exact, case-sensitive match, so LEGAL_HOLD resolves but legal_hold or
        // the label Legal Hold throws IllegalArgumentException.
        return valueOf(name);
    }
}
