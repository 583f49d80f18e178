/*
 * Builds SQL text for insert, update, delete and paged selects from table names, raw condition
 * fragments and column-to-value maps, then passes each statement through getNewSql_values, which
 * lifts every quoted literal into a parameter list and leaves a ? in its place. Paged selects pick
 * a MySQL, Oracle or SQL Server form from the connection URL. A * field list is expanded by
 * splitting the table expression into table names, reading each table's columns through the
 * connection and building an aliased column list, which also sets globalfields.
 */
package dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * the standard of sql
 */
public class SqlBuilder {
	/**
	 * Null until pieceTogetherFieldes runs; then holds the table_column aliases of the last
	 * expanded field list, shared by every later call on this instance.
	 */
	public String[] globalfields = null;
	/**
	 * the format oracle select of rollNumber pager  and genreate sql,meanwhile generate select sql's safe
	 * @param tableName
	 * @param fields
	 * @param condition
	 * @param start
	 * @param pageSize
	 * @return selectSql and selectParams
	 */
	public String[] createOracleSelectSql_values(String tableName,String fields,String condition, String start, String pageSize,Connection conn){
		String sql = "";
		if (condition == null) {
			sql = new StringBuilder(" select * from( select ").append(fields).append(",rownum rn  from ").append(tableName).append(")").toString();
		} else {
			sql = new StringBuilder(" select * from( select ").append(fields).append(",rownum rn  from ")
					.append(tableName).append(" where ").append(condition).append(")").toString();
		}
		// A table expression containing join takes the condition as its join clause, so the first
		// where becomes on; this runs before paging is appended, so the outer rn filter keeps its
		// where.
		if(tableName.indexOf("join")!=(-1)){sql = sql.replaceFirst(" where ", " on ");}
		if (start != null && pageSize != null) {
			int intStart = Integer.parseInt(start);
			int intPageSize = Integer.parseInt(pageSize);
			// Example: start 10 and pageSize 5 give end 15 and keep rows with rn 11 to 15.
			int end = intStart + intPageSize;
			sql = new StringBuilder(sql).append(" where rn<=").append(end).append(" and rn>").append(start).toString();
		}
		return getNewSql_values(sql);
	}
	
	public String[] createSqlServerSelectSql_values(String tableName,String fields,String condition, String start, String pageSize,Connection conn){
		// Row numbering orders by the first token of the first field, e.g. fields "a.id aid, b.x"
		// order by a.id.
		String sql = new StringBuilder("select ").append(fields).append(",ROW_NUMBER() OVER (ORDER BY ").append(fields.split(",")[0].split(" ")[0]).append(") as rn from ").append(tableName).toString();
		if (condition != null) {
			sql = new StringBuilder(sql).append(" where ").append(condition).toString();
		}
		if(tableName.indexOf("join")!=(-1)){sql = sql.replaceFirst(" where ", " on ");}
		if (start != null && pageSize != null) {
			// Paging wraps the numbered query; start 10 and pageSize 5 keep rn between 11 and 15,
			// so start counts the rows skipped.
			sql = new StringBuilder("select * from(").append(sql).append(") as a where rn between ").append(Integer.parseInt(start)+1).append(" and ").append(Integer.parseInt(start)+Integer.parseInt(pageSize)).toString();
		}
		return getNewSql_values(sql);
	}
	/**
	 * create insert sql and generate safe
	 * @param tableName
	 * @param fields_values
	 * @return
	 */
	public String[] createInsertSql_values(String tableName,Map<String,Object> fields_values){
		Iterator<String> fields = fields_values.keySet().iterator();
		String fieldses="";
		String valueses="";
		while(fields.hasNext()){
			String field = fields.next();
			Object value = fields_values.get(field);
			fieldses+=field+",";
			// Non-null values become quoted literals so getNewSql_values turns each into a
			// parameter; null stays bare SQL null and is not parameterized.
			valueses+=" "+(value==null?"null":toSqlLiteral(value))+" ,";
		}
		// Drops the trailing comma; an empty map leaves empty strings here and substring throws
		// StringIndexOutOfBoundsException.
		fieldses = fieldses.substring(0, fieldses.length()-1);
		valueses = valueses.substring(0, valueses.length()-1);
		String sql = new StringBuilder("insert into ").append(tableName).append("(").append(fieldses).append(")values(").append(valueses).append(")").toString();
		return getNewSql_values(sql);
	}
	/**
	 * create delete sql and generate safe
	 * @param tableName
	 * @param condition
	 * @return
	 */
	public String[] createDleteSql_values(String tableName,String condition){
		String sql = new StringBuilder("delete from ").append(tableName).toString();
		if(condition!=null){
		    sql = new StringBuilder(sql).append(" where ").append(condition).toString();
		}
		return getNewSql_values(sql);
	}
	/**
	 *  create update sql and generate safe
	 * @param tableName
	 * @param fields_values
	 * @param condition
	 * @return
	 */
	public String[] createUpdateSql_values(String tableName,Map<String,Object> fields_values,String condition){
		String sql =new StringBuilder("update ").append(tableName).append(" set ").toString();
		Iterator<String> fields = fields_values.keySet().iterator();
		while(fields.hasNext()){
			String field = fields.next();
			Object value = fields_values.get(field);
			// Each pair adds "field= 'value' ,"; for {a=1} the text becomes "update t set a= '1'
			// ,".
			sql =new StringBuilder(sql).append(field).append("= ").append(value==null?"null":toSqlLiteral(value)).append(" ,").toString();
		}
		// Removing only the last comma keeps the trailing space that the where below relies on,
		// giving "update t set a= '1' where id=2".
		sql = sql.substring(0, sql.length()-1);
		if(condition!=null){
			sql = new StringBuilder(sql).append("where ").append(condition).toString();
		}
		return getNewSql_values(sql);
	}
	
