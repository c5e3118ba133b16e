/*
 * Enumerates worker classes, each giving two fixed strings: toNuixString returns a lowercase
 * hyphenated identifier and toLocalizedString a display label. Both methods are abstract, so every
 * constant must supply both bodies. ANY stands apart, returning n/a and Any rather than a product
 * identifier.
 */
package com.ralravia.automate.utils.licence;

/**
 * It defines the worker classes
 */
public enum WorkerClass
{
	CORPORATE {
		@Override
		public String toNuixString()
		{
			return "corporate-ediscovery";
		}

		@Override
		public String toLocalizedString()
		{
			return "Nuix Corporate eDiscovery";
		}
	},
	EDISCOVERY_ARX {
		@Override
		public String toNuixString()
		{
			return "enterprise-arx";
		}

		@Override
		public String toLocalizedString()
		{
			return "Nuix eDiscovery ARX";
		}
	},
	PRODUCTION {
		@Override
		public String toNuixString()
		{
			return "ediscovery-production";
		}

		@Override
		public String toLocalizedString()
		{
			return "Nuix eDiscovery Production";
		}
	},
	REVIEW {
		@Override
		public String toNuixString()
		{
			return "enterprise-reviewer";
		}

		@Override
		public String toLocalizedString()
		{
			return "Nuix eDiscovery Reviewer";
		}
	},
	/**
	 * Constant names do not follow the identifiers, for example EDISCOVERY yields
	 * enterprise-workstation and INVESTIGATOR yields law-enforcement-desktop, so code needing the
	 * identifier must call toNuixString rather than name().
	 */
	EDISCOVERY {
		@Override
		public String toNuixString()
		{
			return "enterprise-workstation";
		}

		@Override
		public String toLocalizedString()
		{
			return "Nuix eDiscovery Workstation";
		}
	},
	INVESTIGATOR {
		@Override
		public String toNuixString()
		{
			return "law-enforcement-desktop";
		}

		@Override
		public String toLocalizedString()
		{
			return "Nuix Investigation and Response";
		}
	},
	INVESTIGATOR_ARX {
		@Override
		public String toNuixString()
		{
			return "forensic-arx";
		}

		@Override
		public String toLocalizedString()
		{
			return "Nuix Investigation and Response ARX";
		}
	},
	INVESTIGATOR_PLUS_ARX {
		@Override
		public String toNuixString()
		{
			return "law-enforcement-arx";
		}

		@Override
		public String toLocalizedString()
		{
			return "Nuix Law Enforcement Plus ARX";
		}
	},
	INVESTIGATOR_PLUS {
		@Override
		public String toNuixString()
		{
			return "law-enforcement-investigator-plus";
		}

		@Override
		public String toLocalizedString()
		{
			return "Nuix Law Enforcement Plus Workstation";
		}
	},
	ULTIMATE {
		@Override
		public String toNuixString()
		{
			return "ultimate-workstation";
		}

		@Override
		public String toLocalizedString()
		{
			return "Nuix Ultimate Workstation";
		}
	},
	/**
	 * ANY's identifier is the literal n/a, so code comparing or passing on identifiers must expect
	 * that text for this constant.
	 */
	ANY {
		@Override
		public String toNuixString()
		{
			return "n/a";
		}

		@Override
		public String toLocalizedString()
		{
			return "Any";
		}
	};

	/**
	 * Returns the constant's fixed identifier; every constant here returns a non-empty literal.
	 */
	public abstract String toNuixString();
	public abstract String toLocalizedString();
}
