package com.ralravia.automate.scheduler.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrary;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Files added to libraries through FileLibraryResource's internal add methods, without the
 * endpoints' own checks.
 */
class FileLibraryResourceTest {

    @Test
    void fileAddedToANewLibraryIsStoredWithItsDecodedSize() throws Exception {
        String libraryId = libraryWithFile("Processing profiles", "notes.txt", "twelve bytes");

        List<FileLibraryFile> stored = RunningScheduler.application().getSchedulerConfigurationDao().getFilesForFileLibrary(libraryId);
        assertEquals(1, stored.size());
        assertEquals("notes.txt", stored.get(0).getName());
        // 12 is the decoded byte count of "twelve bytes", not the length of its Base64 form (16).
        assertEquals(12, stored.get(0).getSize());
        assertEquals(1, RunningScheduler.application().getFileLibraryResource().getFileLibrary(libraryId).getFiles().size());
    }

    @Test
    void playbookAddedToALibraryIsTypedAsAPlaybook() throws Exception {
        // The content has a top-level playbook key and the name ends in .yml; the stored file must
        // be typed PLAYBOOK.
        String libraryId = libraryWithFile("Playbooks", "graph.yml", "playbook:\n  engine:\n    rules: []\n");

        List<FileLibraryFile> stored = RunningScheduler.application().getSchedulerConfigurationDao().getFilesForFileLibrary(libraryId);
        assertEquals(LibraryNuixFileType.PLAYBOOK, stored.get(0).getNuixFileType());
    }

    /** Adds a new library holding one file, as the endpoints add them, and answers its id. */
    private static String libraryWithFile(String libraryName, String fileName, String text) throws Exception {
        SchedulerApplication application = RunningScheduler.application();
        BearerUser admin = RunningScheduler.admin();
        FileLibraryResource libraries = application.getFileLibraryResource();
        FileLibrary library = new FileLibrary();
        library.setName(libraryName);
        // The id comes from the library that addFileLibraryInternal returns, not from the model
        // passed in.
        String libraryId = libraries.addFileLibraryInternal(admin, library, "127.0.0.1").getId();

        // as the endpoint's body (FileLibraryFileSubmission) gives it: no library id of its own
        FileLibraryFile file = new FileLibraryFile();
        file.setName(fileName);
        // The data travels Base64-encoded, as in the endpoint's body, while the stored size is
        // that of the decoded bytes.
        file.setData(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        libraries.addLibraryFileInternal(admin, libraryId, file, "127.0.0.1");
        return libraryId;
    }
}