	public String[] createMySqlSelectSql_values(String tableName,String fields,String condition, String start, String pageSize,Connection conn){
		String sql = new StringBuilder("select ").append(fields).append(" from ").append(tableName).toString();
		if(condition!=null){
			sql = new StringBuilder(sql).append(" where ").append(condition).toString();
		}
		if(start!=null&&pageSize!=null){
			// MySQL limit takes offset then row count, so start 10 and pageSize 5 return rows 11
			// to 15.
			sql = new StringBuilder(sql).append(" limit ").append(start).append(",").append(pageSize).toString();
		}
		if(tableName.indexOf("join")!=(-1)){sql = sql.replaceFirst(" where ", " on ");}
		return getNewSql_values(sql);
	}
	
	public String[] createSelectSql_values(String tableName,String fields,String condition, String start, String pageSize,Connection conn){
		// A bare * is expanded to table.column alias pairs so columns from joined tables stay
		// apart under their table_column alias.
		if(fields.trim().equals("*")){
			fields=getAvailableFields(tableName,conn);
		}
		
		// Only when both bounds are null is the unpaged select built here; with just one null the
		// dialect method runs and skips paging.
		if(start==null&&pageSize==null){
			String sql = new StringBuilder("select ").append(fields).append(" from ").append(tableName).toString();
			if(condition!=null){
				sql = new StringBuilder(sql).append(" where ").append(condition).toString();
			}
			if(tableName.indexOf("join")!=(-1)){sql = sql.replaceFirst(" where ", " on ");}
			return getNewSql_values(sql);
		}

		
		try {
			// The dialect is chosen by substring of the JDBC URL, checked in the order mysql,
			// oracle, sqlserver.
			if(conn.getMetaData().getURL().indexOf("mysql")!=(-1)){
				return  createMySqlSelectSql_values(tableName, fields, condition, start, pageSize, conn);
			}else
			if(conn.getMetaData().getURL().indexOf("oracle")!=(-1)){
			    return createOracleSelectSql_values(tableName, fields, condition, start, pageSize, conn);
			}else
			if(conn.getMetaData().getURL().indexOf("sqlserver")!=(-1)){
			    return createSqlServerSelectSql_values(tableName, fields, condition, start, pageSize, conn);
				}
			} catch (SQLException e) {
			e.printStackTrace();
		}
		// Reached when no dialect matches the URL or the metadata lookup fails, so the caller gets
		// null instead of SQL.
		return null;
	}
	/**
	 * quote a value as an sql literal that getNewSql_values reads back as one parameter
	 * @param value
	 * @return
	 */
	public static String toSqlLiteral(Object value) {
		// Single quotes are doubled, so it's becomes 'it''s', which the pattern in
		// getNewSql_values reads as one literal.
		return "'"+String.valueOf(value).replace("'", "''")+"'";
	}
	/**
	 * generate the new sql,meanwhile  return the sql_values
	 * @param old
	 * @return
	 */
	public  String[] getNewSql_values(String old) {
		// Matches a quoted literal whose body is any non-quote character or a doubled quote, so an
		// escaped quote does not end it.
		Pattern p=Pattern.compile("'([^']|'')*'");
		Matcher m=p.matcher(old);
		List<String> values=new ArrayList<String>();
		int i=0;
	 while (m.find()) {
		 i++;
                 String group = m.group();
                 group = group.substring(1,group.length()-1).replace("''", "'");
                 values.add(group);
         }
	 old = m.replaceAll("?");
	 // Without literals the result still has two slots, holding the SQL and a null.
	 if(i==0){
		 String[] ss = new String[2];
		 ss[0] = old;
		 return ss;
	 }
	 values.add(0,old);
      // Example: "delete from t where a='x' and b='it''s'" returns ["delete from t where a=? and
      // b=?", "x", "it's"].
      return values.toArray(new String[0]);
   }
	/**
	 * split a from clause into its table names
	 * @param tableNames
	 * @return
	 */
    public List<String> getTableNames(String tableNames) {
	// Join keywords become commas so the from clause splits like a comma list; "a left join b"
	// becomes "a , , b" and yields [a, b].
	if (tableNames.indexOf("join") != (-1)) {
	    tableNames = tableNames.replaceAll("\\b(outer|join)\\b", ",");
	}
	if (tableNames.indexOf("left") != (-1)) {
	    tableNames = tableNames.replaceAll("\\bleft\\b", ",");
	}
	if (tableNames.indexOf("right") != (-1)) {
	    tableNames = tableNames.replaceAll("\\bright\\b", ",");
	}
	if (tableNames.indexOf("inner") != (-1)) {
	    tableNames = tableNames.replaceAll("\\binner\\b", ",");
	}
	String[] tableNameses = tableNames.split(",");
	List<String> listTableNames = new ArrayList<String>();
	for (String tableName : tableNameses) {
	    tableName = tableName.trim();
	    if (!tableName.equals(""))
		listTableNames.add(tableName);
	}
	return listTableNames;
    }

