/*
 * Builds the service configuration for one product type from the bundled asset
 * sollazoServices.json. loadServicesJson reads the asset and fills its {base} and {host}
 * placeholders from AppConfig's root URL. load then parses the text and hands the "brochure" or
 * "publication" block to parseBrochure or parsePublication, which copy its keys into a
 * BrochureConfig or PublicationConfig. load never throws: when reading or parsing fails, or the
 * type matches neither case, it returns a bare Object of neither config type.
 */
package app.data;

import android.app.Activity;
import android.net.Uri;

import com.obnomex.p4p.AppConfig;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesLoader
{
  /**
   * Inner class, so each instance is tied to the ServicesLoader that parseBrochure creates it
   * from.
   */
  public class BrochureConfig {
    private String apiKey, hostName, widgetUrl, kioskUrl, slot, logoUrl, pageUrl, config;

    public String getApiKey() {
      return this.apiKey;
    }

    public String getConfig() {
      return this.config;
    }

    public String getKioskUrl() {
      return this.kioskUrl;
    }

    public String getPageUrl() {
      return this.pageUrl;
    }

    public String getLogoUrl() {
      return this.logoUrl;
    }

    public String getSlot() {
      return this.slot;
    }

    public String getWidgetUrl() {
      return this.widgetUrl;
    }

    public void setApiKey(String apiKey)
    {
      this.apiKey = apiKey;
    }

    public void setConfig(String config)
    {
      this.config = config;
    }

    public void setHostName(String hostName)
    {
      this.hostName = hostName;
    }

    public void setKioskUrl(String kioskUrl)
    {
      this.kioskUrl = kioskUrl;
    }

    public void setPageUrl(String pageUrl)
    {
      this.pageUrl = pageUrl;
    }

    public void setLogoUrl(String logoUrl)
    {
      this.logoUrl = logoUrl;
    }

    public void setSlot(String slot)
    {
      this.slot = slot;
    }

    public void setWidgetUrl(String widgetUrl)
    {
      this.widgetUrl = widgetUrl;
    }
  }

  /**
   * Same fields as BrochureConfig, but logoUrl and pageUrl have no setter here, so they stay null.
   */
  public class PublicationConfig {
    private String apiKey, hostName, widgetUrl, kioskUrl, slot, logoUrl, pageUrl, config;

    public String getApiKey() {
      return this.apiKey;
    }

    public String getConfig() {
      return this.config;
    }

    public String getKioskUrl() {
      return this.kioskUrl;
    }

    public String getPageUrl() {
      return this.pageUrl;
    }

    public String getLogoUrl() {
      return this.logoUrl;
    }

    public String getSlot() {
      return this.slot;
    }

    public String getWidgetUrl() {
      return this.widgetUrl;
    }

    public void setApiKey(String apiKey)
    {
      this.apiKey = apiKey;
    }

    public void setConfig(String config)
    {
      this.config = config;
    }

    public void setHostName(String hostName)
    {
      this.hostName = hostName;
    }

    public void setKioskUrl(String kioskUrl)
    {
      this.kioskUrl = kioskUrl;
    }

    public void setSlot(String slot)
    {
      this.slot = slot;
    }

    public void setWidgetUrl(String widgetUrl)
    {
      this.widgetUrl = widgetUrl;
    }
  }

  Activity activity;
  private ProductType productType;

  /**
   * Only stores its arguments; the asset is read again on each load call.
   */
  public ServicesLoader(Activity activity, ProductType productType) {
    this.activity = activity;
    this.productType = productType;
  }

  /**
   * Sizes the buffer from available() and fills it with a single read call; returns null when the
   * asset can't be opened or read.
   */
  private String loadServicesJson() {
    String json = null;
    try {
      InputStream is = this.activity.getAssets().open("sollazoServices.json");
      int size = is.available();
      byte[] buffer = new byte[size];
      is.read(buffer);
      is.close();
      // {base} is the server root of the app's settings, {host} its host and port
      String base = AppConfig.instance.rootUrl;
      // A null rootUrl, or one without an authority, makes this throw NullPointerException instead
      // of returning null; the generic catch in load absorbs it.
      json = new String(buffer, "UTF-8").replace("{base}", base).replace("{host}", Uri.parse(base).getEncodedAuthority());
    } catch (IOException ex) {
      ex.printStackTrace();
      return null;
    }
    return json;
  }

  /**
   * The four keys read with getString are required, and a missing one throws JSONException. slot
   * and config are optional: optString yields an empty string when a key is absent, and the field
   * then stays null.
   */
  private BrochureConfig parseBrochure(JSONObject content) throws JSONException {
    BrochureConfig config = new BrochureConfig();
    config.setApiKey(content.getString("apiKey"));
    config.setHostName(content.getString("hostName"));
    config.setWidgetUrl(content.getString("widgetUrl"));
    config.setKioskUrl(content.getString("kioskUrl"));

    String slot = content.optString("slot");
    if (!slot.isEmpty()) {
      config.setSlot(slot);
    }

    String pluginConfig = content.optString("config");
    if (!pluginConfig.isEmpty()) {
      config.setConfig(pluginConfig);
    }
    return config;
  }

  /**
   * Reads the same keys and follows the same rules as parseBrochure.
   */
  private PublicationConfig parsePublication(JSONObject content) throws JSONException {
    PublicationConfig config = new PublicationConfig();
    config.setApiKey(content.getString("apiKey"));
    config.setHostName(content.getString("hostName"));
    config.setWidgetUrl(content.getString("widgetUrl"));
    config.setKioskUrl(content.getString("kioskUrl"));

    String slot = content.optString("slot");
    if (!slot.isEmpty()) {
      config.setSlot(slot);
    }

    String pluginConfig = content.optString("config");
    if (!pluginConfig.isEmpty()) {
      config.setConfig(pluginConfig);
    }
    return config;
  }

  public Object load() {
    // Stays a bare Object unless a parse step below succeeds.
    Object config = new Object();

    try {

      String services = loadServicesJson();
      if (services == null) {
        return config;
      }

      // Invalid JSON, or a missing block for the chosen type, throws JSONException and ends in the
      // catch below with config unchanged.
      JSONObject reader = new JSONObject(services);

      switch (this.productType)
      {
        case WISProductTypeBrochure:
          config = parseBrochure(reader.getJSONObject("brochure"));
          break;
        case WISProductTypePublication:
          config = parsePublication(reader.getJSONObject("publication"));
          break;
      }


    } catch (JSONException ex) {
      ex.printStackTrace();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return config;
  }
}
