/*
 * A folder node in the path tree that holds named subfolders and the items directly inside it.
 * writePathXml emits a Folder element for the node itself, recurses into the subfolders, and then
 * hands off to each item's own writePathXml.
 */
package com.ralravia.automate.workflow.core.utils.loadfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PathItem {

    private String folderName;
    /**
     * Keyed by folder name. HashMap iteration leaves the order of sibling Folder elements
     * unspecified.
     */
    private Map<String, PathItem> subFolders;
    private List<LoadfileItem> loadfileItems;

    public PathItem(String folderName) {
        this.folderName = folderName;
        this.subFolders = new HashMap<>();
        this.loadfileItems = new ArrayList<>();
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public Map<String, PathItem> getSubFolders() {
        return subFolders;
    }

    public void setSubFolders(Map<String, PathItem> subFolders) {
        this.subFolders = subFolders;
    }

    public List<LoadfileItem> getLoadfileItems() {
        return loadfileItems;
    }

    public void setLoadfileItems(List<LoadfileItem> loadfileItems) {
        this.loadfileItems = loadfileItems;
    }

    public void writePathXml(Document xmlDocument, Element parentFolderXmlElement, String parentFolderName) {
        Element folderXmlElement = xmlDocument.createElement("Folder");
        folderXmlElement.setAttribute("FolderName", folderName);
        // Each child receives this folder's name as FolderParentName, so the XML nests the same
        // way the tree does.
        folderXmlElement.setAttribute("FolderParentName", parentFolderName);
        parentFolderXmlElement.appendChild(folderXmlElement);

        for(PathItem subFolder : subFolders.values()) {
            subFolder.writePathXml(xmlDocument, folderXmlElement, folderName);
        }

        for(LoadfileItem loadfileItem : loadfileItems) {
            loadfileItem.writePathXml(xmlDocument, folderXmlElement, folderName);
        }
    }
}
