package com.ralravia.automate.utils.utilization;

/**
 * Data upload, collection or export type.
 */
public enum TransferType{

	/**
	 * Names are likely persisted or serialized; renaming or reordering changes stored values.
	 */
	DATA_UPLOAD, COLLECTION_ECC, COLLECTION_ACONEX, EXPORT_NATIVE, EXPORT_LOADFILE;

}
