package com.ralravia.automate.workflow.core.execution.options.associategooglevaultmetadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.workflow.core.execution.options.vault.LinkedFileStub;

import org.junit.jupiter.api.Test;

class SerializerTest {

    @Test
    void readsTheDocumentsOfAVaultMetadataExport() throws Exception {
        String xml = "<Root DataInterchangeType=\"Update\"><Batch name=\"export\"><Documents>"
                + "<Document DocID=\"d1\"><Tags>"
                + "<Tag TagName=\"#Title\" TagDataType=\"Text\" TagValue=\"Budget memo\"/>"
                + "<Tag TagName=\"DateCreated\" TagDataType=\"DateTime\" TagValue=\"2021-03-01T10:00:00Z\"/>"
                + "</Tags><Files><File FileType=\"Native\"><ExternalFile FilePath=\"\" FileName=\"memo.docx\" FileSize=\"12\"/></File></Files>"
                + "</Document></Documents></Batch></Root>";

        // The cast holds because Root is the top element of the export.
        Root root = (Root) Serializer.instance().deserialize(xml);

        Document document = root.getBatch().getDocuments().get(0);
        assertEquals("d1", document.getDocId());
        // Tags keep their document order, so index 1 is the DateCreated tag.
        assertEquals("DateTime", document.getTags().get(1).getTagDataType());
        LinkedFileStub stub = new LinkedFileStub(document);
        assertEquals("memo.docx", stub.getFileName());
        // The stub's name comes from the #Title tag, while its file name comes from the native
        // ExternalFile.
        assertEquals("Budget memo", stub.getName());
    }
}
