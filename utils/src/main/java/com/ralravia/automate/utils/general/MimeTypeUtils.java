package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Collection of nuix-automate utils methods to handle mime types.
 */
public class MimeTypeUtils {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MimeTypeUtils.class);
	private static MimeTypeUtils instance;
	private Map<String, MimeTypeInfo> mimeTypeToInfo;
	private Map<String, MimeTypeInfo> extensionToInfo;

	
	/**
	 * Lazy singleton, synchronized so the dictionary is loaded only once.
	 */
	public static synchronized MimeTypeUtils getInstance() {
		if (instance == null) {
			instance = new MimeTypeUtils();
		}
		return instance;
	}
	
	private MimeTypeUtils() {
		try (InputStream stream = getClass().getResourceAsStream("/dictionary/mimeTypes.json")) {
			String mappingText = IOUtils.toString(stream, StandardCharsets.UTF_8);
	        MimeTypeInfos mimeTypeInfos = SerializationUtils.fromJson(mappingText, MimeTypeInfos.class);
	        mimeTypeToInfo = new HashMap<>();
	        extensionToInfo = new HashMap<>();
	        // A later entry with the same mime type or the same preferred extension replaces an
	        // earlier one.
	        for (MimeTypeInfo mimeTypeInfo : mimeTypeInfos.getMimeTypeInfos()) {
	        	mimeTypeToInfo.put(mimeTypeInfo.getMimeType(), mimeTypeInfo);
	        	// This is for file extension -> mime type
	        	if (mimeTypeInfo.getPreferredExtension() != null) {
	        		extensionToInfo.put(mimeTypeInfo.getPreferredExtension(), mimeTypeInfo);
	        	}
	        }
	        // Map the remaining known extensions without overriding preferred ones
	        for (MimeTypeInfo mimeTypeInfo : mimeTypeInfos.getMimeTypeInfos()) {
	        	for (String extension : mimeTypeInfo.getKnownExtensions()) {
	        		extensionToInfo.putIfAbsent(extension, mimeTypeInfo);
	        	}
	        }
	        // Fixed file extension to mime type mappings
	        extensionToInfo.put("txt", mimeTypeToInfo.get("text/plain"));
	        extensionToInfo.put("doc", mimeTypeToInfo.get("application/vnd.ms-word"));
	        extensionToInfo.put("pdf", mimeTypeToInfo.get("application/pdf"));
	        extensionToInfo.put("jpg", mimeTypeToInfo.get("image/jpeg"));
	        extensionToInfo.put("jpeg", mimeTypeToInfo.get("image/jpeg"));
	        extensionToInfo.put("xml", mimeTypeToInfo.get("application/xml"));
	        extensionToInfo.put("bin", mimeTypeToInfo.get("application/octet-stream"));
	        // The empty key lets a null or blank extension resolve to the octet-stream entry.
	        extensionToInfo.put("", mimeTypeToInfo.get("application/octet-stream"));
	        extensionToInfo.put("msg", mimeTypeToInfo.get("application/vnd.ms-outlook-item"));
	        extensionToInfo.put("html", mimeTypeToInfo.get("text/html"));
	        extensionToInfo.put("htm", mimeTypeToInfo.get("text/html"));
	        extensionToInfo.put("csv", mimeTypeToInfo.get("text/csv"));
	        extensionToInfo.put("zip", mimeTypeToInfo.get("application/x-zip-compressed"));
		} catch (IOException e) {
			LOGGER.error("Cannot load mime types dictionary", e);
		}
	}
	
	/**
	 * Gets default (preferred) file extension for mime type specified.<br/>
	 * Returns null if file extension not found.<br/>
	 * Uses {@link MimeTypeInfo#getPreferredExtension()}
	 * 
	 * @param mimeType
	 * 			Mime type
	 * @return
	 * 			File extension
	 * 			
	 */
	public String getDefaultExtension(String mimeType) {
		MimeTypeInfo mimeTypeInfo = mimeTypeToInfo.get(mimeType);
		if (mimeTypeInfo == null) {
			return null;
		}
		return mimeTypeInfo.getPreferredExtension();
	}
	
	/**
	 * Gets mime type for extension specified.<br/>
	 * Returns "application/octet-stream" if extension is not found.<br/>
	 * Remember extension passed should not have dot at the beginning.<br/>
	 * Uses {@link MimeTypeInfo#getKnownExtensions()}
	 * 
	 * @param extension
	 * 			Extension
	 * @return
	 * 			Mime type
	 */
	public String getMimeType(String extension) {
		
		String effectiveExtension = extension;
		if (effectiveExtension == null) {
			effectiveExtension = "";
		}
		// The extension is only trimmed: "PDF" or ".pdf" will not match an entry stored as "pdf".
		effectiveExtension = effectiveExtension.trim();
		MimeTypeInfo mimeTypeInfo = extensionToInfo.get(effectiveExtension);
		if (mimeTypeInfo == null) {
			return "application/octet-stream";
		}
		return mimeTypeInfo.getMimeType();
	}
	
	/**
	 * Returns file type for mime type specified.<br/>
	 * If file type is not found returns mime type.<br/>
	 * For example file type for the mime type application/pdf is "PDF".
	 * @param mimeType
	 * 			Mime type
	 * @return
	 * 			File type, or the mime type if not found
	 */
	public String getFileType(String mimeType) {
		MimeTypeInfo mimeTypeInfo = mimeTypeToInfo.get(mimeType);
		if (mimeTypeInfo == null) {
			return mimeType;
		}
		return mimeTypeInfo.getFileType();
	}
	
	/**
	 * Gets all mime types defined in mime types dictionary
	 * @return mime types
	 */
	public Collection<MimeTypeInfo> getAllMimeTypes() {
		// Returns a live view of the map values, not a copy.
		return mimeTypeToInfo.values();
	}
}
