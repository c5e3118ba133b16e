/*
 * Response envelope whose data object holds an Rpf under the member rpf. Either level is null
 * until set.
 */
package com.ralravia.automate.workflow.core.utils.discover.responses;

public class RpfResponse {

	private Data data;
	
	public class Data {
		private Rpf rpf;

		public Rpf getRpf() {
			return rpf;
		}

		public void setRpf(Rpf rpf) {
			this.rpf = rpf;
		}
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

}
