package shared.data.model.identity;

/**
 * The predefined store every item belongs to: device "[LOCAL]", id 0, owned by "[PRIVATE]".
 */
public class PredefinedStores {
	/**
	 * Argument order is owner, device, id, the same values the STORES key columns hold.
	 */
	public static final ItemIdentity objPrivatePredefinedStore = new ItemIdentity("[PRIVATE]", "[LOCAL]", 0);
}
