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

class FileLibraryResourceTest {

    @Test
    void fileAddedToANewLibraryIsStoredWithItsDecodedSize() throws Exception {
        SchedulerApplication application = RunningScheduler.application();
        BearerUser admin = RunningScheduler.admin();
        FileLibraryResource libraries = application.getFileLibraryResource();
        FileLibrary library = new FileLibrary();
        library.setName("Processing profiles");
        String libraryId = libraries.addFileLibraryInternal(admin, library, "127.0.0.1").getId();

        // as the endpoint's body (FileLibraryFileSubmission) gives it: no library id of its own
        FileLibraryFile file = new FileLibraryFile();
        file.setName("notes.txt");
        file.setData(Base64.getEncoder().encodeToString("twelve bytes".getBytes(StandardCharsets.UTF_8)));
        libraries.addLibraryFileInternal(admin, libraryId, file, "127.0.0.1");

        List<FileLibraryFile> stored = application.getSchedulerConfigurationDao().getFilesForFileLibrary(libraryId);
        assertEquals(1, stored.size());
        assertEquals("notes.txt", stored.get(0).getName());
        assertEquals(12, stored.get(0).getSize());
        assertEquals(1, libraries.getFileLibrary(libraryId).getFiles().size());
    }

    @Test
    void playbookAddedToALibraryIsTypedAsAPlaybook() throws Exception {
        SchedulerApplication application = RunningScheduler.application();
        BearerUser admin = RunningScheduler.admin();
        FileLibraryResource libraries = application.getFileLibraryResource();
        FileLibrary library = new FileLibrary();
        library.setName("Playbooks");
        String libraryId = libraries.addFileLibraryInternal(admin, library, "127.0.0.1").getId();

        FileLibraryFile file = new FileLibraryFile();
        file.setName("graph.yml");
        file.setData(Base64.getEncoder().encodeToString("playbook:\n  engine:\n    rules: []\n".getBytes(StandardCharsets.UTF_8)));
        libraries.addLibraryFileInternal(admin, libraryId, file, "127.0.0.1");

        List<FileLibraryFile> stored = application.getSchedulerConfigurationDao().getFilesForFileLibrary(libraryId);
        assertEquals(LibraryNuixFileType.PLAYBOOK, stored.get(0).getNuixFileType());
    }
}
