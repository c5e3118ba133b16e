/*
 * Reads only the producer name and version from a workflow XML document that may arrive encrypted.
 * fromXml tries decryption with IdEncryptor, then with LegacyIdEncryptor, both built with the same
 * fixed key, and finally parses the input as plain XML. The first attempt that yields a stub wins.
 * parseXml does the DOM parsing with doctype declarations rejected and secure processing on.
 */
package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.security.Encryptor;
import com.ralravia.automate.utils.security.IdEncryptor;
import com.ralravia.automate.utils.security.LegacyIdEncryptor;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("serial")
public class WorkflowStub implements Serializable{
	private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowStub.class);
	private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	
	/**
	 * The one key used by both decryption attempts in fromXml.
	 */
	private static final transient String OPAQUE_KEY = "<OPAQUE_KEY>";
	private String producerName;
	private String producerVersion;

	
    public WorkflowStub(String producerName, String producerVersion)
    {
        this.producerName = producerName;
        this.producerVersion = producerVersion;
    }

    private static WorkflowStub parseXml(String xml) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Any input containing a DOCTYPE declaration fails to parse, which stops DTD and external
        // entity handling.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource inputSource = new InputSource( new StringReader( xml ) );
        Document doc = db.parse(inputSource);
        doc.getDocumentElement().normalize();
        // Only the first workflow element is used. If it or either child element is absent,
        // item(0) returns null and a NullPointerException follows.
        Node workflowNode = doc.getElementsByTagName("workflow").item(0);
        Element workflowElement = (Element) workflowNode;
        // getElementsByTagName searches all descendants, not only direct children, and the text is
        // returned untrimmed.
        String producerName = workflowElement.getElementsByTagName("producerName").item(0).getTextContent();
        String producerVersion = workflowElement.getElementsByTagName("producerVersion").item(0).getTextContent();
        return new WorkflowStub(producerName, producerVersion);
    }

    /**
     * Parses workflow XML, opaque, legacy opaque or plain, into a WorkflowStub
     * 
     * @param xml
     * @return the parsed stub
     * @throws IOException
     */
    public static WorkflowStub fromXml(String xml ) throws IOException{
    	
    	// Remains null until one of the three attempts parses successfully.
    	WorkflowStub workflow = null;
        // Deserialize the workflow.
        String encryptedWorkflow = xml;
        try {
            // Try as Opaque
            Encryptor encryptor = new IdEncryptor(OPAQUE_KEY);
            String decryptedWorkflow = encryptor.decrypt(encryptedWorkflow);
            workflow = parseXml(decryptedWorkflow);
            
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot deserialize workflow as Opaque");
            }
        }

        if (workflow == null) {
            try {
                // Tried only if the first format produced no stub, with the same key.
                Encryptor encryptor = new LegacyIdEncryptor(OPAQUE_KEY);
                String decryptedWorkflow = encryptor.decrypt(encryptedWorkflow);
                workflow = parseXml(decryptedWorkflow);
                
            } catch (Exception e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot deserialize workflow as Legacy Opaque");
                }
            }
        }
        if (workflow == null) {
        	try {
        		// Plain XML is the last resort. Parser errors are rethrown as IOException, read
        		// errors pass through as IOException, and a missing element escapes as an
        		// unchecked exception.
        		workflow = parseXml(encryptedWorkflow);
        	}
        	catch (ParserConfigurationException | SAXException e){
        		throw new IOException(e);
        	} 
        }
        // Never null on a normal return, because parseXml either constructs a stub or throws.
        return workflow;
    }

	public String getProducerName() {
		return producerName;
	}

	public void setProducerName(String producerName) {
		this.producerName = producerName;
	}

	public String getProducerVersion() {
		return producerVersion;
	}

	public void setProducerVersion(String producerVersion) {
		this.producerVersion = producerVersion;
	}
    
    

}
