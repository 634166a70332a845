/*
 * Builds an in-memory catalog of product groups and their issues, either from a JSON array of
 * groups through parse or from a binary cache through readFrom, and writes the top-level groups
 * back with write. Both loaders fill the same lookup tables: groups by ID including sub-groups,
 * top-level groups only, groups whose isEol() is true, issues by ID, issues by exact release Date,
 * and publishers by lowercased product ID. readFrom sends each document of a group and its
 * sub-groups through addIssue and each product through putPublisher, while parse hands the catalog
 * itself to ProductGroup.parse. write and readFrom share one layout: version 1, language tag,
 * group count, then each group's own encoding.
 */
package com.obnomex.p4p.catalog;

import android.util.SparseArray;

import com.obnomex.p4p.ClientSettings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class IssueCatalog implements AppDataCache.BinaryWritable {
	/**
	 * Starts as the client default and is replaced by the lang argument in parse or by the stored
	 * tag in readFrom.
	 */
	private String languageTag = ClientSettings.DEFAULT_LANGUAGE;

	private Vector<ProductGroup> issues;
	private SparseArray<ProductGroup> issuesById;
	/**
	 * Holds top-level groups only, whereas issuesById also receives every sub-group.
	 */
	private SparseArray<ProductGroup> issuesByIdAll;
    private SparseArray<ProductGroup> activeIssuesById;
    private SparseArray<Issue> issuesByIndex;

	private HashMap<Date, List<Issue>> issuesByDate;
	private List<Issue> allIssues;
	/**
	 * Points at one of the lists inside issuesByDate, the one with the newest release Date seen so
	 * far; see addIssue.
	 */
	private List<Issue> latestIssues;
	private Map<String, Product2> publishersByName;

	public static IssueCatalog parse(String json, String lang) throws JSONException {
		IssueCatalog result = new IssueCatalog();
		JSONArray arr = new JSONArray(json);
		result.issues = new Vector<ProductGroup>();
		result.issuesById = new SparseArray<ProductGroup>();
		result.issuesByIdAll = new SparseArray<ProductGroup>();
		result.activeIssuesById = new SparseArray<ProductGroup>();
		result.issuesByIndex = new SparseArray<Issue>();
		result.issuesByDate = new HashMap<Date, List<Issue>>();
		result.allIssues = new ArrayList<Issue>();
		result.latestIssues = new ArrayList<Issue>();
		result.publishersByName = new HashMap<String, Product2>();
		result.languageTag = lang;
		
		for (int i = 0; i < arr.length(); i++) {
			ProductGroup g = ProductGroup.parse(arr.getJSONObject(i), result);
			result.issues.add(g);
			result.issuesById.put(g.getGroupId(), g);
			result.issuesByIdAll.put(g.getGroupId(), g);

            // Only groups whose isEol() returns true go into activeIssuesById, which backs
            // findActiveIssue.
            if(g.isEol()){
                result.activeIssuesById.put(g.getGroupId(), g);
            }

			// Sub-groups are indexed by ID and EOL state here but are not added to issues or
			// issuesByIdAll.
			Vector<ProductGroup> subs = g.getSubGroups();
			if (subs != null) {
				for (ProductGroup gg : subs) {
					// SparseArray.put replaces an existing entry, so a sub-group that shares an ID
					// with an earlier group overwrites it in issuesById.
					result.issuesById.put(gg.getGroupId(), gg);
                    if(gg.isEol()){
                        result.activeIssuesById.put(gg.getGroupId(), gg);
                    }
				}
			}
		}
		return result;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// Format version; readFrom rejects any other value with AppDataCache.oldVersionError, so
		// both methods must change together.
		out.writeInt(1);
		out.writeUTF(languageTag);
		int size = issues.size();
		out.writeInt(size);
		// Only top-level groups are written; issues, publishers and the lookup tables are rebuilt
		// in readFrom from what each group reads back.
		for (int i = 0; i < size; i++) {
			issues.get(i).write(out);
		}
	}

	public void putPublisher(Product2 publisher) {
		if (publisher == null)
			return;
		// Keyed by the lowercased product ID so findPublisher matches case-insensitively; a later
		// publisher with the same key replaces the earlier one.
		publishersByName.put(publisher.getProductId().toLowerCase(), publisher);
	}

	public void addIssue(Issue issue) {
		issuesByIndex.put(issue.getId(), issue);
		allIssues.add(issue);
		putPublisher(issue.getSingleProduct());

		// Grouping uses the exact Date value, so two issues on the same day but with different
		// times land in separate lists.
		List<Issue> forDate = issuesByDate.get(issue.getReleaseDateFull());
		if (forDate == null) {
			forDate = new ArrayList<Issue>();
			issuesByDate.put(issue.getReleaseDateFull(), forDate);
			// Example: an issue dated day A creates the first list, which becomes latestIssues
			// because the old one is empty; a later issue dated day B after A creates a new list
			// and takes over; another day-A issue only joins its existing list. The comparison
			// reads the first element, which exists because forDate.add runs right after the
			// switch.
			if (latestIssues == null || latestIssues.isEmpty() || issue.getReleaseDateFull().after(latestIssues.get(0).getReleaseDateFull()))
				latestIssues = forDate;
		}
		forDate.add(issue);
	}

	public Product2 findPublisher(String name) {
		// name must not be null; it is lowercased to match the keys written by putPublisher.
		return publishersByName.get(name.toLowerCase());
	}

	public Issue findIssue(int index) {
		return issuesByIndex.get(index);
	}

    public ProductGroup findActiveIssue(int groupId) {
        return activeIssuesById.get(groupId);
    }

    public ProductGroup findIssueById(int groupId) {
		return issuesById.get(groupId);
	}

	public List<Issue> getAllIssues() {
		return allIssues;
	}

	public Vector<ProductGroup> getIssueList() {
		return issues;
	}

	/**
	 * The tables are recreated before reading so a reused instance does not keep entries from an
	 * earlier load.
	 */
	public void readFrom(DataInput in) throws Throwable {
		issues = new Vector<ProductGroup>();
		issuesById = new SparseArray<ProductGroup>();
		issuesByIdAll = new SparseArray<ProductGroup>();
		activeIssuesById = new SparseArray<ProductGroup>();
		issuesByIndex = new SparseArray<Issue>();
		issuesByDate = new HashMap<Date, List<Issue>>();
		allIssues = new ArrayList<Issue>();
		publishersByName = new HashMap<String, Product2>();

		int version = in.readInt();
		if (version != 1) {
			throw AppDataCache.oldVersionError;
		}
		languageTag = in.readUTF();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			ProductGroup g = new ProductGroup();
			g.readFields(in);
			issues.add(g);

			// Publishers come from the group's product list here, while addIssue further down also
			// registers each issue's single product.
			for( Product2 pp: g.getProducts() ) {
				putPublisher(pp);
			}

			issuesById.put(g.getGroupId(), g);
			issuesByIdAll.put(g.getGroupId(), g);

            if(g.isEol()){
                activeIssuesById.put(g.getGroupId(), g);
            }

			// Documents of the group and of each sub-group go through addIssue, which fills
			// issuesByIndex, allIssues, issuesByDate, latestIssues and the publisher table.
			for( Issue ii: g.getDocuments() )
				addIssue(ii);

			Vector<ProductGroup> subs = g.getSubGroups();
			if (subs != null) {
				for (ProductGroup gg : subs) {
					issuesById.put(gg.getGroupId(), gg);

                    if(gg.isEol()){
                        activeIssuesById.put(gg.getGroupId(), gg);
                    }

					for( Issue ii: gg.getDocuments() )
						addIssue(ii);

				}
			}

		}
	}
}
