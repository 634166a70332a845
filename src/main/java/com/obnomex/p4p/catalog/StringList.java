/*
 * Holds a list of strings parsed from JSON array text. It keeps the array in its original order
 * and the values in a sorted copy. Any parse failure leaves both empty.
 */
package com.obnomex.p4p.catalog;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import com.obnomex.util.TextUtil;

import org.json.JSONArray;

public class StringList implements AppDataCache.BinaryWritable {
	private String[] values;
	private JSONArray json;
	
	
	public StringList() {
		values = new String[0];
		json = new JSONArray();
	}
	
	public StringList(String list) {
		parse(list);
	}
	/**
	 * @param list json array
	 */
	private void parse(String list) {
		try {
			json = new JSONArray(list);
			values = new String[json.length()];
			for (int i = 0; i < json.length(); i++) {
				values[i] = json.getString(i);
			}
			// Sorting affects only values, while json keeps the original order that write saves.
			Arrays.sort(values, TextUtil.getStringComparator());
			
		} catch (Throwable th) {
			values = new String[0];
			json = new JSONArray();
		}
	}
	
	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(1);
		// writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
		out.writeUTF(json.toString());
	}

	public void readFrom(DataInput in) throws Throwable {
		if (in.readInt() != 1)
			throw AppDataCache.oldVersionError;
		parse(in.readUTF());
	}

}
