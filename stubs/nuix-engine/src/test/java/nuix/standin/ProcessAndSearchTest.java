// Test of the stand-in for the document engine API.
package nuix.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import nuix.Case;
import nuix.EvidenceContainer;
import nuix.Item;
import nuix.Processor;
import nuix.SimpleCase;
import nuix.engine.Engine;
import nuix.engine.GlobalContainerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessAndSearchTest {

    @Test
    void processesAFolderOfTwoFilesAndFindsThemBySearch(@TempDir Path temp) throws Exception {
        Path evidence = Files.createDirectories(temp.resolve("evidence"));
        Files.writeString(evidence.resolve("memo.txt"), "The quarterly budget is attached");
        Files.writeString(evidence.resolve("notes.csv"), "name,amount\nbudget,12");
        Engine engine = GlobalContainerFactory.newContainer().newEngine(new HashMap<>());
        File caseFolder = temp.resolve("case").toFile();
        engine.getUtilities().getCaseFactory().create(caseFolder, new HashMap<>()).close();

        Case nuixCase = engine.getUtilities().getCaseFactory().open(caseFolder);
        Processor processor = ((SimpleCase) nuixCase).createProcessor();
        EvidenceContainer container = processor.newEvidenceContainer("Evidence 1");
        container.addFile(evidence.toFile());
        container.save();
        processor.process();

        List<String> found = nuixCase.search("budget AND flag:physical_file").stream().map(Item::getName).collect(Collectors.toList());
        assertEquals(List.of("memo.txt", "notes.csv"), found);
        assertEquals("document", nuixCase.search("name:memo.txt").get(0).getKind().getName());
        assertEquals(1, nuixCase.count("kind:spreadsheet AND NOT quarterly"));
        assertFalse(engine.getLicensor().findAvailableLicences(new HashMap<>()).iterator().hasNext());
        engine.close();

        Case reopened = engine.getUtilities().getCaseFactory().open(caseFolder);
        assertEquals(found, reopened.search("budget").stream().filter(Item::isPhysicalFile).map(Item::getName).collect(Collectors.toList()));
    }
}
