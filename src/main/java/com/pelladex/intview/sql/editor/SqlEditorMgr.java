/*
 * Loads and saves one long text stored as a sequence of rows of an updatable result set that share
 * a key, the text split into pieces of the value column's size. The query is built by appending a
 * key filter, and an ordering by the counter when enabled, to the configured SQL. loadData reads
 * the column metadata into the shared column descriptors and checks them, so it has to run before
 * save, which uses those descriptors to overwrite, insert and delete rows. Additional configured
 * columns get fixed values on every written row.
 */
package com.pelladex.intview.sql.editor;

import com.pelladex.intview.commons.Tuple;
import com.pelladex.intview.sql.SqlAgent;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SqlEditorMgr
{
//	si suppone che la sql restituisca un recordset aggiornabile con 2 campi obbligatori e 1 facoltativo
//	il campo chiave
//	il campo contenente il testo
//	il contatore (facoltativo), si suppone sia un campo numerico non decimale

	private final SqlAgent agent;
	private final String sql;
	private final String keyFld;
	private final String valueFld;
	private final boolean counterEnabled;
	private final String counterFld;
	private final String keyTxt;
	private final Map<String, String> addFields;
	/**
	 * Indexed 0 key, 1 value, 2 counter; null until initSql fills it from the metadata.
	 */
	private Column[] sqlCols=null;
	private List<Tuple<Column, String>> sqlAddCols=null;

	public SqlEditorMgr(SqlAgent agent, String sql, String keyFld, String valueFld, boolean counterEnabled,
					String counterFld, Map<String, String> addFields, String keyTxt)
	{
		this.agent=agent;
		this.sql=sql;
		this.keyFld=keyFld;
		this.valueFld=valueFld;
		this.counterEnabled=counterEnabled;
		this.counterFld=counterFld;
		this.keyTxt=keyTxt;
		this.addFields=addFields;
	}

	/**
	 * Concatenates the value column of every matching row, in counter order when the counter is
	 * enabled, and as a side effect initialises the column descriptors that save depends on.
	 */
	public String loadData() throws Exception
	{
		ResultSet rs=null;
		StringBuilder sb=new StringBuilder();

		try
		{
			rs=agent.executeSelect(buildSql(), false);
			initSql(rs.getMetaData());
			while(rs.next())
			{
				sb.append(rs.getString(sqlCols[1].colNo));
			}
		}
		finally
		{
			if(rs!=null)
			{
				agent.closeSelect(rs);
			}
		}

		return sb.toString();
	}

	/**
	 * Matches each result column by exact name; a column taken as key, value or counter is not
	 * also treated as an additional field, and a repeated name keeps the last match.
	 */
	private void initSql(ResultSetMetaData metaData) throws SQLException
	{
		sqlCols=new Column[3];
		sqlAddCols=new ArrayList<>();

		for(int i=1; i<=metaData.getColumnCount(); i++)
		{
			String name=metaData.getColumnName(i);
			int c=-1;
			if(name.equals(keyFld))
			{
				c=0;
			}
			else if(name.equals(valueFld))
			{
				c=1;
			}
			else if(counterEnabled&&name.equals(counterFld))
			{
				c=2;
			}
			else if(addFields.containsKey(name))
			{
				sqlAddCols.add(new Tuple<SqlEditorMgr.Column, String>(new Column(i,
								metaData.getColumnType(i),
								metaData.getPrecision(i),
								metaData.getScale(i)),
								addFields.get(name)));
			}

			if(c>=0)
			{
				sqlCols[c]=new Column(i, metaData.getColumnType(i),
					metaData.getPrecision(i),metaData.getScale(i));
			}
		}

		checkSql();
	}

	/**
	 * Requires key and value columns, a CHAR or VARCHAR value, and, when enabled, a counter of
	 * scale 0 with an integer or decimal/numeric type.
	 */
	private void checkSql()
	{
		for(int i=0; i<sqlCols.length; i++)
		{
			if(sqlCols[i]==null)
			{
				if(i==0)
				{
					throw new RuntimeException("Sql formattato in modo non corretto manca nella select il campo chiave");
				}
				else if(i==1)
				{
					throw new RuntimeException("Sql formattato in modo non corretto manca nella select il campo valore");
				}
				else if(i==2&&counterEnabled)
				{
					throw new RuntimeException("Sql formattato in modo non corretto manca nella select il campo contatore");
				}
			}

			if(i==1&&sqlCols[i].type!=Types.VARCHAR&&sqlCols[i].type!=Types.CHAR)
			{
				throw new RuntimeException("Tipo di dato non valido per il contenuto");
			}

			if(counterEnabled&&(i==2&&(sqlCols[i].scale!=0||(sqlCols[i].type!=Types.BIGINT
					&&sqlCols[i].type!=Types.DECIMAL&&sqlCols[i].type!=Types.INTEGER
					&&sqlCols[i].type!=Types.NUMERIC&&sqlCols[i].type!=Types.TINYINT))))
			{
				throw new RuntimeException("Tipo di dato non valido per il contatore");
			}
		}
	}

	/**
	 * For sql "select k,v,n from t", key field k and text a'b this gives "select k,v,n from t
	 * where k='a''b' order by n"; an existing " where " (any case) switches the joiner to " and ".
	 */
	private String buildSql()
	{
		StringBuilder builder=new StringBuilder(sql);

		if(sql.toLowerCase().contains(" where "))
		{
			builder.append(" and ");
		}
		else
		{
			builder.append(" where ");
		}

		builder.append(keyFld);
		builder.append("='");
		// raddoppio gli apici per non alterare la sql
		builder.append(keyTxt==null?null:keyTxt.replace("'", "''"));
		builder.append("'");
		// i pezzi del testo nell'ordine del contatore
		if(counterEnabled)
		{
			builder.append(" order by ");
			builder.append(counterFld);
		}

		return builder.toString();
	}

	/**
	 * Equality and hash use only the outer manager and the column number; type, precision and
	 * scale are ignored.
	 */
	private class Column
	{
		private final int colNo;
		private final int type;
		private final int precision;
		private final int scale;

		Column(int colNo, int type, int precision, int scale)
		{
			this.colNo=colNo;
			this.type=type;
			this.precision=precision;
			this.scale=scale;
		}

		@Override
		public int hashCode()
		{
			final int prime=31;
			int result=1;
			result=prime*result+getOuterType().hashCode();
			result=prime*result+colNo;
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(this==obj)
			{
				return true;
			}
			if(obj==null)
			{
				return false;
			}
			if(getClass()!=obj.getClass())
			{
				return false;
			}
			Column other=(Column)obj;
			if(!getOuterType().equals(other.getOuterType()))
			{
				return false;
			}
			if(colNo!=other.colNo)
			{
				return false;
			}
			return true;
		}

		private SqlEditorMgr getOuterType()
		{
			return SqlEditorMgr.this;
		}
	}

	/**
	 * Walks existing rows in counter order, overwriting each with the next piece and renumbering
	 * the counter from 1; once rows run out, the rest are inserted, and rows beyond the piece
	 * count are deleted, e.g. 5 stored rows and 3 pieces leave rows 4 and 5 deleted.
	 */
	public void save(String text) throws Exception
	{
		List<String> data=parseData(text);

		ResultSet rs=null;
		try
		{
			int count=0;
			boolean found=true;
			rs=agent.executeSelect(buildSql(), true);
			for(String str:data)
			{
				// Short-circuits once no row was found, so the cursor is not advanced again and
				// every remaining piece becomes an insert.
				if(!found||!(found=rs.next()))
				{
					rs.moveToInsertRow();
					rs.updateString(sqlCols[0].colNo, keyTxt);
					rs.updateString(sqlCols[1].colNo, str);
					if(counterEnabled)
					{
						rs.updateInt(sqlCols[2].colNo, ++count);
					}

					setAddValues(rs);

					rs.insertRow();
				}
				else
				{
					rs.updateString(sqlCols[1].colNo, str);
					if(counterEnabled)
					{
						rs.updateInt(sqlCols[2].colNo, ++count);
					}

					setAddValues(rs);

					rs.updateRow();
				}
			}

			while(rs.next())
			{
				rs.deleteRow();
			}
		}
		finally
		{
			if(rs!=null)
			{
				agent.closeSelect(rs);
			}
		}
	}

	/**
	 * Converts each configured string to the column's SQL type; BIGINT goes through BigDecimal,
	 * other unlisted types go as the raw string, and a malformed number throws.
	 */
	private void setAddValues(ResultSet rs) throws SQLException
	{
		for(Tuple<Column, String> c:sqlAddCols)
		{
			int idx=c.getA().colNo;
			String v=c.getB();
			switch(c.getA().type)
			{
				case Types.VARCHAR:
				case Types.CHAR:
					rs.updateString(idx, v);
					break;
				case Types.BIGINT:
				case Types.DECIMAL:
					rs.updateBigDecimal(idx, new BigDecimal(v));
					break;
				case Types.INTEGER:
					rs.updateInt(idx, Integer.parseInt(v));
					break;
				case Types.FLOAT:
					rs.updateFloat(idx, Float.parseFloat(v));
					break;
				case Types.DOUBLE:
					rs.updateDouble(idx, Double.parseDouble(v));
					break;
				default:
					rs.updateObject(idx, v);
					break;
			}
		}
	}

	/**
	 * Cuts the text into pieces of the value column's precision; the cap is that size times the
	 * largest counter the counter column can hold, or one piece with no counter.
	 */
	private List<String> parseData(String text)
	{
		int len=sqlCols[1].precision;
		// il contatore si scrive come int
		long totLen=(long)(counterEnabled?Math.min(Math.pow(10, sqlCols[2].precision-sqlCols[2].scale)-1, Integer.MAX_VALUE):1)*len;
		int txtLen=text==null?0:text.length();

		if(txtLen>totLen)
		{
			throw new RuntimeException(MessageFormat.format("" +
					"La lunghezza complessiva del testo {0} supera la lunghezza massima consentita {1}",
					txtLen, totLen));
		}

		List<String> vals=new Vector<>();

		// With len 4, "abcdefghij" gives "abcd", "efgh", "ij"; empty or null text gives no pieces,
		// so save deletes every row.
		for(int prg=0; prg<txtLen; prg+=len)
		{
			vals.add(text.substring(prg, Math.min(txtLen, len+prg)));
		}

		return vals;
	}
}
