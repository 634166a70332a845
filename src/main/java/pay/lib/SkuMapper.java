/*
 * Converts SKUs between the app's form and the store's form, in both directions.
 */
package pay.lib;

public interface SkuMapper {
  public String toStore(String sku);

  public String toSku(String storeSku);
}
