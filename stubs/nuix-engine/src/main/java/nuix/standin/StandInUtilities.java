// Stand-in for the document engine API (a host program not available here): the utilities an engine hands out.
package nuix.standin;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.BatchExporter;
import nuix.BulkAnnotater;
import nuix.CaseFactory;
import nuix.ItemKind;
import nuix.ItemSorter;
import nuix.ItemType;
import nuix.ItemTypeUtility;
import nuix.ItemUtility;
import nuix.Licence;
import nuix.LogicalImageExporter;
import nuix.MultipleItemExporter;
import nuix.NlpAnalyser;
import nuix.OcrProcessor;
import nuix.SingleItemImporter;
import nuix.ThirdPartyDependency;
import nuix.Utilities;
import nuix.WorkerAgent;
import nuix.locations.LocationFactory;
import nuix.profile.ImagingProfileStore;
import nuix.profile.MetadataProfileStore;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.OcrProfileStore;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.ProductionProfileStore;

public class StandInUtilities implements Utilities {
    private final StandInEngine engine;
    private final StandInCaseFactory caseFactory;
    private final StandInItemUtility itemUtility = new StandInItemUtility();

    StandInUtilities(StandInEngine engine) {
        this.engine = engine;
        this.caseFactory = new StandInCaseFactory(engine.user());
    }

    StandInCaseFactory caseFactory() {
        return caseFactory;
    }

    @Override
    public CaseFactory getCaseFactory() {
        return caseFactory;
    }

    @Override
    public BulkAnnotater getBulkAnnotater() {
        return new StandInBulkAnnotater();
    }

    @Override
    public ItemUtility getItemUtility() {
        return itemUtility;
    }

    @Override
    public ItemSorter getItemSorter() {
        return itemUtility;
    }

    @Override
    public ItemTypeUtility getItemTypeUtility() {
        return new ItemTypeUtility() {
            @Override
            public Set<ItemKind> getAllKinds() {
                return FileTypes.allKinds();
            }

            @Override
            public Set<ItemType> getAllTypes() {
                return FileTypes.allTypes();
            }
        };
    }

    @Override
    public BatchExporter createBatchExporter(String exportFolder) {
        return new StandInBatchExporter(exportFolder);
    }

    @Override
    public MultipleItemExporter getCaseSubsetExporter() {
        return new StandInCaseSubsetExporter(engine.user());
    }

    @Override
    public Licence getLicence() {
        return engine.getLicence();
    }

    @Override
    public List<ThirdPartyDependency> getThirdPartyDependencies() {
        return Collections.emptyList();
    }

    @Override
    public LogicalImageExporter createLogicalImageExporter(String exportFolder, String name, Map<String, Object> options) {
        return new StandInLogicalImageExporter(exportFolder, name);
    }

    @Override
    public OcrProcessor createOcrProcessor() {
        return new StandInOcrProcessor();
    }

    @Override
    public ImagingProfileStore getImagingProfileStore() {
        return StandInProfiles.imagingStore();
    }

    @Override
    public LocationFactory getLocationFactory() {
        throw StandInItem.notStoodIn("Network evidence locations");
    }

    @Override
    public NlpAnalyser getNlpAnalyser() {
        return new StandInNlpAnalyser();
    }

    @Override
    public OcrProfileBuilder getOcrProfileBuilder() {
        return StandInProfiles.ocrBuilder();
    }

    @Override
    public OcrProfileStore getOcrProfileStore() {
        return StandInProfiles.ocrStore();
    }

    @Override
    public SingleItemImporter getPdfPrintImporter() {
        return StandInPrintedImage::importPdf;
    }

    @Override
    public ProcessingProfileBuilder getProcessingProfileBuilder() {
        return new StandInProcessingProfileBuilder();
    }

    @Override
    public ProcessingProfileStore getProcessingProfileStore() {
        return new StandInProcessingProfileStore();
    }

    @Override
    public MetadataProfileStore getMetadataProfileStore() {
        return new StandInMetadataProfileStore(List.of(StandInMetadataProfileStore.DEFAULT));
    }

    @Override
    public ProductionProfileStore getProductionProfileStore() {
        return StandInProfiles.productionStore();
    }

    @Override
    public WorkerAgent getWorkerAgent() {
        throw StandInItem.notStoodIn("Worker agents");
    }
}
