/*
 * Packages one document and its descendants into a load file. write copies each item's native
 * bytes, taken from the stream a subclass supplies through getInputStream, into a zip entry named
 * Native/ plus the docId. It then adds a Document element with field values, location and a
 * native-file reference to a shared XML document, and recurses into the children. Email items can
 * first be converted from MAPI to EML, falling back to MSG output when EML cannot be saved. Every
 * zip write locks the ZipOutputStream, so items sharing it add whole entries one at a time, and
 * each save records the entry's CRC and size in the item's crc and size fields for copyStream to
 * reuse.
 */
package com.ralravia.automate.workflow.core.utils.loadfile;

import com.aspose.email.MailAddress;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;
import com.aspose.email.SaveOptions;
import com.google.common.hash.Hashing;
import com.google.common.hash.HashingOutputStream;
import com.google.common.io.ByteStreams;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.exceptions.DocIdErrorListener;
import com.ralravia.automate.workflow.core.utils.cds.CdsConversationMimeType;
import com.ralravia.automate.workflow.core.utils.cds.CdsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a record that could represent a loadfile
 * record or a top level loadfile as well
 */
public abstract class LoadfileItem {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LoadfileItem.class);

    /**
     * Placeholder that patchLocation puts in place of slashes decoded from inside one path
     * segment, so they survive the percent-escaping step and come back as %2F rather than %252F.
     */
    public static String INTERNALLY_ENCODED_FS = "__0x2F__";
    public static String FS = "/";
    public static String URI_ENCODED_FS = "%2F";
    public static String URI_ENCODED_PERCENTAGE = "%25";
    public static String PERCENTAGE = "%";
    public static String HTTPS_PREFIX = "https://";
    public static String URI_ENCODED_HTTPS_PREFIX = "https%3A%2F%2F";

    protected String docId;
    protected String familyId;
    /**
     * Slash-separated path. The constructor sets "/" when it is null, and addChild overwrites a
     * child's value with the parent's path plus the child's encoded name.
     */
    protected String location;
    /**
     * Values indexed by LoadFileField.getIndex(). When fieldValueMap is set it is looked up by
     * field name first, and this list only fills the gaps.
     */
    protected List<String> fieldValues;
    protected Map<String, String> fieldValueMap;
    protected List<LoadfileItem> children;
    protected String fileClass;
    /**
     * Last path segment of the location given to the constructor; it is not recomputed when
     * setLocation or addChild changes the location.
     */
    protected String name;
    /**
     * A non-empty value here becomes the XML hash and makes write copy the stream without hashing
     * it.
     */
    protected String md5;
    protected String custodian;
    protected String mimeType;
    /**
     * When true, write loads the stream as a MAPI message and stores it as EML (or MSG if EML
     * saving fails) instead of copying the raw bytes.
     */
    protected boolean convertToEml;
    /**
     * Byte count of the last stored entry. It is null until a save or copy runs, and copyStream
     * reuses it together with crc.
     */
    protected Long size;
    /**
     * CRC-32 of the last stored entry, kept with size so a later copyStream call can declare the
     * entry without buffering.
     */
    protected Long crc;

    /**
     * Keeps a name as one path segment, so "a/b" becomes "a%2Fb". Only slashes are escaped, and a
     * null name throws.
     */
    public static String encodeFs(final String pathComponent) {
        return pathComponent.replace(FS, URI_ENCODED_FS);
    }

    public LoadfileItem(String docId, String familyId, String location, String fileClass,
                        Map<String, String> fieldValueMap, boolean convertToEml) {
        // fieldValues is null here, so field lookups use only the map assigned on the next line.
        this(docId, familyId, location, fileClass, null, null, null,
                null, convertToEml);

        this.fieldValueMap = fieldValueMap;
    }

    public LoadfileItem(String docId, String familyId, String location, String fileClass, List<String> fieldValues) {
        this(docId, familyId, location, fileClass, fieldValues, false);
    }

    public LoadfileItem(String docId, String familyId, String location, String fileClass,
                        List<String> fieldValues, boolean convertToEml) {
        this(docId, familyId, location, fileClass, null, null, null, fieldValues, convertToEml);
    }

    public LoadfileItem(String docId, String familyId, String location, String fileClass, String md5, String custodian,
                        String mimeType, List<String> fieldValues, boolean convertToEml) {
        this.docId = docId;
        this.familyId = familyId;
        this.location = location;
        if(this.location == null) {
            this.location = "/";
        }
        this.fileClass = fileClass;
        this.fieldValues = fieldValues;
        this.md5 = md5;
        this.custodian = custodian;
        this.mimeType = mimeType;

        // Starts empty. addChild appends in call order, which is the order that write and
        // writePathXml visit children.
        children = new ArrayList<>();

        // The name is the text after the last slash: "/mail/inbox/a.msg" gives index 11 and name
        // "a.msg". The default "/" gives an empty name, and a location with no slash gives the
        // whole string.
        int pathLength = this.location.lastIndexOf('/');
        String name = this.location.substring(pathLength + 1);
        this.name = name;

        this.convertToEml = convertToEml;
    }

    @Override
    public String toString() {
        return "Loadfile Item (" + "DocId: " + docId + ", " + "Name: " + name + ")";
    }

    public void addChild(LoadfileItem child) {
        // The child's location is forced under this item's location: parent "/box" and a child
        // named "x/y" give "/box/x%2Fy". The child's name field is unchanged, and the same child
        // added twice is listed twice.
        String updatedLocation = location + "/" + encodeFs(child.getName());
        if (!child.getLocation().equals(updatedLocation)) {
            child.setLocation(updatedLocation);
        }
        children.add(child);
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) { this.location = location; }

    public List getFieldValues() {
        return fieldValues;
    }

    public List<LoadfileItem> getChildren() { return children; }

    public void setFieldValues(List fieldValues) {
        this.fieldValues = fieldValues;
    }

    public Map<String, String> getFieldValueMap() {
        return fieldValueMap;
    }

    public void setFieldValueMap(Map<String, String> fieldValueMap) {
        this.fieldValueMap = fieldValueMap;
    }

    protected void copyStreamAsEml(InputStream inputStream, ZipOutputStream outputStream,
                                   String sender) throws IOException {

        // When loading returns null the method only logs, so no zip entry is written, and write,
        // seeing no exception, still reports success for this item.
        MapiMessage mapiMessage = CdsUtils.loadEmail(inputStream);

        if (mapiMessage != null) {
            try {
                copyStreamAsEml(mapiMessage, outputStream, sender,false,null);
            } catch (IOException e) {
                throw e;
            }
        } else {
            LOGGER.error("Could not load mapi message");
        }
    }

    protected void copyStreamAsEml(MapiMessage mapiMessage, ZipOutputStream outputStream,
                                   String sender, boolean stripAttachments, List<String> stubAttachmentNames) throws IOException {

        // Attachments are cleared before the stubs are added, so the stubs survive stripping.
        if(stripAttachments)
        {
            mapiMessage.getAttachments().clear();
        }

        if(stubAttachmentNames != null)
        {
            for(String stubAttachment : stubAttachmentNames)
            {
                // Each stub is an attachment with the given name and a single '@' byte as its
                // content.
                mapiMessage.getAttachments().add(stubAttachment, new byte[] {'@'});
            }
        }

        // With a null sender the MAPI addresses stay as loaded.
        if (sender != null) {
            mapiMessage.setSenderEmailAddress(sender);
            mapiMessage.setSentRepresentingEmailAddress(sender);
        }

        MailMessage mailMessage = null;
        ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
        // The MAPI message is round-tripped through EML bytes in memory so From and Sender can be
        // set on a MailMessage. A failure here is only logged: mailMessage keeps whatever was
        // assigned before the failure, and if it stays null saveMailStream falls back to MSG
        // output.
        try {
            mapiMessage.save(bOutput, SaveOptions.getDefaultEml());
            ByteArrayInputStream bInput = new ByteArrayInputStream(bOutput.toByteArray());
            mailMessage = CdsUtils.loadMailMessage(bInput);
            mailMessage.setFrom(new MailAddress(sender));
            mailMessage.setSender(new MailAddress(sender));
        } catch (Throwable e) {
            LOGGER.error("Cannot reload email from EML", e);
        }

        saveMailStream(mapiMessage, mailMessage, outputStream);
    }

    protected void saveMailStream(MapiMessage originalMapiMessage,
                                  MailMessage convertedMailMessage,
                                  ZipOutputStream outputStream) throws IOException {
        // Holds the latest failure, which is thrown only after the lock is released and the entry
        // closed.
        Throwable ex = null;
        // Locking the shared zip stream keeps one item's entry header, data and close from
        // interleaving with another item's.
        synchronized (outputStream) {
            ZipEntry nativeFileContents = new ZipEntry("Native/" + docId);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                boolean emailSaved = false;
                if (convertedMailMessage != null) {
                    try {
                        convertedMailMessage.save(baos, SaveOptions.getDefaultEml());
                        emailSaved = true;
                    } catch (Exception e) {
                        ex = e;
                    }
                }
                // The reset drops any partial EML bytes left by a failed save before the MSG
                // attempt.
                if (!emailSaved) {
                    try {
                        baos.reset();
                        originalMapiMessage.save(baos, SaveOptions.getDefaultMsgUnicode());
                        // A successful MSG fallback clears the EML error, so the caller sees no
                        // failure.
                        ex = null;
                    } catch (Exception e) {
                        ex = e;
                    }
                }

                // Even when both saves fail, the entry is still written from whatever bytes are
                // buffered, and the error is thrown afterwards. CRC and size cover the whole
                // buffer, are stored in the item's fields, and the entry declares a compressed
                // size equal to the raw size.
                CRC32 crc32 = new CRC32();
                crc32.update(baos.toByteArray(), 0, baos.size());
                crc = crc32.getValue();
                size = (long) baos.size();

                nativeFileContents.setCrc(crc);
                nativeFileContents.setSize(size);
                nativeFileContents.setCompressedSize(size);

                outputStream.putNextEntry(nativeFileContents);
                outputStream.write(baos.toByteArray());
                outputStream.closeEntry();
            } catch (Throwable e) {
                ex = e;
            } finally {
                // closeEntry has no effect when no entry is open, so after a normal close this
                // call changes nothing; it does close the entry when writing stopped midway.
                outputStream.closeEntry();
            }
        }

        if (ex != null) {
            // Non-IO failures are wrapped so callers only handle IOException.
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            throw new IOException(ex);
        }
    }

    /**
     * Uses the same entry layout as saveMailStream but with one save format and no fallback.
     * Failures propagate directly, and if save throws, no entry is opened and crc and size keep
     * their old values.
     */
    protected void saveMapiStream(MapiMessage message, ZipOutputStream outputStream, SaveOptions option) throws IOException {
        synchronized (outputStream) {
            ZipEntry nativeFileContents = new ZipEntry("Native/" + docId);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            message.save(baos, option);

            CRC32 crc32 = new CRC32();
            crc32.update(baos.toByteArray(), 0, baos.size());
            crc = crc32.getValue();
            size =  (long) baos.size();
            nativeFileContents.setCrc(crc);
            nativeFileContents.setSize(size);
            nativeFileContents.setCompressedSize(size);

            outputStream.putNextEntry(nativeFileContents);
            outputStream.write(baos.toByteArray());
            outputStream.closeEntry();
        }
    }

    /**
     * Locks this item, not the shared XML document. It appends Document, then FieldValues, then
     * Locations/Location with an optional Custodian and a LocationURI, and, unless skipped,
     * Files/File/ExternalFile.
     */
    protected synchronized void writeXml(Loadfile loadfile, Document xmlDocument, Element documentsXmlElement, String md5Hash,String extension, boolean skipNativeFile,boolean isDuplicateItem) {

        Element documentXmlElement = xmlDocument.createElement("Document");
        documentsXmlElement.appendChild(documentXmlElement);

        // Attach DocID as node attribute
        documentXmlElement.setAttribute("DocID", docId);

        if (mimeType != null) {
            documentXmlElement.setAttribute("MimeType", mimeType);
        }
        // write passes a null extension, so this override applies only for callers that pass one;
        // it replaces any MimeType set just above.
        if (!convertToEml && extension != null) {
            if (extension.endsWith(".msg")) {
                documentXmlElement.setAttribute("MimeType", "application/vnd.ms-outlook-note");
            }
        }

        Element fieldValuesXmlDocument = createAndPopulateFieldValuesXmlElement(loadfile, xmlDocument,isDuplicateItem);
        documentXmlElement.appendChild(fieldValuesXmlDocument);

        Element locationsXmlDocument = xmlDocument.createElement("Locations");
        documentXmlElement.appendChild(locationsXmlDocument);

        Element locationXmlDocument = xmlDocument.createElement("Location");
        locationsXmlDocument.appendChild(locationXmlDocument);

        // A null or empty custodian adds no element.
        if (custodian != null && custodian.length() > 0) {
            Element custodianXmlDocument = xmlDocument.createElement("Custodian");
            custodianXmlDocument.setTextContent(custodian);
            locationXmlDocument.appendChild(custodianXmlDocument);
        }

        // Set location uri as location
        Element locationUriXmlDocument = xmlDocument.createElement("LocationURI");
        // The location is escaped only in the XML text; the location field itself is not modified.
        locationUriXmlDocument.setTextContent(patchLocation(location));
        locationXmlDocument.appendChild(locationUriXmlDocument);

        if(!skipNativeFile)
        {
            // Reference the native file stored in the zip
            Element filesXmlDocument = xmlDocument.createElement("Files");
            documentXmlElement.appendChild(filesXmlDocument);

            Element fileXmlDocument = xmlDocument.createElement("File");
            fileXmlDocument.setAttribute("FileType", "Native");
            filesXmlDocument.appendChild(fileXmlDocument);

            Element externalFileXmlDocument = xmlDocument.createElement("ExternalFile");
            // FileName and FilePath together point at the zip entry Native/<docId> written by the
            // copy methods.
            externalFileXmlDocument.setAttribute("FileName", docId);
            externalFileXmlDocument.setAttribute("FilePath", "Native");
            // EML conversion never produces a hash, so those items carry no hash attributes.
            if (md5Hash != null) {
                externalFileXmlDocument.setAttribute("HashType", "MD5");
                externalFileXmlDocument.setAttribute("Hash", md5Hash);
            }
            fileXmlDocument.appendChild(externalFileXmlDocument);
        }
    }

    /**
     * Write item to the XML document and zip output stream
     * @param loadfile LoadFile instance that contains metadata field information
     * @param xmlDocument XML document representing the Z_LOAD XML file
     * @param documentsXmlElement XML element in the document that contains the Document elements
     * @param zipOutputStream Zip output stream that will be written into
     * @param errorListener error listener that will be notified when errors occur
     * @return true if write is successful, false otherwise
     */
    public boolean write(Loadfile loadfile,
                         Document xmlDocument,
                         Element documentsXmlElement,
                         ZipOutputStream zipOutputStream,
                         DocIdErrorListener errorListener) throws IOException {

        boolean resultOk = true;
        Exception ex = null;
        String md5Hash = null;
        // Try-with-resources closes the stream after copying. Failures to open or close it land in
        // the outer catch.
        try(InputStream inputStream = getInputStream()) {
            // A null stream means no zip entry and no error, yet the XML still references
            // Native/<docId> unless the item is a channel.
            if(inputStream != null) {
                //copy stream to zip file
                try {
                    if (convertToEml) {
                        // A negative index means the load file has no such field, and the sender
                        // stays null.
                        int emailSenderFieldId = loadfile.getLoadFileFieldIndex("Email_sender");
                        String sender = null;
                        if (emailSenderFieldId >= 0) {
                            // The field value map is read first; otherwise fieldValues must hold
                            // an entry at the sender index, and an out-of-range list throws,
                            // which the catch below records as this item's failure.
                            if (fieldValueMap != null) {
                                sender = fieldValueMap.get("Email_sender");
                            }
                            if (sender == null && fieldValues != null) {
                                sender = fieldValues.get(emailSenderFieldId);
                            }
                        }
                        copyStreamAsEml(inputStream, zipOutputStream, sender);


                    } else {
                        // A known MD5 is reused and the bytes are copied without hashing;
                        // otherwise copyHashStream computes the MD5 while copying.
                        if (md5 != null && md5.length() > 0) {
                            md5Hash = md5;
                            if (inputStream != null) {
                                copyStream(inputStream, zipOutputStream);
                            }
                        } else {
                            if (inputStream != null) {
                                md5Hash = copyHashStream(inputStream, zipOutputStream);
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warn("Cannot copy email stream", e);
                    ex = e;
                }
            }
        } catch (Exception e) {
            ex = e;
        } finally {
            // The finally block writes the Document element even when copying failed. Items whose
            // fileClass equals the channel conversation MIME type get no Files element.
            boolean shouldIgnoreNative = CdsConversationMimeType.CHANNEL.getMimeType().equals(fileClass);
            writeXml(loadfile, xmlDocument, documentsXmlElement, md5Hash,null,shouldIgnoreNative,false);
        }

        // Each failure is reported once, to the listener when one is given and otherwise to the
        // log, and it marks the result false.
        if (ex != null) {
            resultOk = false;
            if (errorListener != null) {
                errorListener.onError(docId, "Cannot package native file", ex, false);
            } else {
                LOGGER.warn("Cannot package native file for DocID " + docId, ex);
            }
        }

        // Children are written after their parent, depth first, so Document elements appear in
        // pre-order. child.write runs before the &&, so a failed item does not stop later siblings
        // or descendants from being written.
        for (LoadfileItem child : children) {
            boolean childResultOk = child.write(loadfile, xmlDocument, documentsXmlElement, zipOutputStream, errorListener);
            resultOk = resultOk && childResultOk;
        }

        return resultOk;
    }

    protected Element createAndPopulateFieldValuesXmlElement(Loadfile loadfile, Document xmlDocument,boolean isDuplicateItem) {
        Element fieldValuesXmlDocument = xmlDocument.createElement("FieldValues");

        // Generate Field Values
         Collection<LoadFileField> loadFileFields = loadfile.getLoadFileFields().values();

        // Iteration follows the map returned by getLoadFileFields(), and that order fixes the
        // order of the field elements.
        for (LoadFileField loadFileField : loadFileFields) {
            String fieldValue = null;
            if (fieldValueMap != null) {
                fieldValue = fieldValueMap.get(loadFileField.getName());
            }

            // The list is read only when the map is absent or lacks the name. For example, index 5
            // with a three-value list is skipped.
            if (fieldValue == null && fieldValues != null) {
                int fieldIndex = loadFileField.getIndex();

                // Log if document does not have field (won't create empty XML element)
                if (fieldIndex >= fieldValues.size()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Item " + docId + " does not have field " + loadFileField.getName());
                    }
                    continue;
                }

                // Access field value from value array
                fieldValue = fieldValues.get(fieldIndex);
            }

            // A missing or empty value produces no element.
            if (fieldValue == null || fieldValue.isEmpty()) {
                continue;
            }

            // We will not add Load file field in duplicate items
            if (!isDuplicateItem || !loadFileField.isLoadFileField()) {
                // Add an element named after the normalized field name, holding the value
                Element fieldXmlDocument = xmlDocument.createElement(loadFileField.getNormalizedFieldName());
                fieldXmlDocument.setTextContent(fieldValue);
                fieldValuesXmlDocument.appendChild(fieldXmlDocument);
            }
        }

        return fieldValuesXmlDocument;
    }

    /**
     * Supplies the native bytes for write. A null return is accepted and means no zip entry is
     * written for this item.
     */
    public abstract InputStream getInputStream() throws IOException;

    protected String copyHashStream(InputStream inputStream, ZipOutputStream outputStream) throws IOException
    {
        HashingOutputStream hashingOutputStream = null;
        synchronized (outputStream)
        {
            try
            {
                ZipEntry nativeFileContents = new ZipEntry("Native/" + docId);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Bytes pass through the MD5 hashing stream into the buffer, so the MD5 and the
                // CRC come from the same bytes in one read.
                hashingOutputStream = new HashingOutputStream(Hashing.md5(), baos);

                crc = calculateCrcSize(hashingOutputStream, inputStream);
                // The whole input is held in memory before the entry is opened, because the entry
                // is declared with its size and CRC.
                size = (long) baos.size();

                nativeFileContents.setCrc(crc);
                nativeFileContents.setSize(size);
                nativeFileContents.setCompressedSize(size);

                outputStream.putNextEntry(nativeFileContents);
                outputStream.write(baos.toByteArray());
            } finally {
                // The entry is closed even when reading or writing throws. The exception then
                // propagates, and the return below is not reached.
                outputStream.closeEntry();
            }
        }

        // Guava renders the MD5 as lowercase hex.
        return hashingOutputStream.hash().toString();
    }

    protected void copyStream(InputStream inputStream, ZipOutputStream outputStream) throws IOException {
        synchronized (outputStream) {
            try {
                ZipEntry nativeFileContents = new ZipEntry("Native/" + docId);
                ByteArrayOutputStream baos = null;
                // Both cached values must describe exactly the bytes this stream delivers, because
                // the stream is then copied straight into the entry without buffering. Values left
                // by an earlier save send a second call on the same item down this path.
                if (getCrc() != null && getSize() != null) {
                    nativeFileContents.setCrc(getCrc());
                    nativeFileContents.setSize(getSize());
                    nativeFileContents.setCompressedSize(getSize());
                } else {
                    // Otherwise the stream is read fully into memory to get the CRC and size, and
                    // the cached fields are updated.
                    baos = new ByteArrayOutputStream();
                    crc= calculateCrcSize(baos, inputStream);
                    size = (long) baos.size();

                    nativeFileContents.setCrc(crc);
                    nativeFileContents.setSize(size);
                    nativeFileContents.setCompressedSize(size);
                }
                outputStream.putNextEntry(nativeFileContents);
                if (baos != null) {
                    outputStream.write(baos.toByteArray());
                } else {
                    ByteStreams.copy(inputStream, outputStream);
                }
            }
            finally
            {
                outputStream.closeEntry();
            }
        }
    }

    /**
     * Reads to end of stream in 8192-byte chunks, writing each chunk to the output and into the
     * CRC. Neither stream is closed, and empty input writes nothing and returns 0.
     */
    protected long calculateCrcSize(OutputStream baos, InputStream is) throws IOException {
        final CRC32 crc = new CRC32();
        int read = 0;
        byte[] buffer = new byte[8192];
        while((read = is.read(buffer)) != -1)
        {
            baos.write(buffer, 0, read);
            crc.update(buffer, 0, read);
        }
        return crc.getValue();
    }

    /**
     * Every item gets a Document element with a DocId attribute. Only items with children add a
     * sibling Folder named by docId, whose FolderParentName is the caller's folder name.
     */
    public void writePathXml(Document xmlDocument, Element parentFolderXmlElement, String parentFolderName) {
        Element documentXmlElement = xmlDocument.createElement("Document");
        documentXmlElement.setAttribute("DocId", docId);
        parentFolderXmlElement.appendChild(documentXmlElement);

        if(children.size() > 0) {
            Element folderXmlElement = xmlDocument.createElement("Folder");
            folderXmlElement.setAttribute("FolderParentName", parentFolderName);
            folderXmlElement.setAttribute("FolderName", docId);
            parentFolderXmlElement.appendChild(folderXmlElement);

            for (LoadfileItem childItem : children) {
                // Children get this item's name, not its docId, as their parent folder name.
                childItem.writePathXml(xmlDocument, folderXmlElement, name);
            }
        }
    }

    protected String patchLocation(String location)
    {
        // split drops trailing empty strings, so "/a/" comes back as "/a", while a leading "/"
        // survives as an empty first segment.
        String[] locationSplits = location.split("/");
        List<String> normalizedSplits = new ArrayList<>();
        for(String locationSplit : locationSplits)
        {
            try
            {
                // URLDecoder also turns '+' into a space. A slash decoded from %2F inside a
                // segment is swapped for the placeholder so it is not taken for a separator.
                normalizedSplits.add(URLDecoder.decode(locationSplit,"UTF-8").replace(FS, INTERNALLY_ENCODED_FS));
            }catch(Exception e)
            {
                // An undecodable segment such as "%zz" is kept raw, and its % is escaped below,
                // giving "%25zz".
                normalizedSplits.add(locationSplit);
                LOGGER.debug("Cannot decode URI "+locationSplit,e);
            }
        }

        location = String.join("/",normalizedSplits);

        // Escaping % before restoring the placeholder matters. "/a%2Fb/c%20d" decodes to
        // "/a__0x2F__b/c d" and ends as "/a%2Fb/c d", while reversing these two steps would give
        // "%252F".
        location = location.replace(PERCENTAGE,URI_ENCODED_PERCENTAGE);
        location = location.replace(INTERNALLY_ENCODED_FS, URI_ENCODED_FS);
        if(location.startsWith(HTTPS_PREFIX))
        {
            location = URI_ENCODED_HTTPS_PREFIX+location.substring(HTTPS_PREFIX.length());
        }
        return location;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the value cached by the last save or copy, or null before any; copyStream reads both
     * cached values through these getters.
     */
    public Long getSize() throws IOException {
        return size;
    }

    public Long getCrc() throws IOException {
        return crc;
    }
}
