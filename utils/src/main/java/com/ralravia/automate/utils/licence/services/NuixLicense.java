/*
 * Holds a licence record made of a system id, worker count, worker class and description that can
 * be cloned, serialized and sorted. Its ordering compares those four fields in that order and
 * stops at the first difference.
 */
package com.ralravia.automate.utils.licence.services;

import com.ralravia.automate.utils.licence.WorkerClass;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class NuixLicense implements Cloneable, Serializable, Comparable {
	private String sysId;
	private Integer workerCount;
	private WorkerClass workerClass;
	private String description;

	public String getSysId() {
		return sysId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public Integer getWorkerCount() {
		return workerCount;
	}

	public void setWorkerCount(Integer workerCount) {
		this.workerCount = workerCount;
	}

	public WorkerClass getWorkerClass() {
		return workerClass;
	}

	public void setWorkerClass(WorkerClass workerClass) {
		this.workerClass = workerClass;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Nulls sort after values in every field, and two nulls count as equal so the next field
	 * decides; for example a sysId "A" sorts before a null sysId, and two records with all fields
	 * null compare as 0.
	 */
	@Override
	public int compareTo(@NotNull Object o) {
		// Any argument that is not of this type compares as -1, so this record sorts first.
		if(!(o instanceof NuixLicense)) {
			return -1;
		}
		NuixLicense no = (NuixLicense) o;
		int result = 0;
		if(sysId!=null || no.sysId!=null) {
			if(sysId==null) {
				return 1;
			} else if(no.sysId==null) {
				return -1;
			} else {
				result=sysId.compareTo(no.sysId);
				if(result!=0) {
					return result;
				}
			}
		}
		if(workerCount!=null || no.workerCount!=null) {
			if(workerCount==null) {
				return 1;
			} else if(no.workerCount==null) {
				return -1;
			} else {
				result=workerCount.compareTo(no.workerCount);
				if(result!=0) {
					return result;
				}
			}
		}
		if(workerClass!=null || no.workerClass!=null) {
			if(workerClass==null) {
				return 1;
			} else if(no.workerClass==null) {
				return -1;
			} else {
				result=workerClass.compareTo(no.workerClass);
				if(result!=0) {
					return result;
				}
			}
		}
		if(description!=null || no.description!=null) {
			if(description==null) {
				return 1;
			} else if(no.description==null) {
				return -1;
			} else {
				result=description.compareTo(no.description);
				if(result!=0) {
					return result;
				}
			}
		}
		return result;
	}
}
