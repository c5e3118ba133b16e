package com.ralravia.automate.scheduler.tus.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class UploadIdFactoryTest {
    private static final String DATASET_ID_REGEX = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
    private static final String UPLOAD_URI = "/api/v1/scheduler/resources/dataset/" + DATASET_ID_REGEX + "/upload";
    private static final String DATASET_URI = "/api/v1/scheduler/resources/dataset/3f0c2b4e-1a2b-4c3d-8e9f-0a1b2c3d4e5f/upload";

    @Test
    void readsTheUploadIdAfterTheDatasetUploadUri() {
        UploadIdFactory factory = new UploadIdFactory();
        factory.setUploadURI(UPLOAD_URI);
        UploadId id = factory.createId();

        assertEquals(id, factory.readUploadId(DATASET_URI + "/" + id));
        assertNull(factory.readUploadId(DATASET_URI));
        assertNull(factory.readUploadId(DATASET_URI + "/not-an-id"));
        assertTrue(factory.isUploadURI(DATASET_URI));
        assertFalse(factory.isUploadURI(DATASET_URI + "/" + id));
    }

    @Test
    void relativePathFallsBackToTheFileName() {
        UploadInfo uploadInfo = new UploadInfo();
        uploadInfo.setEncodedMetadata("filename " + b64("a.txt") + ",overwrite " + b64("true"));
        assertEquals("a.txt", uploadInfo.getRelativePath());
        assertEquals("true", uploadInfo.getMetadata().get("Overwrite"));

        uploadInfo.setEncodedMetadata("filename " + b64("a.txt") + ",relativePath " + b64("dir/a.txt"));
        assertEquals("dir/a.txt", uploadInfo.getRelativePath());
    }

    private static String b64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
