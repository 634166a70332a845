/*
 * Describes one element of a product that refers by id to a document group, a single document or
 * both, and resolve() looks those ids up in an IssueCatalog to decide whether the element is kept.
 */
package com.obnomex.p4p.catalog;

import org.json.JSONObject;

public class ProductElement {
	protected int latestSingleIssue,pdfDocumentId,pdfPlaceId,subscriptionPeriod;
    protected double webPrice;
	protected String productId;
	protected ProductGroup issue;
	protected Issue edition;

	public ProductElement(JSONObject json) {
        // -1 marks an absent id, which resolve() skips; productId stays null when absent.
        latestSingleIssue = json.optInt("latestSingleIssue",-1);
		pdfDocumentId = json.optInt("pdfDocumentId",-1);
		pdfPlaceId = json.optInt("pdfPlaceId",-1);
		subscriptionPeriod = json.optInt("subscriptionPeriod",-1);
        webPrice = json.optDouble("webPrice",-1);
		productId = json.optString("productId",null);
	}

	public boolean resolve(IssueCatalog ea) {
		// Example: pdfPlaceId 4 with latestSingleIssue 1 fails if group 4 is missing or has no
		// latest document; if pdfDocumentId is also set, that document replaces the latest one and
		// alone decides the result. With both ids at -1 it returns true without any lookup.
		if(pdfPlaceId >= 0) {
			// latest edition of the issue
			issue = ea.findIssueById(pdfPlaceId);
			if (issue == null) return false;
			edition =  issue.getLatestDocument();
			if(latestSingleIssue > 0 && edition == null) {
				return false;
			}
		}
		if(pdfDocumentId >= 0) {
			// specific edition in the context of this product
			edition = ea.findIssue(pdfDocumentId);
			return (edition != null);
		}
		return true;
	}
}
