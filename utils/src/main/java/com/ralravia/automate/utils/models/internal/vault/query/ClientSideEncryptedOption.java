package com.ralravia.automate.utils.models.internal.vault.query;

/**
 * <p>
 * All possible values for Client-side Encrypted options
 * </p>
 */
public enum ClientSideEncryptedOption {
	/** No client-side encrypted option is specified */
	CLIENT_SIDE_ENCRYPTED_OPTION_UNSPECIFIED,
	/**
	 * The remaining values have no Javadoc, and the code shown does not say what each one filters.
	 */
	CLIENT_SIDE_ENCRYPTED_OPTION_ANY,
	CLIENT_SIDE_ENCRYPTED_OPTION_ENCRYPTED,
	CLIENT_SIDE_ENCRYPTED_OPTION_UNENCRYPTED,
}
