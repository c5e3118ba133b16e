/*
 * Reads facts about a Nuix case from the case.fbi2 XML file in its directory: creation time, case
 * type, GUID, subcase paths and a short product version. Each reader parses with DOCTYPE
 * declarations rejected and secure processing on. Failures inside the parsing try blocks are
 * logged and turned into null. The single-value readers share getNuixCaseMetadata, which reads the
 * text of a named child of the first metadata element.
 */
package com.ralravia.automate.workflow.core.utils.nuix;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Version;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NuixCaseUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixCaseUtils.class);

    /**
     * Returns null without logging when case.fbi2 is absent; a missing metadata element or child
     * raises inside the try and is logged before null is returned. Only the first match is read.
     */
    private static String getNuixCaseMetadata(String location, String name){
        try {
            Path fbiFile = Paths.get(location).resolve("case.fbi2");
            if(!Files.exists(fbiFile))
                return null;

            // Parse FBI file
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(fbiFile.toFile());
            doc.getDocumentElement().normalize();

            Node metadataNode = doc.getElementsByTagName("metadata").item(0);

            Element metadataElement = (Element) metadataNode;

            return metadataElement.getElementsByTagName(name).item(0).getTextContent();
        } catch (Exception e) {
            LOGGER.error("Cannot get case metadata "+name, e);
            return null;
        }
    }
    /**
     * Epoch milliseconds of the creation-date text, or 0 when it cannot be read; text that
     * DateTime.parse rejects is not caught here and reaches the caller.
     */
    public static long getNuixCaseCreationTime(String location){
        String creationDateString = getNuixCaseMetadata(location,"creation-date");
        if(creationDateString!=null)
            return DateTime.parse(creationDateString).getMillis();
        else
            return 0;
    }
    /**
     * The text must match a CaseType constant name exactly, case included; an unknown value logs a
     * warning and, like a missing one, yields null.
     */
    public static CaseType getNuixCaseType(String location){
        String caseTypeString = getNuixCaseMetadata(location, "caseType");
        if(caseTypeString!=null) {
            try {
                return CaseType.valueOf(caseTypeString);
            }catch(IllegalArgumentException e) {
                LOGGER.warn("Cannot parse caseType", e);
            }
        }
        return null;
    }

    public static String getNuixCaseGuid(String location){
        String caseGuid = getNuixCaseMetadata(location,"guid");
        return caseGuid;
    }

    /**
     * No existence check here, so a missing file, subcases element or location attribute is logged
     * and gives null, while a subcases element without subcase children gives an empty list.
     */
    public static List<Path> getNuixSubCasePaths(String location){
        try {
            List<Path> results = new ArrayList<>();

            Path fbiFile = Paths.get(location).resolve("case.fbi2");

            // Parse FBI file
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(fbiFile.toFile());
            doc.getDocumentElement().normalize();

            Node subcasesNode = doc.getElementsByTagName("subcases").item(0);

            Element subcasesElement = (Element) subcasesNode;

            NodeList subcasesNodeList = subcasesElement.getElementsByTagName("subcase");

            for(int i=0; i<subcasesNodeList.getLength(); i++) {
                String subcaseLocation = subcasesNodeList.item(i).getAttributes().getNamedItem("location").getTextContent();
                // Resolved against the case directory: a relative entry such as subs/a lands
                // inside it, while an absolute one is used as is.
                Path subCasePath = Paths.get(location).resolve(subcaseLocation);
                results.add(subCasePath);
            }

            return results;
        } catch (Exception e) {
            LOGGER.error("Cannot get subcases", e);
            return null;
        }
    }

    /**
     * Returns major.minor of the recorded saving product, with an odd minor rounded up to the next
     * even one; a product name other than exactly Nuix, or an unparsable version, raises an
     * IOException that is logged, and null is returned.
     */
    public static String getNuixCaseVersion(String location){
        try {
            Path fbiFile = Paths.get(location).resolve("case.fbi2");

            // Parse FBI file
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(fbiFile.toFile());
            doc.getDocumentElement().normalize();

            Node metadataNode = doc.getElementsByTagName("metadata").item(0);

            Element metadataElement = (Element) metadataNode;

            Element savedByProductElement = (Element) metadataElement.getElementsByTagName("saved-by-product").item(0);

            String savedByName = savedByProductElement.getAttribute("name");
            String savedByVersion = savedByProductElement.getAttribute("version");

            if (!savedByName.equals("Nuix")) {
                throw new IOException("Invalid product name " + savedByName);
            }

            Version version = new Version(savedByVersion);

            if (version.isNull())
                throw new IOException("Invalid version " + savedByVersion);

            int major = version.getMajor();
            int minor = version.getMinor();
            if (minor < 9 && minor == 9) {
                minor = 0;
                major++;
            } else if (minor % 2 == 1)
                minor++;

            // E.g. a saved version of 7.3 gives major 7 and minor 3, rounded to 4, so the result
            // is 7.4, while 8.2 stays 8.2.
            String shortVersion = major + "." + minor;

            return shortVersion;
        } catch (Exception e) {
            LOGGER.error("Cannot get case version", e);
            return null;
        }
    }
}
