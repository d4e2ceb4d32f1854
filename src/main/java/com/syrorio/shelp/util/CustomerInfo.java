/*
 * Holds a customer's name, an ID tag, an optional waiting time and parallel key/value arrays
 * parsed from one display string of the form name (key:value) (key:value) [ID:...:ID] (waiting).
 * parseCustomerString splits such a string and toOriginalString builds one back, escaping
 * parentheses as braces so they do not collide with the separators. getValue looks fields up by
 * key.
 */
package com.syrorio.shelp.util;

import com.syrorio.shelp.proxy.GeneralInfo;

import java.util.ArrayList;

public class CustomerInfo {
	
	public String name;
	
	public String[] keys;
	public String[] values;
	
	public String id;
	
	public String waiting;
	
	// metadata
	public com.syrorio.shelp.proxy.GeneralInfo metadata = null;

	public String getValue(String key, boolean ignoreCase) {
		// A lookup for Name or ID returns these fields, shadowing any parsed key spelled the same.
		if("Name".equals(key) || ignoreCase && key.toLowerCase().equals("name"))
			return name;
		
		if("ID".equals(key) || ignoreCase && key.toLowerCase().equals("id"))
			return id;
		
		// The first key matching exactly, or case-insensitively when asked, wins; null when none
		// matches.
		for(int i=0;i<keys.length;i++) {
			if(keys[i].equals(key))
				return values[i];
			
			if(ignoreCase && keys[i].toLowerCase().equals(key.toLowerCase()))
				return values[i];
		}
		
		return null;
	}
	
	public String toLogString(int indent) {
		StringBuffer buffer = new StringBuffer();
		
		for(int i=0;i<indent;i++)
			buffer.append("\t");
		buffer.append("Name: ");
		buffer.append(name).append("\n");
		
		for(int i=0;i<keys.length;i++) {
			for(int j=0;j<indent;j++)
				buffer.append("\t");
			buffer.append(keys[i]).append(": ").append(values[i]);
			buffer.append("\n");
		}
		
		return buffer.toString();
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(name);
		for(int i=0;i<keys.length;i++) {
			buffer.append(" (").append(keys[i]+":"+values[i]).append(")");
		}
		
		buffer.append(" ").append(id);
		
		return buffer.toString();
	}
	
	public String toOriginalString() {
		StringBuffer buffer = new StringBuffer();
		// Parentheses inside name, keys and values become braces so parseCustomerString can split
		// on ') (' and turn them back.
		buffer.append(name.replace('(', '{').replace(')', '}'));
		for(int i=0;i<keys.length;i++) {
			buffer.append(" (").append((keys[i].replace('(', '{').replace(')', '}'))+":"+(values[i].replace('(', '{').replace(')', '}'))).append(")");
		}
		
		buffer.append(" ").append(id);
		
		return buffer.toString();
	}
	
	public static CustomerInfo parseGeneralInfo(com.syrorio.shelp.proxy.GeneralInfo generalInfo) {
		return parseGeneralInfo(generalInfo, false);
	}
	
	public static CustomerInfo parseGeneralInfo(com.syrorio.shelp.proxy.GeneralInfo generalInfo, boolean ignoreSDemo) {
		CustomerInfo info = parseCustomerString(generalInfo.name, ignoreSDemo);
		info.metadata = generalInfo;
		
		return info;
	}
	
	/**
	 * Returns the span from the last [ID: to the last :ID], markers included, e.g. 'Bob
	 * [ID:42:ID]' gives '[ID:42:ID]'; without both markers the input comes back unchanged.
	 */
	public static String stripID(String string) {
		int index = string.lastIndexOf("[ID:");
		int endIndex = string.lastIndexOf(":ID]");
		if(index != -1 && endIndex != -1) {
			return string.substring(index, endIndex+4);
		}
		
		return string;
	}
	
	public static CustomerInfo parseCustomerString(String string) {
		return parseCustomerString(string, true, false);
	}
	
	public static CustomerInfo parseCustomerString(String string, boolean ignoreAllSDemo) {
		return parseCustomerString(string, true, ignoreAllSDemo);
	}
	
	public static CustomerInfo parseCustomerString(String string, boolean hasWaitingTime, boolean ignoreAllSDemo) {
		ArrayList keys = new ArrayList();
		ArrayList values = new ArrayList();
		
		String waiting = "";
		
		if(hasWaitingTime) {
			// check for a waiting time in brackets after the ID
			int index = string.lastIndexOf(":ID]");
			if(index != -1) {
				// The waiting time is the text between the last space and the last ')' after the
				// ID, e.g. 'Bob (Co:Acme) [ID:7:ID] (waiting 5m)' gives '5m' and cuts the string
				// back to 'Bob (Co:Acme) [ID:7:ID] '.
				int nextIndex = string.indexOf('(', index+4);
				if(nextIndex != -1) {
					try {
						waiting = string.substring(nextIndex);
						// If that bracket holds no space, substring throws; waiting then keeps the
						// raw bracketed text and the string is not cut.
						waiting = waiting.substring(waiting.lastIndexOf(' '), waiting.lastIndexOf(')')).trim();
						
						string = string.substring(0, nextIndex);
					}
					catch(Exception e) {e.printStackTrace();}
				}
			}
		}
		
		String id;
		
		int idStart = string.lastIndexOf("[ID:");
		int idEnd = string.lastIndexOf(":ID]");
		
		if(idStart == -1 || idEnd == -1) {
			id = "";
		}
		else {
			// The ID keeps its [ID: and :ID] markers, and only the text before it is parsed
			// further.
			id = string.substring(idStart, idEnd+4);
			string = string.substring(0, idStart).trim();
		}
		
		String name;
		
		int index = string.indexOf('(');
		
		if(index != -1) {
			name = string.substring(0, index).trim().replace('{', '(').replace('}', ')');
			string = string.substring(index);
			
			// Splits on ') (' so each piece is one bracketed pair; its leading '(' and trailing
			// ')' are trimmed off next.
			String[] all = string.split("\\x29 \\x28");
			for(int i=0;i<all.length;i++) {
				while(all[i].startsWith("(")) all[i] = all[i].substring(1);
				while(all[i].endsWith(")")) all[i] = all[i].substring(0, all[i].length()-1);
			
				try {
					// Splits at the first colon only, so a value may contain colons but a key may
					// not; pieces without a colon are dropped.
					int split = all[i].indexOf(':');
					if(split != -1) {
						String key = all[i].substring(0, split).trim().replace('{', '(').replace('}', ')');
						
						// if we are told to ignore SDemo info, then only add if it's not SDemo
						boolean ignore = false;
						if(ignoreAllSDemo && key.startsWith("SDemo")) ignore = true;
						
						if(!ignore) {	
							keys.add(key);
							values.add(all[i].substring(split+1).trim().replace('{', '(').replace('}', ')'));
						}
					}
				}
				catch(Throwable t) { }
			}
		}
		else {
			name = string.trim().replace('{', '(').replace('}', ')');
		}
		
		CustomerInfo cInfo = new CustomerInfo();
		
		cInfo.keys = new String[keys.size()];
		cInfo.values = new String[values.size()];
		
		cInfo.id = id;
		
		cInfo.waiting = waiting;
		
		if(name != null)
			cInfo.name = name.trim();
		else
			cInfo.name = "";
		
		keys.toArray(cInfo.keys);
		values.toArray(cInfo.values);
		
		return cInfo;
	}
	
	
}
