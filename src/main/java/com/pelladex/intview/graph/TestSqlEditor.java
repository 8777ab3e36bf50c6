/*
 * Runs an SQL query through SqlAgent and turns the result into JSON text whose shape depends on
 * the chart type. "pie", "barre", "linea", "time" and "multitime" give an array with one object
 * per row, any type containing "gauge" gives one value, and "stacked" gives two points built from
 * one row. Exceptions are caught and returned as text starting "Errore nella query:", after
 * closing whatever ResultSet was opened. The class keeps no state between calls.
 */
package com.pelladex.intview.graph;

import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class TestSqlEditor {

	/**
	 * Esegue la query tramite SqlAgent e restituisce il risultato in formato JSON per il grafico
	 */
	public String faiQueryEditor(SqlAgent sa, String type, String sql) throws IntViewException, SQLException {

		// variabili
		ArrayList<String> finalList = new ArrayList<String>();
		// Each branch has its own ResultSet variable so the catch block can close whichever one
		// was opened.
		ResultSet rs = null, rs1 = null, rs2 = null;
		BigDecimal gaugeValue = null, valueB = null, valueC = null; 
		String jasone = "";
		float risu = 0;

		try {
			// grafici a torta, crosstab, lineare e time
			if (type.equals("pie") || type.equals("barre") || type.equals("linea") || type.equals("time") || type.equals("multitime")) {

				rs = sa.executeSelect(sql, false);
				int tot = 0;
				jasone = "[";
				while (rs.next()) {
					// A comma goes before every row except the first, so zero rows give "[]".
					if (tot != 0) jasone += ",";
					tot++;
					jasone += "{";
					if (type.equals("time")) {     // x linea
						ResultSetMetaData rsmd = rs.getMetaData();
						int totcol = rsmd.getColumnCount();
						String [] columnNames = new String[totcol];
						for(int col = 0; col< totcol; col++) {
							columnNames[col] = rsmd.getColumnName(col+1);
							if (col != 0) jasone += ",";
							// la prima colonna (AAAAMM) diventa AAAA-MM
							if (col == 0) {
								// The first column must hold at least six characters, read as year
								// and month, for example "202403" becoming "2024-03"; a shorter or
								// null value throws and ends in the catch.
								String substri = rs.getString(1).substring(0,4) + "-" + rs.getString(1).toString().substring(4,6); 
								jasone += "\"" + columnNames[col] + "\" :" + "\"" + substri + "\"";

							}
							else {
								// Values are inserted unquoted as getString returns them, so
								// numeric columns appear as JSON numbers.
								jasone += "\"" + columnNames[col] + "\" :" + rs.getString(col+1);
							}
						}
					}
					else if (type.equals("multitime")) {     // x linea
						ResultSetMetaData rsmd = rs.getMetaData();
						int totcol = rsmd.getColumnCount();
						String [] columnNames = new String[totcol];
						for(int col = 0; col< totcol; col++) {
							columnNames[col] = rsmd.getColumnName(col+1);
						}
						String substri = rs.getString(1).substring(0,4) + "-" + rs.getString(1).toString().substring(4,6); 
						// Exactly four columns are read; with fewer, getString throws and the
						// catch returns the error text.
						jasone += columnNames[0] + " :" + "\"" + substri + "\"" + ", " + columnNames[1] + " :" + rs.getString(2) + ", "
									+ columnNames[2] + " :" + rs.getString(3) + ", " + columnNames[3] + " :" + rs.getString(4);
					}
					else if (type.equals("doppio") || type.equals("barre") || type.equals("linea")) { 
						// "barre" and "linea" rows land here, with every column written as "name"
						// :value.
						ResultSetMetaData rsmd = rs.getMetaData();
						int totcol = rsmd.getColumnCount();
						String [] columnNames = new String[totcol];
						String prova = "";
						for(int col = 0; col< totcol; col++) {
							columnNames[col] = rsmd.getColumnName(col+1);
							if (col != 0) jasone += ",";
							jasone += "\"" + columnNames[col] + "\" :" + rs.getString(col+1);
						}
					}
					else if (type.equals("pie")) { 
						ResultSetMetaData rsmd = rs.getMetaData();
						int totcol = rsmd.getColumnCount();
						String [] columnNames = new String[totcol];
						for(int col = 0; col< totcol; col++) {
							columnNames[col] = rsmd.getColumnName(col+1);
						}
						// The first column is quoted as the label and the second is left raw, so
						// the row ("Nord", 12) with columns AREA and TOT gives {"AREA" :"Nord",
						// "TOT" :12}; further columns are ignored.
						jasone += "\"" + columnNames[0] + "\" :" + "\"" + rs.getString(1) + "\", " +
								"\"" + columnNames[1] + "\" :" + rs.getString(2);
					}
					jasone += "}";
				}
				jasone += "]";
				// The set is closed before returning, so the catch block is not reached on this
				// path.
				sa.closeSelect(rs);
				return jasone;
			}
			// grafico gauge
			else if (type.contains("gauge")) {

				rs1 = sa.executeSelect(sql, false);
				while (rs1.next()) {
					// Only the first column of the last row is kept.
					gaugeValue = rs1.getBigDecimal(1);
				}
				// With no rows or a null value the result stays an empty string; a value of 42.5
				// gives [{"date" :42.5}].
				if (gaugeValue == null) gaugeValue = BigDecimal.ZERO;
				else {
					jasone = "[{\"date\" :" + gaugeValue.floatValue() + "}]";
				}
				sa.closeSelect(rs1); 
				return jasone;
			}
			// grafico stacked
			else if (type.equals("stacked")) {
				String astack = "", bstack = "", cstack = "";
				rs2 = sa.executeSelect(sql, false);
				while (rs2.next()) {
					// The last row's first three columns are kept; with no rows all three stay
					// empty.
					astack = rs2.getString(1);
					bstack = rs2.getString(2);
					cstack = rs2.getString(3);
				}
				ResultSetMetaData rsmd = rs2.getMetaData();
				// With columns A, B, C and the row (10, 20, 30) the result is [{ "x-axis": "0",
				// "A": 10, "B": 20 }, { "x-axis": "1","C": 30}].
				int totcol = rsmd.getColumnCount();
				String [] columnNames = new String[totcol];
				for(int col = 0; col< totcol; col++) {
					columnNames[col] = rsmd.getColumnName(col+1);
				}
				// costruisce jasone
				jasone = "[{ \"x-axis\": \"0\", \"" + columnNames[0] + "\": " + astack + ", " 
+ "\"" + columnNames[1] + "\": " + bstack + " }, { " + "\"x-axis" + "\": "  + "\"1" + "\"," + "\"" + columnNames[2] + "\": " + cstack + "}]";
				// This branch has no return of its own and ends at the final return.
				sa.closeSelect(rs2);
			}
		}
		catch (Exception e) {
			// ERRORE
			Throwable cause = e instanceof IntViewException ? ((IntViewException) e).getOriginalException() : e;
			// For an IntViewException the wrapped original exception supplies the message, which
			// may be null.
			jasone = "Errore nella query: " + cause.getMessage();
			for (ResultSet r : new ResultSet[] { rs, rs1, rs2 })
				if (r != null) sa.closeSelect(r);
		}
		// Reached by "stacked", by caught errors, and by types matching no branch, which return an
		// empty string.
		return jasone;
	}

}
