// Replacement for the e-mail library's enumerator type: a plain Java iterator.
package com.aspose.email.system.collections.generic;

import java.util.Iterator;

public interface IGenericEnumerator<T> extends Iterator<T> {
}
