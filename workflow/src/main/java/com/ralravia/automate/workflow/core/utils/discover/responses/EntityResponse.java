package com.ralravia.automate.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * Reads data.cases[].dataModels[].entities, the entities of a case's data models.
 */
public class EntityResponse {

	private Data data;

	public class Data {
		private List<CaseResult> cases;

		public List<CaseResult> getCases() {
			return cases;
		}
	}

	public class CaseResult {
		/**
		 * Entities sit two lists deep, so callers walk cases, then dataModels, then entities; each
		 * level may hold several entries.
		 */
		private List<DataModel> dataModels;

		public List<DataModel> getDataModels() {
			return dataModels;
		}
	}

	public class DataModel {
		private List<Entity> entities;

		public List<Entity> getEntities() {
			return entities;
		}
	}

	public class Entity {
		private int id;
		private String name;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	public Data getData() {
		return data;
	}
}
