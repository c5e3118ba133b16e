package com.ralravia.automate.utils.ecc.responses.collections;

/**
 * Response of the ECC API listing the collections of a case; no field of it is read.
 */
public class Collections {
}
