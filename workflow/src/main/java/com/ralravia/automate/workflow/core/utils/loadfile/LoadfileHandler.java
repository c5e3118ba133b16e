/*
 * Gathers top-level items by doc id and spreads them across one or more Loadfile instances, each
 * built from the same field list. splitLoadfiles is called after all items are added: it collects
 * each item's container relationships and opens a new Loadfile once the running relationship count
 * reaches the limit. getLoadFiles returns them in creation order.
 */
package com.ralravia.automate.workflow.core.utils.loadfile;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoadfileHandler {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LoadfileHandler.class);
	private Loadfile loadfile;
	/**
	 * A HashMap, so items are split in hash order, not insertion order.
	 */
	private Map<String,LoadfileItem> topLevelItems;
	private List<Loadfile> loadfiles = new ArrayList<>();
	private List<LoadFileField> loadFileFields;

	public LoadfileHandler(List<LoadFileField> loadFileFields){
		topLevelItems = new HashMap<String,LoadfileItem>();
		loadfile = new Loadfile(loadFileFields);
		this.loadFileFields = loadFileFields;
		loadfiles.add(loadfile);
	}
	public List<Loadfile> getLoadFiles(){
		return loadfiles;
	}
	
	public void addTopLevelItem(LoadfileItem loadfileItem){
		this.topLevelItems.put(loadfileItem.getDocId(), loadfileItem);
	}

	public Map<String,LoadfileItem> getTopLevelItem(){
		return topLevelItems;
	}

	public Map<String,LoadFileField> getLoadFileFields(){
		return loadfile.getLoadFileFields();
	}
	/**
	 * The limit is checked before an item is added, so a loadfile can exceed it. With max 3 and
	 * items of 2, 2 and 1 relationships, the first two share a loadfile at a count of 4 and the
	 * third starts a new one. Childless items add nothing to the count.
	 */
	public void splitLoadfiles(boolean splitExport, int maxLoadfileSize){
		int currentLoadfileSize = 0;
		for(LoadfileItem topLevelItem : topLevelItems.values()){
			if(splitExport && currentLoadfileSize >= maxLoadfileSize) {
				loadfile = new Loadfile(loadFileFields);
				loadfiles.add(loadfile);
				currentLoadfileSize = 0;
			}
			Set<Relationship> relationships = new HashSet<Relationship>();
			getRelationships(relationships, topLevelItem);
			LOGGER.debug("Size: " + relationships.size());
			currentLoadfileSize += relationships.size();
			loadfile.addTopLevelItem(topLevelItem);
			loadfile.addRelationships(relationships);
		}
		LOGGER.info("Loadfile count: " + loadfiles.size());
	}
	/**
	 * Adds one CONTAINER relationship from each item to each of its direct children, recursing so
	 * that every descendant is covered.
	 */
	public void getRelationships(Set<Relationship> relationships, LoadfileItem loadfileItem){
		LOGGER.debug(loadfileItem.location);
		for(LoadfileItem child : loadfileItem.children ){
			relationships.add(new Relationship(loadfileItem.getDocId(),child.getDocId(),RelationshipType.CONTAINER));
			if(!child.children.isEmpty()) {
				getRelationships(relationships, child);
			}
		}
	}

}
