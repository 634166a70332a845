/*
 * SkuMapper built from a JSON object whose keys are app SKUs and whose values are store SKUs, kept
 * in one map per direction. Store values are lowercased, so {"Gold":"PREMIUM_1"} maps "Gold" to
 * "premium_1" and back, while toSku("PREMIUM_1") finds no entry.
 */
package pay.lib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuMapping implements SkuMapper {
    protected Map<String, String> skuToStore = new HashMap<>();
    protected Map<String, String> storeToSku = new HashMap<>();
    
    public SkuMapping(String skuMapJsonStr) throws JSONException {
        JSONObject skuMap = new JSONObject(skuMapJsonStr);
        Iterator<String> iter = skuMap.keys();
        String next;
        String val;
        while (iter.hasNext()){
        	next = iter.next();
        	val = skuMap.getString(next).toLowerCase();
            //add both ways
        	skuToStore.put(next, val);
        	// If two keys share a value, whichever key is iterated last wins in this map.
        	storeToSku.put(val, next);
        }
    }

    @Override
    public String toStore(String sku) {
        String pid = skuToStore.get(sku);
        if (pid == null){
            // Unmapped SKUs are lowercased, so "Other" becomes "other". toSku instead returns
            // unmapped ids unchanged.
            pid = sku.toLowerCase();
        }
        return pid;
    }

    @Override
    public String toSku(String pid) {
        String sku = storeToSku.get(pid);
        if (sku == null){
            sku = pid;
        }
        return sku;
    }
}