    /**
     * read the column names of every table
     * @param listTableNames
     * @param conn
     * @return
     */
    @SuppressWarnings("unused")
    public List<Map<String, List<String>>> getTableFields(List<String> listTableNames, Connection conn) {
	Statement statement = null;
	ResultSet resultSet = null;
	List<Map<String, List<String>>> list = new ArrayList<Map<String, List<String>>>();
	try {
	    statement = conn.createStatement();
	    for (String tableName : listTableNames) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		// Only the result set metadata is used to learn column names; the rows are not read.
		resultSet = statement.executeQuery(new StringBuilder("select * from ").append(tableName).toString());
		ResultSetMetaData md = resultSet.getMetaData();
		int columnCount = md.getColumnCount();
		List<String> fieldses = new ArrayList<String>();
		for (int i = 1; i < columnCount + 1; i++) {
		    String s = md.getColumnName(i);
		    fieldses.add(s);
		}
		// Each table gets its own one-entry map, so the list keeps the tables' order for
		// pieceTogetherFieldes.
		map.put(tableName, fieldses);
		list.add(map);
	    }
	} catch (SQLException e) {
	    // On failure the tables read so far are returned.
	    e.printStackTrace();
	} finally {
	    try {
		if (resultSet != null) {
		    resultSet.close();
		    resultSet = null;
		}
		if (statement != null) {
		    statement.close();
		    statement = null;
		}
	    } catch (SQLException e) {
		e.printStackTrace();
	    }
	}
	return list;
    }
    /**
     * join_table.fileds fileds_
     * @param listTableFields
     * @return
     */
    public  String pieceTogetherFieldes(List<Map<String,List<String>>> listTableFields){
    	String result = "";
    	String globalfield = "";
    	String globalfield_ = "";
    	for (Map<String, List<String>> tableName_fieldes : listTableFields) {
    		Iterator<String> tableNames = tableName_fieldes.keySet().iterator();
    		String tableName = tableNames.next();
    		List<String> fields = tableName_fieldes.get(tableName);
    		for (String field : fields) {
				// Example: table a with columns id and name gives "a.id a_id,a.name a_name,".
				result += tableName+"."+field +" "+tableName+"_"+field+",";
				globalfield+= tableName+"."+field +",";
				globalfield_ +=tableName+"_"+field+",";
			}
    	}
    	// With no columns at all these trims throw StringIndexOutOfBoundsException.
    	globalfield = globalfield.substring(0, globalfield.length()-1);
    	globalfield_ = globalfield_.substring(0, globalfield_.length()-1);
    	 globalfields = globalfield.split(",");
    	// globalfields ends up holding the aliases, e.g. [a_id, a_name].
    	globalfields = globalfield_.split(",");
    	result =  result.substring(0, result.length()-1);
    	return result;
    }
    
    public String getAvailableFields(String afterfrom,Connection conn){
    	List<String> list = getTableNames(afterfrom);
    	List<Map<String, List<String>>> l = getTableFields(list,conn);
    	return pieceTogetherFieldes(l);
    }
    
    
}
