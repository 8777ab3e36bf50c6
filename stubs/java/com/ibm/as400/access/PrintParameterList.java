/*
 * Stand-in for the IBM i host (part of jt400's API): attribute values by id, to change a spooled file's
 * attributes or to steer the host print transform (-8: the workstation customizing object).
 */
package com.ibm.as400.access;

import java.util.LinkedHashMap;
import java.util.Map;

public class PrintParameterList {

	final Map<Integer, Object> values = new LinkedHashMap<>();

	public void setParameter(int id, String value) {
		values.put(id, value);
	}

	public void setParameter(int id, int value) {
		values.put(id, value);
	}
}
