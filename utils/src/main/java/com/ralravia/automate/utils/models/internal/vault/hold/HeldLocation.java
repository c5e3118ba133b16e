package com.ralravia.automate.utils.models.internal.vault.hold;

import com.ralravia.automate.utils.models.api.userservice.GoogleOrgUnit;
import com.ralravia.automate.utils.models.internal.vault.query.SearchMethod;

/**
 * A location a hold covers: an account (type ACCOUNT, id is the account id) or an organizational
 * unit (type ORG_UNIT, id is the unit id).
 */
public class HeldLocation {
	private final SearchMethod type;
	private final String id;
	private final String name;

	public HeldLocation(HeldAccount heldAccount) {
		this.type = SearchMethod.ACCOUNT;
		// The account is read once, when this location is built. Later changes to it do not reach
		// this location.
		this.id = heldAccount.getAccountId();
		this.name = heldAccount.getEmail();
	}

	public HeldLocation(HeldOrgUnit heldOrgUnit) {
		this.type = SearchMethod.ORG_UNIT;
		this.id = heldOrgUnit.getOrgUnitId();
		// The unit id also serves as the name here. getItem(GoogleOrgUnit) gives the listed name
		// instead.
		this.name = heldOrgUnit.getOrgUnitId();
	}

	public SearchMethod getType() { return type; }

	public String getId() { return id; }

	/**
	 * @return the location as listed: for an account its email, for a unit its id
	 */
	public Item getItem() {
		return new Item(type, id, name);
	}

	/**
	 * @return the location as listed, named by the known organizational unit (path and name)
	 */
	public Item getItem(GoogleOrgUnit orgUnit) {
		// The given unit is taken to be the one this location refers to, and its id is not
		// compared with this one. A null unit throws.
		return new Item(type, id, orgUnit.getText());
	}

	/**
	 * A held location as listed: its type, id and the name it is shown with.
	 */
	public static class Item {
		private final SearchMethod type;
		private final String id;
		private final String name;

		public Item(SearchMethod type, String id, String name) {
			this.type = type;
			this.id = id;
			this.name = name;
		}

		public SearchMethod getType() { return type; }

		public String getId() { return id; }

		public String getName() { return name; }
	}
}
