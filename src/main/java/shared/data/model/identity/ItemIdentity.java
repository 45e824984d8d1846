/*
 * Holds the user id, device id and numeric id that together identify a row, set directly, copied
 * from another identity, or read from a StringKeyMap under key names the caller chooses. equals
 * and hashCode use all three values, and strCreateKey joins them into one text.
 */
package shared.data.model.identity;

import app.collection.StringKeyMap;

/**
 * Identifies a row (an item, a store...) by its user id, device id and numeric id together.
 */
public class ItemIdentity {
	private String strUserId;
	private String strDeviceId;
	private int intId;

	public ItemIdentity() {
	}

	public ItemIdentity(String strUserId, String strDeviceId, int intId) {
		this.strUserId = strUserId;
		this.strDeviceId = strDeviceId;
		this.intId = intId;
	}

	public ItemIdentity(StringKeyMap<?> cltValues, String strUserIdKey, String strDeviceIdKey, String strIdKey) {
		setFromCollection(cltValues, strUserIdKey, strDeviceIdKey, strIdKey);
	}

	public String getStrUserId() {
		return strUserId;
	}

	public void setStrUserId(String strUserId) {
		this.strUserId = strUserId;
	}

	public String getStrDeviceId() {
		return strDeviceId;
	}

	public void setStrDeviceId(String strDeviceId) {
		this.strDeviceId = strDeviceId;
	}

	public int getIntId() {
		return intId;
	}

	public void setIntId(int intId) {
		this.intId = intId;
	}

	/**
	 * The caller names the keys, so rows with differently named columns fill it the same way.
	 */
	public void setFromCollection(StringKeyMap<?> cltValues, String strUserIdKey, String strDeviceIdKey, String strIdKey) {
		strUserId = cltValues.strGet(strUserIdKey);
		strDeviceId = cltValues.strGet(strDeviceIdKey);
		intId = cltValues.intGet(strIdKey);
	}

	public void copyFrom(ItemIdentity other) {
		strUserId = other.strUserId;
		strDeviceId = other.strDeviceId;
		intId = other.intId;
	}

	/**
	 * Private rows are owned by "[PRIVATE]"; any other owner is public.
	 */
	public boolean blnIsPublic() {
		return !"[PRIVATE]".equals(strUserId);
	}

	/**
	 * One text for the three values, e.g. "[PRIVATE]_[LOCAL]_0".
	 */
	public String strCreateKey() {
		return strUserId + "_" + strDeviceId + "_" + intId;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ItemIdentity)) {
			return false;
		}
		ItemIdentity identity = (ItemIdentity) other;
		// Objects.equals lets either text be null, so two identities with null user ids match if
		// the rest does.
		return intId == identity.intId && java.util.Objects.equals(strUserId, identity.strUserId)
				&& java.util.Objects.equals(strDeviceId, identity.strDeviceId);
	}

	@Override
	public int hashCode() {
		// Built from the same three values equals compares, so equal identities hash alike; keep
		// them unchanged while it is a key in a hash map.
		return java.util.Objects.hash(strUserId, strDeviceId, intId);
	}
}
