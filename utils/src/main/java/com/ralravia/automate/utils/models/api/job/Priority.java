/*
 * Five priority levels, each overriding getInt to give its rank from 0 (LOWEST) to 4 (HIGHEST),
 * with fromInteger mapping a number back to a level.
 */
package com.ralravia.automate.utils.models.api.job;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public enum Priority implements Serializable{
	@JsonProperty
	LOWEST{
		@Override
		public int getInt()
		{
			return 0;
		}
	},
	@JsonProperty
	LOW{
		@Override
		public int getInt()
		{
			return 1;
		}
	},
	@JsonProperty
	MEDIUM{
		@Override
		public int getInt()
		{
			return 2;
		}
	},
	@JsonProperty
	HIGH{
		@Override
		public int getInt()
		{
			return 3;
		}
	},
	@JsonProperty
	HIGHEST{
		@Override
		public int getInt()
		{
			return 4;
		}
	};
	
	public abstract int getInt();
	
	/**
	 * Scans every constant for one whose getInt equals v; null or any unmatched number, such as 7
	 * or -1, returns MEDIUM instead of failing.
	 */
	public static Priority fromInteger(Integer v){
		if (v == null){return MEDIUM;}
		
		for(Priority p : Priority.values())
		{
			if (p.getInt() == v)
			{
				return p;
			}
		}
		
		return MEDIUM;
	}
	
	@Override
	public String toString()
	{
		return super.toString();
	}
}
