// Stand-in for the document engine API (a host program not available here).
package nuix;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import nuix.locations.LocationFactory;
import nuix.profile.ImagingProfileStore;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.OcrProfileStore;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;

public interface Utilities extends UserDataStore {
    BatchExporter createBatchExporter(String exportFolder);
    LogicalImageExporter createLogicalImageExporter(String exportFolder, String name, Map<String, Object> options) throws IOException;
    OcrProcessor createOcrProcessor();
    BulkAnnotater getBulkAnnotater();
    CaseFactory getCaseFactory();
    MultipleItemExporter getCaseSubsetExporter();
    ImagingProfileStore getImagingProfileStore();
    ItemSorter getItemSorter();
    ItemTypeUtility getItemTypeUtility();
    ItemUtility getItemUtility();
    Licence getLicence();
    LocationFactory getLocationFactory();
    NlpAnalyser getNlpAnalyser();
    OcrProfileBuilder getOcrProfileBuilder();
    OcrProfileStore getOcrProfileStore();
    SingleItemImporter getPdfPrintImporter();
    ProcessingProfileBuilder getProcessingProfileBuilder();
    ProcessingProfileStore getProcessingProfileStore();
    List<ThirdPartyDependency> getThirdPartyDependencies();
    WorkerAgent getWorkerAgent();
}
