/*
 * Rewrites SQL text and reads result-set metadata using plain substring searches on lower-cased
 * copies rather than a parser. Column labels of the form label@name with an optional @extra are
 * split by getColumnNameAndLabel and rebuilt by removeSqlColumn. addSqlFilter ANDs a condition
 * onto the last WHERE clause. Every public method is static synchronized, so calls from different
 * threads run one at a time on the class lock.
 */
package com.pelladex.intview.sql;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;

public class SqlUtilities {
	/**
	 * b[0] is true when "group by" appears after the last " where ", or anywhere if there is none;
	 * b[1] is true when the trimmed text starts with select.
	 */
	public synchronized static boolean[] chkSqlString(String sql) {
		boolean[] b=new boolean[2];
		int start=sql.toLowerCase().lastIndexOf(" where ");
		if (start<0) start=0;
		b[0]=sql.toLowerCase().indexOf("group by", start)>=0;
		b[1]=sql.trim().toLowerCase().startsWith("select");
		return b;
	}
	/**
	 * Each row holds the name in [0], the label in [1], the display label in [2], the JDBC type
	 * code as text in [3], and the optional extra in [4]. For example, "Cliente@CODCLI" gives
	 * Cliente and CODCLI, with [2] set to CODCLI, or to the whole label quoted when legacy is
	 * true. A label without @ fills [0] to [2] and leaves [4] null.
	 */
	public synchronized static String[][] getColumnNameAndLabel(ResultSetMetaData metaData, boolean legacy)
			throws Exception {
		String[][] namLab=new String[metaData.getColumnCount()][5];
		for (int i=0;i<metaData.getColumnCount();i++) {
			namLab[i][2]=metaData.getColumnLabel(i+1);
			namLab[i][3]=Integer.toString(metaData.getColumnType(i+1));
			String[] x=namLab[i][2].split("@");
			if (x.length>1) {
				namLab[i][1]=x[0];
				namLab[i][0]=x[1];
				namLab[i][2]=legacy?"\""+namLab[i][2]+"\"":namLab[i][0];
				if (x.length>2)
					namLab[i][4]=x[2];
			}else {
				namLab[i][1]=namLab[i][2];
				namLab[i][0]=namLab[i][2];
			}
		}
		return namLab;
	}
	/**
	 * The existing WHERE condition, up to a GROUP BY or ORDER BY, is wrapped in parentheses and
	 * ANDed with the new test. For example, "select a from t where x=1 order by a" with column b,
	 * INTEGER and {"=","5"} becomes "... where (x=1) and b =  5   order by a".
	 */
	public synchronized static String addSqlFilter(String intSqlString,String column, int columnType, String[] filterValue, boolean negationFilter, SqlAgent agent) throws Exception {
		char delimiter=getDelimiter(columnType);
		int strWhere=intSqlString.toLowerCase().lastIndexOf(" where ");
		int orderBy=intSqlString.toLowerCase().indexOf(" order by ",strWhere>=0?strWhere:0);
		int groupBy=intSqlString.toLowerCase().indexOf(" group by ",strWhere>=0?strWhere:0);
		int endWhere=groupBy;
		// Picks the earlier of the two clause positions, or the one that exists, and falls back to
		// the end of the text.
		if (orderBy!=-1 && orderBy<groupBy || endWhere==-1) endWhere=orderBy;
		if (endWhere==-1) endWhere=intSqlString.length();
		String resultSql="";
		if (strWhere!=-1)
			resultSql+=intSqlString.substring(0,strWhere+7)+"("+intSqlString.substring(strWhere+7,endWhere)+") and ";
		else
			resultSql+=intSqlString.substring(0,endWhere)+" where ";
		// A LIKE filter on a numeric column compares digits(column) against a quoted string.
		if (delimiter==' '&&filterValue[0].equals("like")){
			delimiter='\'';
			column="digits("+column+")";
		}
		String value=delimiter==' '?toNumericLiteral(filterValue[1]):agent.fixStringSpecialChars(filterValue[1]);
		if (negationFilter==false) 
			resultSql+=column+" "+filterValue[0]+" "+delimiter+value+delimiter+" ";
		else 
			resultSql+="not ("+column+" "+filterValue[0]+" "+delimiter+value+delimiter+") ";
		if (endWhere!=intSqlString.length()) resultSql+=intSqlString.substring(endWhere);
		return resultSql;
	}
	/**
	 * Building the BigDecimal only checks the value; text that is not a number throws
	 * NumberFormatException, and the trimmed text is returned.
	 */
	private static String toNumericLiteral(String inp) {
		String t=inp.trim();
		new BigDecimal(t);
		return t;
	}
	/**
	 * Numeric types, ROWID and BIGINT are written unquoted; every other type is wrapped in single
	 * quotes.
	 */
	private static char getDelimiter(int columnType) {
		switch (columnType) {
		case java.sql.Types.SMALLINT:
		case java.sql.Types.TINYINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
		case java.sql.Types.REAL:
		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
			return ' ';
		case java.sql.Types.ROWID:
			return ' ';
		case java.sql.Types.BIGINT:
			return ' ';
		}
		return '\'';
	}
	public synchronized static String removeSqlColumn(String intSqlString, String[][] namLab, int column) throws Exception {
		int select=intSqlString.toLowerCase().indexOf("select ");
		int from=intSqlString.toLowerCase().indexOf(" from ");
		String resultSql=intSqlString.substring(0,select+7);
		boolean prima=true;
		for (int x=0;x<namLab.length;x++) {
			if (x!=column) {
				if (prima!=true) resultSql+=", ";
				else prima=false;
				resultSql+=namLab[x][0]+" as \""+namLab[x][1]+"@"+namLab[x][0]+(namLab[x][4]!=null?"@"+namLab[x][4]:"")+"\"";
			}
		}
		resultSql+=intSqlString.substring(from);
		return resultSql;
	}
	/**
	 * Only trailing spaces are removed, not tabs; an empty or all-space input gives "".
	 */
	public synchronized static String rightTrim(String inp) throws Exception {
		int t=inp.length()-1;
		while (t>=0 && inp.charAt(t)==' ') t--;
		if (t<0) return "";
		return inp.substring(0,t+1);
	}
	public synchronized static String fixNewLine(String inp) {
		if (inp==null) return null;
		StringBuffer result=new StringBuffer();
		for (char element : inp.toCharArray()) {
			if (!( 
					(element=='\b') ||
					(element=='\t') ||
					(element=='\n') ||
					(element=='\f') ||
					(element=='\r')
					))
				result.append(element);
		}
		return result.toString();
	}
	/**
	 * Replaces $0$, $1$ and so on with the matching entry of parms; placeholders whose index is
	 * past the array's length stay in the text.
	 */
	public synchronized static String setParameters(String inp, String[] parms) {
		if (inp==null) return null;
		if (parms==null||parms.length==0) return inp;
		String out= new String(inp);
		for (int i=0;i<parms.length;i++) {
			String p="$"+i+"$";
			if (out.indexOf(p)>=0) out=out.replace(p, parms[i]);
		}
		return out;
	}
	/**
	 * Splits the select list on commas. For example, 'CODCLI as "Cliente@CODCLI"' gives CODCLI and
	 * Cliente. An alias without @ is kept as written, quotes included. Returns null unless the
	 * text starts with lower-case "select ".
	 */
	public synchronized static String[][] loadNamLabFormSql(String sql) throws Exception {
		if (!sql.toLowerCase().startsWith("select ")) return null;
		int from=sql.toLowerCase().indexOf(" from ");
		String wrk=sql.substring(7,from);
		String[] wrk1=wrk.split(",");
		String[][] namLab=new String[wrk1.length][2];
		for (int i=0;i<wrk1.length;i++) {
			int j=wrk1[i].toLowerCase().indexOf(" as ");
			if (j<0) namLab[i][0]=namLab[i][1]=wrk1[i].trim();
			else {
				namLab[i][0]=wrk1[i].substring(0, j).trim();
				namLab[i][1]=wrk1[i].substring(j+4).trim();
				String[] wrk2=namLab[i][1].split("@");
				if (wrk2.length>1)
					if (wrk2[0].startsWith("\""))
						namLab[i][1]=wrk2[0].substring(1).trim();
					else
						namLab[i][1]=wrk2[0].trim();
			}
		}
		return namLab;
	}
	
}
