/*
 * Wraps a JSON configuration object, extracting a list of IDs once at parse time and reading every
 * other setting from the stored object on demand, each with its own default.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.ClientSettings;

import org.json.JSONObject;

public class PrintAboConfig {
	private JSONObject json;
	private String[] ids;

	public static PrintAboConfig parse(JSONObject json){
		PrintAboConfig paboConfig = new PrintAboConfig();
		paboConfig.json = json;
		try {
			// printAboMultipleId wins over printAboId; a value of a;b yields two IDs, and
			// String.split drops trailing empty entries, so a;b; gives the same two.
			if(json.has("printAboMultipleId")) {
				String  sids = json.getString("printAboMultipleId");
				if(sids.length() > 0) {
					paboConfig.ids = sids.split(";");
				} else {
					paboConfig.ids = new String[0];
				}
			} else {
				// getString throws when printAboId is missing, which the catch below turns into an
				// empty ID array, as it does for any other failure here.
				String sid = json.getString("printAboId");
				if(sid.length() > 0) {
					paboConfig.ids = new String[1];
					paboConfig.ids[0] = sid;
				} else {
					paboConfig.ids  = new String[0];
				}
			}
		}catch (Exception e){
			paboConfig.ids = new String[0];
		}

		return paboConfig;
	}


	public String getJson() {
		return json.toString();
	}


	public boolean getBoolean(String property,boolean def ){

		return json.optBoolean(property,def);

	}

	public String getExternalId(){

		return json.optString("externalId",null );

	}



	public boolean isPageByPageDownload() {
		return json.optBoolean("pageByPageDownload", false);
	}

	public boolean isPdfLandscape50zoom(){return json.optBoolean("pdfLandscape50zoom",false);}
	/**
	 * Unlike the neighbouring flags this one defaults to true when the key is absent.
	 */
	public boolean isPdfPortrait50zoom(){return json.optBoolean("pdfPortrait50zoom",true);}
	public boolean isSendPageViaEmail(){return json.optBoolean("sendPageViaEmail",false);}



	public int getPagesReview(){
		return json.optInt("pagesreview", 0);
	}

	public String getCountry(){
		String country= json.optString("printAboCountry", ClientSettings.getInstance().getLanguage2());


		// Falls back to the client's getLanguage2 value both when the key is missing and when it
		// is present but empty.
		return country.length()==0? ClientSettings.getInstance().getLanguage2(): country;
	}


	public  String[] getIds(){
		return ids;
	}

	public int getProbeAboDays() {
		return json.optInt("probeaboDays", 0);
	}

	public String getUniqueKey() {
		return json.optString("uniqueKey", "");
	}

}
