/*
 * Collects top-level load file items, their folder tree and their container relationships, then
 * writes them into a zip stream as one NLI XML document plus companion metadata entries. Items
 * added through addTopLevelItem are indexed by doc id and filed under a PathItem tree built from
 * their location strings. writeNli builds the DOM in the order Fields, Documents, Relationships,
 * Folders. Items are written on a fixed thread pool, and all of them finish before the later
 * sections are appended. The finished DOM is then written into the zip as image_contents.xml,
 * followed by its SHA-1 hash and an image_metadata.xml entry.
 */
package com.ralravia.automate.workflow.core.utils.loadfile;

import com.google.common.hash.Hashing;
import com.google.common.hash.HashingOutputStream;
import com.ralravia.automate.utils.general.XmlTransformerFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.exceptions.DocIdErrorListener;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Loadfile {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Loadfile.class);
	/**
	 * Keyed by doc id in insertion order, so items are submitted for writing in the order they
	 * were added; a repeated doc id replaces the earlier item.
	 */
	private final Map<String,LoadfileItem> topLevelItems;
	private final ThreadPoolExecutor pool;
	/**
	 * Keyed by field name in list order, which sets the order of the Field elements in the NLI.
	 */
	private final Map<String,LoadFileField> loadFileFields = new LinkedHashMap<String,LoadFileField>();
	/**
	 * Unnamed root of the folder tree; its subfolders become the top-level entries under Folders.
	 */
	PathItem rootFolder;
	Set<Relationship> relationships;
	public PathItem getCreateFolderAtLocation(String path){ //Location format e.g.: "Source Id://Mailbox/Inbox/Attachments"
		// Swaps the scheme separator for a placeholder so its slashes are not split on; the first
		// folder name keeps the placeholder.
		path = path.replace("://", ":\u2588\u2588"); //Protect ://
		String[] pathSplits = path.split("/");
		PathItem currentFolder = rootFolder;
		for(int i = 0; i < (pathSplits.length - 1); i++){
			PathItem existingSubFolder = currentFolder.getSubFolders().get(pathSplits[i]);
			if(existingSubFolder == null){
				existingSubFolder = new PathItem(pathSplits[i]);
				currentFolder.getSubFolders().put(existingSubFolder.getFolderName(), existingSubFolder);
			}
			currentFolder = existingSubFolder;
		}
		return currentFolder;
	}
	private void trackItemPath(LoadfileItem item){
		String path = item.getLocation();
		PathItem folder = getCreateFolderAtLocation(path);
		folder.getLoadfileItems().add(item);
	}
	
	/**
	 * Fields are keyed by name; a repeated name keeps its first position but takes the later field
	 * as its value.
	 */
	public Loadfile(List<LoadFileField> loadFileFields){
		for (LoadFileField field : loadFileFields){
			this.loadFileFields.put(field.getName(), field);
		}
		this.topLevelItems = new LinkedHashMap<String,LoadfileItem>();
		relationships = new HashSet<Relationship>();
		rootFolder = new PathItem("");
		// One worker per available processor, used for writing items in writeNli.
		pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	}
	/**
	 * Registers the item for output and files it under the folder for its location, so the
	 * location must not be null.
	 */
	public void addTopLevelItem(LoadfileItem loadfileItem){
		this.topLevelItems.put(loadfileItem.getDocId(), loadfileItem);
		trackItemPath(loadfileItem);
	}
	/**
	 * Goes into a set, so relationships that are equal under Relationship's equals are written
	 * once.
	 */
	public void addRelationships(Set<Relationship> relationships) {
		this.relationships.addAll(relationships);
	}
	/**
	 * Same as the full overload with no error listener, so failures are only logged and counted.
	 */
	public void writeNli(ZipOutputStream zipOutputStream, AtomicLong itemsProcessedCount, AtomicLong itemsWithErrorsCount) throws IOException, ParserConfigurationException, TransformerException {
		writeNli(zipOutputStream, itemsProcessedCount, itemsWithErrorsCount, null);
	}
	/**
	 * The counters are shared with the caller and updated from pool threads; errorListener may be
	 * null.
	 */
	public void writeNli(ZipOutputStream zipOutputStream, AtomicLong itemsProcessedCount, AtomicLong itemsWithErrorsCount, DocIdErrorListener errorListener) throws IOException, ParserConfigurationException, TransformerException {
		// Assemble XML document that will contain NLI
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document xmlDocument = docBuilder.newDocument();
		Element xmlRootElement = xmlDocument.createElement("Root");
		xmlDocument.appendChild(xmlRootElement);
		xmlRootElement.setAttribute("MajorVersion", "1");
		xmlRootElement.setAttribute("MinorVersion", "2");
		xmlRootElement.setAttribute("Description", "Exported with Automate");
		
		// Write out the Nuix "Fields" (these are reference to EDRM fields and custom fields)
		Element fieldsXmlElement = xmlDocument.createElement("Fields");
		xmlRootElement.appendChild(fieldsXmlElement);
		for(LoadFileField field : loadFileFields.values()){
			Element fieldXmlElement = xmlDocument.createElement("Field");
			if(field.isEdrmField()){
				fieldXmlElement.setAttribute("EDRMFieldMap", field.getType());
			} else {
				fieldXmlElement.setAttribute("DataType", field.getType());
			}
			fieldXmlElement.setAttribute("Key", field.getNormalizedFieldName());
			// Fields that come from the load file get a "Loadfile " prefix on their display name,
			// while Key stays the normalized name.
			if (field.isLoadFileField()){
				fieldXmlElement.setAttribute("Name", "Loadfile " + field.getName());
			}else{
				fieldXmlElement.setAttribute("Name", field.getName());
			}
			fieldsXmlElement.appendChild(fieldXmlElement);
		}
		
		// Write out NLI item information
		Element batchXmlElement = xmlDocument.createElement("Batch");
		xmlRootElement.appendChild(batchXmlElement);
		
		Element documentsXmlElement = xmlDocument.createElement("Documents");
		batchXmlElement.appendChild(documentsXmlElement);
		for(LoadfileItem loadfileItem : topLevelItems.values()){
			// Each item writes itself into the shared documents element and zip stream from a pool
			// thread. A false result or an exception both count as an error; only the normal path
			// also counts the item as processed.
			pool.execute(()->{
				try {
					boolean resultOk = loadfileItem.write(this, xmlDocument, documentsXmlElement, zipOutputStream, errorListener);
					itemsProcessedCount.incrementAndGet();
					if(!resultOk) {
						itemsWithErrorsCount.incrementAndGet();
					}
				} catch (Exception e) {
					if (errorListener != null) {
						errorListener.onError(loadfileItem.getDocId(), "Unable to write item " + loadfileItem.getDocId(), e, false);;
					}
					LOGGER.warn("Unable to write item " + loadfileItem.getDocId(), e);
					itemsWithErrorsCount.incrementAndGet();
				}
			});
		}
		// shutdown lets queued items finish but accepts no new tasks; polling every 100 ms until
		// termination ensures the later sections come after every document.
		pool.shutdown();
		while(!pool.isTerminated()) {
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		// The Relationships element is left out entirely when there are none.
		if (relationships.size() > 0){
			Element relationshipsXmlElement = xmlDocument.createElement("Relationships");
			batchXmlElement.appendChild(relationshipsXmlElement);
			for (Relationship relationship : relationships){
				relationship.writeRelationshipXml(xmlDocument, relationshipsXmlElement);
			}
		}

		// Write out the folder structure, then the hidden Nuix metadata information (in ZIP file metadata)
		// Note these write XML files directly to the zip file
		Element foldersXmlElement = xmlDocument.createElement("Folders");
		batchXmlElement.appendChild(foldersXmlElement);
		for (PathItem subFolder : rootFolder.getSubFolders().values()){
			subFolder.writePathXml(xmlDocument, foldersXmlElement, "");
		}
		
		// Write "image_contents.xml"
		ZipEntry imageContents = new ZipEntry("._metadata/image_contents.xml");
		// First pass: serialize the DOM through the SHA-1 hasher into a counting stream to learn
		// the CRC, size and digest before the entry is opened. ZipOutputStream needs CRC and sizes
		// set up front for stored entries, and setting the compressed size equal to the size
		// matches storing without compression.
		CountingCrcOutputStream countingCrcOutputStream = new CountingCrcOutputStream();
		HashingOutputStream hashingOutputStream = new HashingOutputStream(Hashing.sha1(), countingCrcOutputStream);
		writeXml(xmlDocument, hashingOutputStream);
		imageContents.setCrc(countingCrcOutputStream.getCrc());
		imageContents.setSize(countingCrcOutputStream.getSize());
		imageContents.setCompressedSize(countingCrcOutputStream.getSize());
		zipOutputStream.putNextEntry(imageContents);
		// Second pass writes the real bytes; it depends on the same DOM serializing to the same
		// bytes as in the first pass, so that the recorded CRC and size match.
		writeXml(xmlDocument, zipOutputStream);
		zipOutputStream.closeEntry();
		
		// Write "image_contents.sha1_hash"
		ZipEntry imageContentsHash = new ZipEntry("._metadata/image_contents.sha1_hash");
		// The 20-byte SHA-1 digest of the serialized XML is stored raw as the entry content.
		byte[] hashContents = hashingOutputStream.hash().asBytes();
		long imageContentHashCrc = calculateCrcFromBytes(hashContents);
		long imageContentHashSize = hashContents.length;
		imageContentsHash.setCrc(imageContentHashCrc);
		imageContentsHash.setSize(imageContentHashSize);
		imageContentsHash.setCompressedSize(imageContentHashSize);
		zipOutputStream.putNextEntry(imageContentsHash);
		zipOutputStream.write(hashContents);
		zipOutputStream.closeEntry();
		
		// Write "image_metadata.xml"
		ZipEntry imageMetadata = new ZipEntry("._metadata/image_metadata.xml");
		// Built in memory first so that its CRC and length are known before the entry is opened.
		ByteArrayOutputStream imageMetadataBaos = new ByteArrayOutputStream();
		writeImageMetadata(imageMetadataBaos);
		long imageMetadataCrc = calculateCrcFromBytes(imageMetadataBaos.toByteArray());
		long imageMetadataSize = imageMetadataBaos.size();
		imageMetadata.setCrc(imageMetadataCrc);
		imageMetadata.setSize(imageMetadataSize);
		imageMetadata.setCompressedSize(imageMetadataSize);
		zipOutputStream.putNextEntry(imageMetadata);
		zipOutputStream.write(imageMetadataBaos.toByteArray());
		zipOutputStream.closeEntry();
	}
	
	/**
	 * <p>Calculates the CRC value of the given byte array.</p>
	 * @param bytes The data CRC is calculate from.
	 * @return A long value representing the CRC value calculated.
	 */
	private long calculateCrcFromBytes(byte[] bytes){
		CRC32 crc32 = new CRC32();
		crc32.update(bytes,0,bytes.length);
		return crc32.getValue();
	}
	
	/**
	 * <p>Writes the image_metadata file for NUIX nli metadata zip.</p>
	 * @param outputStream A stream the writes will be send to.
	 * @throws IOException
	 */
	private void writeImageMetadata(OutputStream outputStream) throws IOException{
		// Encodes with the platform default charset. The version is null when the package manifest
		// gives none, and concatenation then writes the text null.
		BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
		bufferedWriter.append("<?xml version=\"1.0\"?>\n"
				+ "<image-metadata xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "  <properties>\n"
				+ "    <property key=\"creation-software-name\" value=\"Automate\" />\n"
				+ "    <property key=\"creation-software-version\" value=\"" + this.getClass().getPackage().getImplementationVersion() + "\" />\n"
				+ "    <property key=\"creation-datetime\" value=\"" + DateTime.now().toString() + "\" />\n"
				+ "  </properties>\n"
				+ "</image-metadata>");
		// Flushes without closing, so the bytes reach the underlying stream and the stream stays
		// open for the caller.
		bufferedWriter.flush();
	}
	
	/**
	 * Serializes with indentation using a transformer from XmlTransformerFactory; writeNli calls
	 * it twice on the same document.
	 */
	private static void writeXml(Document doc, OutputStream output) throws TransformerException {
		TransformerFactory transformerFactory = XmlTransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(output);
		transformer.transform(source, result);
	}
	
	/**
	 * Finds top-level items only; returns null for an unknown doc id.
	 */
	public LoadfileItem getItem(String docId){
		return topLevelItems.get(docId);
	}
	
	/**
	 * Returns the live map, so changes made by callers affect what writeNli writes.
	 */
	public Map<String,LoadfileItem> getTopLevelItems(){
		return topLevelItems;
	}
	
	/**
	 * Returns the field's own index, or -1 when no field has that name.
	 */
	public int getLoadFileFieldIndex(String fieldName){
		LoadFileField field = loadFileFields.get(fieldName);
		if (field != null){
			return field.getIndex();
		}else{ 
			return -1;
		}
	}
	
	public Map<String,LoadFileField> getLoadFileFields(){
		return loadFileFields;
	}
	public LoadFileField getLoadFileField(String fieldName){
		return loadFileFields.get(fieldName);
	}
}
