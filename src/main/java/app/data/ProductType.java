/*
 * Enumerates product kinds with integer codes; fromValue maps a code back to its constant and
 * returns none when nothing matches.
 */
package app.data;

public enum ProductType {

	none(0),
	WISProductTypeBrochure(1),
	WISProductTypePublication(2);


	private final int value;

	ProductType(int value) {
		this.value = value;
	}
	public static ProductType fromValue(int value) {
		for (ProductType productType : ProductType.values()) {
			if (productType.getValue() == value) {
				return productType;
			}
		}
		return none;
	}
	public int getValue() {
		return this.value;
	}


}
