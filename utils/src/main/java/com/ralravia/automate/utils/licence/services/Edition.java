/*
 * Maps each edition constant to a fixed English display name and to a set of ModuleType values,
 * through two abstract methods that every constant overrides. Each getImplicitModules call builds
 * a new mutable HashSet, so a caller can add to or remove from its result without changing what
 * later calls return. Three constants reuse another constant's set by calling its
 * getImplicitModules, and one of them then adds modules to the set it gets back. Display names are
 * not unique, because two constants return the same string.
 */
package com.ralravia.automate.utils.licence.services;

import com.ralravia.automate.utils.licence.ModuleType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum Edition
{

    /**
     * Deprecated constants are still ordinary enum values, so values() and valueOf still return
     * them and any switch over Edition must still handle them.
     */
    @Deprecated
    COMMUNITY 
    {
        public String toLocalizedString()
        {
            return "Community";
        }

        // Holds the same single module as BASELINE's set. Wrapping singletonList in a HashSet
        // makes the result mutable like every other constant's, since singletonList alone rejects
        // add and remove.
        public Set<ModuleType> getImplicitModules() {
            return new HashSet<>(Collections.singletonList(ModuleType.BASELINE));
        }
    },

    @Deprecated
    ENTERPRISE {
        public String toLocalizedString()
        {
            return "Enterprise";
        }

        public Set<ModuleType> getImplicitModules() {
            // Delegates to PREMIUM, which builds a fresh set on each call, so this edition grants
            // exactly PREMIUM's current modules and any edit to PREMIUM's list changes it too.
            // Referring to the later-declared PREMIUM works here because the method only runs
            // after all constants exist.
            return PREMIUM.getImplicitModules();
        }
    },

    @Deprecated
    CORPORATE {
        public String toLocalizedString()
        {
            // Returns the same label as ENTERPRISE, so a display string cannot be mapped back to
            // one constant; code that needs the constant must go by name() instead.
            return "Enterprise";
        }

        public Set<ModuleType> getImplicitModules() {
            // Same delegation as ENTERPRISE, so both deprecated editions return equal sets.
            return PREMIUM.getImplicitModules();
        }
    },

    BUSINESS {
        public String toLocalizedString()
        {
            return "Business";
        }

        public Set<ModuleType> getImplicitModules() {
            // Eight modules, every one of which also appears in PREMIUM's list, so BUSINESS grants
            // a strict subset of PREMIUM.
            return new HashSet<>(Arrays.asList(
                    ModuleType.BRAINSPACE_REVIEW,
                    ModuleType.DASHBOARD,
                    ModuleType.DISCOVER_REVIEW,
                    ModuleType.RELATIVITY_REVIEW,
                    ModuleType.SCHEDULER_STANDARD,
                    ModuleType.TRIGGERS_STANDARD,
                    ModuleType.WORKFLOW_ENGINE,
                    ModuleType.WORKFLOW_LEGAL
            ));
        }
    },
    PREMIUM {
        public String toLocalizedString()
        {
            return "Premium";
        }

        public Set<ModuleType> getImplicitModules() {
            // Thirty-one modules. ENTERPRISE and CORPORATE return this set too, so adding or
            // removing an entry here changes three editions at once. Order in the list has no
            // effect because the entries go into a HashSet.
            return new HashSet<>(Arrays.asList(
                    ModuleType.AZURE_STORAGE,
                    ModuleType.BRAINSPACE_ADVANCED,
                    ModuleType.BRAINSPACE_REVIEW,
                    ModuleType.DASHBOARD,
                    ModuleType.DISCOVER_ADVANCED,
                    ModuleType.DISCOVER_REVIEW,
                    ModuleType.ECC_COLLECTIONS,
                    ModuleType.ELASTICSEARCH,
                    ModuleType.LEGAL_HOLD,
                    ModuleType.PURVIEW_HOLD,
                    ModuleType.PURVIEW_COLLECTIONS,
                    ModuleType.PURVIEW_CONVERSION_STANDARD,
                    ModuleType.RELATIVITY_ADVANCED,
                    ModuleType.RELATIVITY_REVIEW,
                    ModuleType.REMOTE_ENGINES,
                    ModuleType.CLOUD_RESOURCE_POOLS,
                    ModuleType.SCHEDULER_ADVANCED,
                    ModuleType.SCHEDULER_STANDARD,
                    ModuleType.SCHEDULER_UPLOAD,
                    ModuleType.API_ADVANCED,
                    ModuleType.THIRD_PARTY_SERVICES,
                    ModuleType.TRIGGERS_ADVANCED,
                    ModuleType.TRIGGERS_STANDARD,
                    ModuleType.WORKFLOW_ENGINE,
                    ModuleType.WORKFLOW_LEGAL,
                    ModuleType.WORKFLOW_NATIVE,
                    ModuleType.NATIVE_OCR,
                    ModuleType.AUTOMATE_JSS_API,
                    ModuleType.AUTOMATE_NATIVE_WORKFLOWS,
                    ModuleType.IN_PLACE_DATA_REPOSITORIES,
                    ModuleType.MANAGED_DATA_REPOSITORIES
            ));
        }
    },

    NUIX_DATA_AUTOMATION_PACK {
        public String toLocalizedString()
        {
            return "Nuix Data Automation Pack";
        }

        public Set<ModuleType> getImplicitModules() {
            // Eight modules, six of them shared with BUSINESS. This set adds TRIGGERS_ADVANCED and
            // IN_PLACE_DATA_REPOSITORIES and leaves out two of BUSINESS's entries.
            return new HashSet<>(Arrays.asList(
                    ModuleType.BRAINSPACE_REVIEW,
                    ModuleType.DASHBOARD,
                    ModuleType.DISCOVER_REVIEW,
                    ModuleType.SCHEDULER_STANDARD,
                    ModuleType.TRIGGERS_ADVANCED,
                    ModuleType.TRIGGERS_STANDARD,
                    ModuleType.WORKFLOW_ENGINE,
                    ModuleType.IN_PLACE_DATA_REPOSITORIES
            ));
        }
    },

    NUIX_DATA_HOLD_COLLECT_PROCESSING_PACK {
        public String toLocalizedString()
        {
            // The label contains an ampersand, which needs escaping wherever it is placed into
            // HTML or XML.
            return "Nuix Data Hold, Collect & Processing Pack";
        }

        public Set<ModuleType> getImplicitModules() {
            // Twenty-four modules, each also in PREMIUM's list. The seven PREMIUM entries missing
            // here include MANAGED_DATA_REPOSITORIES, AUTOMATE_JSS_API and
            // AUTOMATE_NATIVE_WORKFLOWS.
            return new HashSet<>(Arrays.asList(
                    ModuleType.AZURE_STORAGE,
                    ModuleType.DASHBOARD,
                    ModuleType.DISCOVER_ADVANCED,
                    ModuleType.DISCOVER_REVIEW,
                    ModuleType.ECC_COLLECTIONS,
                    ModuleType.ELASTICSEARCH,
                    ModuleType.LEGAL_HOLD,
                    ModuleType.PURVIEW_HOLD,
                    ModuleType.PURVIEW_COLLECTIONS,
                    ModuleType.PURVIEW_CONVERSION_STANDARD,
                    ModuleType.REMOTE_ENGINES,
                    ModuleType.CLOUD_RESOURCE_POOLS,
                    ModuleType.SCHEDULER_ADVANCED,
                    ModuleType.SCHEDULER_STANDARD,
                    ModuleType.SCHEDULER_UPLOAD,
                    ModuleType.IN_PLACE_DATA_REPOSITORIES,
                    ModuleType.API_ADVANCED,
                    ModuleType.THIRD_PARTY_SERVICES,
                    ModuleType.TRIGGERS_ADVANCED,
                    ModuleType.TRIGGERS_STANDARD,
                    ModuleType.WORKFLOW_ENGINE,
                    ModuleType.WORKFLOW_LEGAL,
                    ModuleType.WORKFLOW_NATIVE,
                    ModuleType.NATIVE_OCR
            ));
        }
    },

    PATHWAY_NEO_EX_NLP {
        public String toLocalizedString()
        {
            return "Pathway to Neo ex-NLP";
        }

        public Set<ModuleType> getImplicitModules() {
            // Eight modules. INVESTIGATE and NEO_MANAGEMENT appear here but not in PREMIUM's list,
            // so this set is not a subset of PREMIUM's.
            return new HashSet<>(Arrays.asList(
                    ModuleType.DASHBOARD,
                    ModuleType.DISCOVER_ADVANCED,
                    ModuleType.DISCOVER_REVIEW,
                    ModuleType.INVESTIGATE,
                    ModuleType.NEO_MANAGEMENT,
                    ModuleType.SCHEDULER_STANDARD,
                    ModuleType.TRIGGERS_STANDARD,
                    ModuleType.WORKFLOW_ENGINE
            ));
        }
    },
    NEO_DATA_PRIVACY {
        public String toLocalizedString()
        {
            return "Neo Data Privacy";
        }

        public Set<ModuleType> getImplicitModules() {
            // Twenty-seven modules. The next constant's list is this one without WORKFLOW_LEGAL,
            // and because the lists are separate literals, an entry added to one is not picked up
            // by the other.
            return new HashSet<>(Arrays.asList(
                    ModuleType.AZURE_STORAGE,
                    ModuleType.DASHBOARD,
                    ModuleType.DISCOVER_ADVANCED,
                    ModuleType.DISCOVER_REVIEW,
                    ModuleType.ECC_COLLECTIONS,
                    ModuleType.ELASTICSEARCH,
                    ModuleType.GOOGLE_COLLECTIONS,
                    ModuleType.INVESTIGATE,
                    ModuleType.PURVIEW_COLLECTIONS,
                    ModuleType.PURVIEW_COLLECTIONS_ADVANCED,
                    ModuleType.NEO_MANAGEMENT,
                    ModuleType.NLP,
                    ModuleType.REMOTE_ENGINES,
                    ModuleType.CLOUD_RESOURCE_POOLS,
                    ModuleType.SCHEDULER_ADVANCED,
                    ModuleType.SCHEDULER_STANDARD,
                    ModuleType.SCHEDULER_UPLOAD,
                    ModuleType.IN_PLACE_DATA_REPOSITORIES,
                    ModuleType.MANAGED_DATA_REPOSITORIES,
                    ModuleType.API_ADVANCED,
                    ModuleType.THIRD_PARTY_SERVICES,
                    ModuleType.TRIGGERS_ADVANCED,
                    ModuleType.TRIGGERS_STANDARD,
                    ModuleType.WORKFLOW_ENGINE,
                    ModuleType.WORKFLOW_LEGAL,
                    ModuleType.WORKFLOW_NATIVE,
                    ModuleType.NATIVE_OCR
            ));
        }
    },
    NEO_INVESTIGATIONS {
        public String toLocalizedString()
        {
            return "Neo Investigations";
        }

        public Set<ModuleType> getImplicitModules() {
            // Twenty-six modules: the previous constant's set minus WORKFLOW_LEGAL.
            return new HashSet<>(Arrays.asList(
                    ModuleType.AZURE_STORAGE,
                    ModuleType.DASHBOARD,
                    ModuleType.DISCOVER_ADVANCED,
                    ModuleType.DISCOVER_REVIEW,
                    ModuleType.ECC_COLLECTIONS,
                    ModuleType.ELASTICSEARCH,
                    ModuleType.GOOGLE_COLLECTIONS,
                    ModuleType.INVESTIGATE,
                    ModuleType.PURVIEW_COLLECTIONS,
                    ModuleType.PURVIEW_COLLECTIONS_ADVANCED,
                    ModuleType.NEO_MANAGEMENT,
                    ModuleType.NLP,
                    ModuleType.REMOTE_ENGINES,
                    ModuleType.CLOUD_RESOURCE_POOLS,
                    ModuleType.SCHEDULER_ADVANCED,
                    ModuleType.SCHEDULER_STANDARD,
                    ModuleType.SCHEDULER_UPLOAD,
                    ModuleType.IN_PLACE_DATA_REPOSITORIES,
                    ModuleType.MANAGED_DATA_REPOSITORIES,
                    ModuleType.API_ADVANCED,
                    ModuleType.THIRD_PARTY_SERVICES,
                    ModuleType.TRIGGERS_ADVANCED,
                    ModuleType.TRIGGERS_STANDARD,
                    ModuleType.WORKFLOW_ENGINE,
                    ModuleType.WORKFLOW_NATIVE,
                    ModuleType.NATIVE_OCR
            ));
        }
    },
    NEO_LEGAL {
        public String toLocalizedString()
        {
            return "Neo Legal";
        }

        public Set<ModuleType> getImplicitModules() {
            // Thirty-four modules, the longest literal list in the enum. INTERNAL_TESTING starts
            // from this set, so every change here also reaches that edition.
            return new HashSet<>(Arrays.asList(
                    ModuleType.AZURE_STORAGE,
                    ModuleType.BRAINSPACE_ADVANCED,
                    ModuleType.BRAINSPACE_REVIEW,
                    ModuleType.DASHBOARD,
                    ModuleType.DISCOVER_ADVANCED,
                    ModuleType.DISCOVER_REVIEW,
                    ModuleType.ECC_COLLECTIONS,
                    ModuleType.ELASTICSEARCH,
                    ModuleType.GOOGLE_HOLD,
                    ModuleType.GOOGLE_COLLECTIONS,
                    ModuleType.INVESTIGATE,
                    ModuleType.LEGAL_HOLD,
                    ModuleType.PURVIEW_HOLD,
                    ModuleType.PURVIEW_COLLECTIONS,
                    ModuleType.PURVIEW_COLLECTIONS_ADVANCED,
                    ModuleType.NEO_MANAGEMENT,
                    ModuleType.NLP,
                    ModuleType.RELATIVITY_ADVANCED,
                    ModuleType.RELATIVITY_REVIEW,
                    ModuleType.REMOTE_ENGINES,
                    ModuleType.CLOUD_RESOURCE_POOLS,
                    ModuleType.SCHEDULER_ADVANCED,
                    ModuleType.SCHEDULER_STANDARD,
                    ModuleType.SCHEDULER_UPLOAD,
                    ModuleType.IN_PLACE_DATA_REPOSITORIES,
                    ModuleType.MANAGED_DATA_REPOSITORIES,
                    ModuleType.API_ADVANCED,
                    ModuleType.THIRD_PARTY_SERVICES,
                    ModuleType.TRIGGERS_ADVANCED,
                    ModuleType.TRIGGERS_STANDARD,
                    ModuleType.WORKFLOW_ENGINE,
                    ModuleType.WORKFLOW_LEGAL,
                    ModuleType.WORKFLOW_NATIVE,
                    ModuleType.NATIVE_OCR
            ));
        }
    },
    NUIX_NEO_FOUNDATION {
        public String toLocalizedString()
        {
            return "Nuix Neo Foundation";
        }

        public Set<ModuleType> getImplicitModules() {
            // Twenty-five modules in alphabetical order, which only eases reading since a HashSet
            // keeps no order. The content equals the 26-module set returned two constants earlier,
            // with NLP removed.
            return new HashSet<>(Arrays.asList(
                    ModuleType.API_ADVANCED,
                    ModuleType.AZURE_STORAGE,
                    ModuleType.CLOUD_RESOURCE_POOLS,
                    ModuleType.DASHBOARD,
                    ModuleType.DISCOVER_ADVANCED,
                    ModuleType.DISCOVER_REVIEW,
                    ModuleType.ECC_COLLECTIONS,
                    ModuleType.ELASTICSEARCH,
                    ModuleType.GOOGLE_COLLECTIONS,
                    ModuleType.IN_PLACE_DATA_REPOSITORIES,
                    ModuleType.INVESTIGATE,
                    ModuleType.MANAGED_DATA_REPOSITORIES,
                    ModuleType.NATIVE_OCR,
                    ModuleType.NEO_MANAGEMENT,
                    ModuleType.PURVIEW_COLLECTIONS,
                    ModuleType.PURVIEW_COLLECTIONS_ADVANCED,
                    ModuleType.REMOTE_ENGINES,
                    ModuleType.SCHEDULER_ADVANCED,
                    ModuleType.SCHEDULER_STANDARD,
                    ModuleType.SCHEDULER_UPLOAD,
                    ModuleType.THIRD_PARTY_SERVICES,
                    ModuleType.TRIGGERS_ADVANCED,
                    ModuleType.TRIGGERS_STANDARD,
                    ModuleType.WORKFLOW_ENGINE,
                    ModuleType.WORKFLOW_NATIVE
            ));
        }
    },
    INTERNAL_TESTING {
        public String toLocalizedString() {
            return "Internal Testing";
        }

        public Set<ModuleType> getImplicitModules() {
            // This relies on NEO_LEGAL building a new HashSet per call. If it returned a shared
            // set, these adds would leak into NEO_LEGAL's later results, and an unmodifiable set
            // would make them throw UnsupportedOperationException.
            Set<ModuleType> modules = NEO_LEGAL.getImplicitModules();
            // Adds eleven modules, none of which NEO_LEGAL's list contains, so the result holds 34
            // + 11 = 45 modules. Adding a module already present would leave the size unchanged.
            modules.add(ModuleType.KNOWLEDGE_GRAPH);
            modules.add(ModuleType.GEN_AI);
            modules.add(ModuleType.GEN_AI_EXPERIMENTAL);
            modules.add(ModuleType.PURVIEW_CONVERSION_STANDARD);
            modules.add(ModuleType.VERITONE);
            modules.add(ModuleType.SEMANTIC_TEXT_SEARCH);
            modules.add(ModuleType.SEMANTIC_IMAGE_SEARCH);
            modules.add(ModuleType.SEMANTIC_FACE_VECTORIZATION);
            modules.add(ModuleType.SEMANTIC_TRANSCRIPTION);
            modules.add(ModuleType.AUTOMATE_JSS_API);
            modules.add(ModuleType.AUTOMATE_NATIVE_WORKFLOWS);
            // Returns the same set object received from NEO_LEGAL, now enlarged.
            return modules;
        }
    },
    INTERNAL_UTILIZATION {
        public String toLocalizedString() {
            return "Internal Utilization";
        }

        public Set<ModuleType> getImplicitModules() {
            // Built with individual add calls instead of a list, giving a three-module mutable
            // set. UTILIZATION_UPLOAD appears in no other constant's set.
            Set<ModuleType> modules = new HashSet<ModuleType>();
            modules.add(ModuleType.SCHEDULER_STANDARD);
            modules.add(ModuleType.UTILIZATION_UPLOAD);
            modules.add(ModuleType.DASHBOARD);
            return modules;
        }
    },

    /**
     Edition with a restricted set of modules.  Includes:
       * ACONEX
     */
    COLLECTOR
    {
        public String toLocalizedString()
        {
            return "Collector";
        }

        public Set<ModuleType> getImplicitModules() {
            // Unlike BASELINE and COMMUNITY, this single-module set does not contain
            // ModuleType.BASELINE, and no other constant's set shares its one module.
            return new HashSet<>(Collections.singletonList(ModuleType.ACONEX));
        }
    },

    /**
     Basic edition giving access only to the baseline module
     */
    BASELINE
    {
        public String toLocalizedString()
        {
            return "Baseline";
        }
        public Set<ModuleType> getImplicitModules() {
            // Identical content to the deprecated COMMUNITY constant's set.
            return new HashSet<>(Collections.singletonList(ModuleType.BASELINE));
        }
    };


    /**
     * Each constant returns a fixed literal, and no locale or resource bundle is consulted, so the
     * result is the same under every locale.
     */
    public abstract String toLocalizedString();
    /**
     * Every implementation here returns a new, non-null, mutable set on each call. A new constant
     * must keep that, since INTERNAL_TESTING mutates a delegate's result and callers may do the
     * same.
     */
    public abstract Set<ModuleType> getImplicitModules();
}
