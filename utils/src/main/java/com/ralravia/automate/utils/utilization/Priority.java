/*
 * Orders five priority levels and maps each to a fixed integer from 0 for LOWEST to 4 for HIGHEST
 * through its own getInt override. fromInteger reverses that lookup by scanning values(), and
 * returns MEDIUM both for null and for any number outside 0 to 4, such as 7 or -1.
 */
package com.ralravia.automate.utils.utilization;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public enum Priority implements Serializable {
	@JsonProperty LOWEST {
		@Override
		public int getInt() {
			return 0;
		}
	},
	@JsonProperty LOW {
		@Override
		public int getInt() {
			return 1;
		}
	},
	@JsonProperty MEDIUM {
		@Override
		public int getInt() {
			return 2;
		}
	},
	@JsonProperty HIGH {
		@Override
		public int getInt() {
			return 3;
		}
	},
	@JsonProperty HIGHEST {
		@Override
		public int getInt() {
			return 4;
		}
	};
	
	public static Priority fromInteger(final Integer v) {
		if (v == null) {
			return MEDIUM;
		}
		
		for (final Priority candidate : Priority.values()) {
			if (candidate.getInt() == v) {
				return candidate;
			}
		}
		
		return MEDIUM;
	}
	
	public abstract int getInt();

	@Override
	public String toString() {
		return super.toString();
	}
}
