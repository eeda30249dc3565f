/*
 * Orders resources by the object value of the first attribute with the given name. Dates compare
 * chronologically and all other values by their string form, with the order reversed when
 * ascending is false.
 */
package com.gallerel.repository.rest.resource;

import java.util.Comparator;
import java.util.Date;

public class ResourceComparator implements Comparator<Resource> {
	private String attName;
	private boolean ascending;
	
	public ResourceComparator(String attName, boolean ascending) {
		this.attName = attName;
		this.ascending = ascending;
	}
	
	
	public int compare(Resource r1, Resource r2) {
		// If either resource lacks the attribute, a value is null, or a Date meets a non-Date, the
		// exception is caught and the pair counts as equal.
		try {
			Object o1 = r1.getFirstAttribute(attName).getObject();
			Object o2 = r2.getFirstAttribute(attName).getObject();
	
			if (o1 instanceof Date) {
				if (ascending)
					return ((Date)o1).compareTo((Date)o2);
				else
					return ((Date)o2).compareTo((Date)o1);
			} else {			
				if (ascending)
					return o1.toString().compareTo(o2.toString());
				else
					return o2.toString().compareTo(o1.toString());
			}
		} catch (Exception e) {
			// This is because something may be null.
			// If so, we say they are equal
			return 0;
		}
	}

}
