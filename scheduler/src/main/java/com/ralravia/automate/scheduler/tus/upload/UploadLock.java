/*
 * Lock handle for one upload URI, released through release or close.
 */
package com.ralravia.automate.scheduler.tus.upload;

import java.io.IOException;

public interface UploadLock extends AutoCloseable {

    String getUploadUri();

    void release();

    @Override
    void close() throws IOException;
}
