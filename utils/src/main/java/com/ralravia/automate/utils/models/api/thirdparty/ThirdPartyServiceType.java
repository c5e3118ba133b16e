/*
 * Enumerates the kinds of third-party service, and each constant supplies its own menu icon path,
 * sort order and display name through the abstract methods. Three of the five constants also
 * override isPlatformApplication to return true, while the first constant and LINK_SERVICE keep
 * the false default. The order values are 10, 20, 30 and 40 in declaration order for the first
 * four constants.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

public enum ThirdPartyServiceType
{
    NUIX_AUTOMATE
    {
        @Override
        public String getMenuImageUrl()
        {
            return "/menu/neo_automate.svg";
        }

        @Override
        public Integer getOrder()
        {
            return 10;
        }

        @Override
        public String getName()
        {
            return "Automate";
        }
    },
    NUIX_NLP
    {
        @Override
        public String getMenuImageUrl()
        {
            return "/menu/neo_enrich.svg";
        }

        @Override
        public Integer getOrder()
        {
            return 20;
        }

        @Override
        public String getName()
        {
            return "Enrich";
        }

        @Override
        public boolean isPlatformApplication()
        {
            return true;
        }
    },
    NUIX_INVESTIGATE
    {
        @Override
        public String getMenuImageUrl()
        {
            return "/menu/neo_investigate.svg";
        }

        @Override
        public Integer getOrder()
        {
            return 30;
        }

        @Override
        public String getName()
        {
            return "Investigate";
        }

        @Override
        public boolean isPlatformApplication()
        {
            return true;
        }
    },
    NUIX_DISCOVER
    {
        @Override
        public String getMenuImageUrl()
        {
            return "/menu/neo_discover.svg";
        }

        @Override
        public Integer getOrder()
        {
            return 40;
        }

        @Override
        public String getName()
        {
            return "Discover";
        }

        @Override
        public boolean isPlatformApplication()
        {
            return true;
        }
    },
	/**
	 * All three getters return null here, so code that sorts by getOrder or shows getName or the
	 * icon path must handle null; a ThirdPartyServiceDefinition built for this type without a
	 * service name ends up with a null name.
	 */
	LINK_SERVICE
	{
		@Override
		public String getMenuImageUrl()
		{
			return null;
		}

		@Override
		public Integer getOrder()
		{
			return null;
		}

		@Override
		public String getName()
		{
			return null;
		}

	};

    public abstract String getMenuImageUrl();
    public abstract Integer getOrder();
    public abstract String getName();

    /**
     * Default for the constants that don't override it.
     */
    public boolean isPlatformApplication()
    {
        return false;
    }
}
