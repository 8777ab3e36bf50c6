/*
 * Parses a text definition of query parameters and collects their values through a ParamsEditor
 * dialog. Each nonblank line is one parameter with '%'-separated fields: type code, caption and
 * default. These are followed by a DATE's optional pattern, a NUMBER's precision and scale, or a
 * STRING's length. For example, "N%Amount%0%9%2" is a number with default 0, precision 9 and scale
 * 2. After fill returns true, getParmsValues holds one value per parameter in line order.
 */
package com.pelladex.intview.video.customactions.parms;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

public class SqlParams {
	public static enum ParmType {
		STRING("S"),
		NUMBER("N"),
		DATE("D"),
		COMBOSTRING("C");
		private final String raw;
		private ParmType(String raw) {
			this.raw=raw;
		}
		public static ParmType fromRaw(String input) {
			for(ParmType pt:values()) {
				if (pt.raw.equals(input)) {
					return pt;
				}
			}
			return null;
		}
	}
	
	private final List<SqlParam> parms = new ArrayList<>();
	/**
	 * Stays null until the dialog's OK button is pressed.
	 */
	private List<?> parmsValues;
	
	public SqlParams(String inputParms) {
		populate(inputParms);
	}
	
	private void populate(String inputParms) {
		parms.clear();
		if (inputParms.isEmpty()) {
			return;
		}
		String[] ps=inputParms.split("[\\r\\n]+");
		for(String p:ps) {
			String[] pd=p.split("%");
			parms.add(parseParm(pd));
		}
	}
	
	private SqlParam parseParm(String[] parm) {
		SqlParam p = new SqlParam();
		p.setType(ParmType.fromRaw(parm[0]));
		p.setCaption(parm[1]);
		p.setDft(parm[2]);
		switch (p.getType()) {
		case DATE:
			p.setDatePattern(parm.length>3 ? parm[3] : null);
			break;
		case NUMBER:
			p.setPrecision(Integer.parseInt(parm[3]));
			p.setScale(Integer.parseInt(parm[4]));
			break;
		case STRING:
			p.setLength(Integer.parseInt(parm[3]));
			break;
		default:
			break;
		}
		return p;
	}
	protected List<SqlParam> getParms() {
		return parms;
	}

	public List<?> getParmsValues() {
		return parmsValues;
	}

	protected void setParmsValues(List<?> parmsValues) {
		this.parmsValues = parmsValues;
	}
	
	public boolean fill(Shell shell) {
		var pe=new ParamsEditor(shell);
		return pe.open(this);
	}
}
