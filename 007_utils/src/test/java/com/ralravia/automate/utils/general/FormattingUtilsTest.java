package com.ralravia.automate.utils.general;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FormattingUtilsTest {

    @Test
    void normalizesParameterNames() {
        assertEquals("{suppress_warnings_add_evidence}", FormattingUtils.normalizeParameterName("{suppress_warnings_Add Evidence}"));
        assertEquals("{my_file}", FormattingUtils.normalizeParameterName("My-File"));
    }

    @Test
    void incrementsNameToFirstFreeCopy() {
        assertEquals("New", FormattingUtils.incrementName("New", Arrays.asList("Old")));
        assertEquals("Flow (3)", FormattingUtils.incrementName("Flow", Arrays.asList("flow", "Flow (2)")));
    }

    @Test
    void buildsUrlsFromHostNames() throws Exception {
        assertEquals("https://host.example", FormattingUtils.getUrlFromHostname("host.example/"));
        assertEquals("bolt://graph:7687", FormattingUtils.getUrlFromHostname("graph", "bolt", 7687));
        assertEquals("host.example", FormattingUtils.getHostnameFromUrl("https://host.example:8443/path"));
    }

    @Test
    void splitsQuotedCommandLine() {
        assertArrayEquals(new String[]{"-Xmx2g", "-Dname=a b", "x"}, FormattingUtils.translateCommandline("-Xmx2g \"-Dname=a b\"  x"));
    }
}
