/*
 * Enumerates worker classes. Each constant overrides two abstract methods: toNuixString gives a
 * hyphenated identifier and toLocalizedString gives a display name. Both strings are fixed
 * literals for each constant.
 */
package com.ralravia.automate.utils.licence.services;

public enum WorkerClass {
	/**
	 * Each constant with a body is an anonymous subclass, so getClass on a constant does not
	 * return WorkerClass; use getDeclaringClass when the enum type is needed.
	 */
	CORPORATE() {
		public String toNuixString() { return "corporate-ediscovery"; }
		public String toLocalizedString() { 
			return "Nuix Corporate eDiscovery";
		}
	},
	EDISCOVERY_ARX() {
		public String toNuixString() { return "enterprise-arx"; }
		public String toLocalizedString() { 
			return "Nuix eDiscovery ARX";
		}
	},
	PRODUCTION() {
		public String toNuixString() { return "ediscovery-production"; }
		public String toLocalizedString() { 
			return "Nuix eDiscovery Production";
		}
	},
	REVIEW() {
		public String toNuixString() { return "enterprise-reviewer"; }
		public String toLocalizedString() { 
			return "Nuix eDiscovery Reviewer";
		}
	},
	EDISCOVERY() {
		public String toNuixString() { return "enterprise-workstation"; }
		public String toLocalizedString() { 
			return "Nuix eDiscovery Workstation";
		}
	},
	INVESTIGATOR() {
		public String toNuixString() { return "law-enforcement-desktop"; }
		public String toLocalizedString() { 
			return "Nuix Investigation and Response";
		}
	},
	INVESTIGATOR_ARX() {
		public String toNuixString() { return "forensic-arx"; }
		public String toLocalizedString() { 
			return "Nuix Investigation and Response ARX";
		}
	},
	INVESTIGATOR_PLUS_ARX() {
		public String toNuixString() { return "law-enforcement-arx"; }
		public String toLocalizedString() { 
			return "Nuix Law Enforcement Plus ARX";
		}
	},
	INVESTIGATOR_PLUS() {
		public String toNuixString() { return "law-enforcement-investigator-plus"; }
		public String toLocalizedString() { 
			return "Nuix Law Enforcement Plus Workstation";
		}
	},
	ULTIMATE() {
		public String toNuixString() { return "ultimate-workstation"; }
		public String toLocalizedString() { 
			return "Nuix Ultimate Workstation";
		}
	},
	/**
	 * ANY returns the literal "n/a" instead of a hyphenated identifier, so code that passes
	 * toNuixString onward receives that text for this constant.
	 */
	ANY() {
		public String toNuixString() { return "n/a"; }
		public String toLocalizedString() { 
			return "Any";
		}
	};

	
	/**
	 * Because these are abstract, every constant must define both strings, and a new constant
	 * without them does not compile.
	 */
	public abstract String toNuixString();
	
	public abstract String toLocalizedString();
}
