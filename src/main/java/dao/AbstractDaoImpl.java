/*
 * Maps annotated entity classes and plain maps onto JDBC insert, update, delete and select
 * statements for one database configured by URL and credentials. The entity methods read the table
 * name from @Entity and collect field values or @Id getters by reflection. They then delegate to
 * the table-and-map or table-and-condition overloads, which build the SQL (mostly through
 * SqlBuilder), bind every parameter as a string and execute it. A single connection, statement and
 * result set are kept in fields shared by all calls: a method that finds no connection opens one
 * and closes everything afterwards, while beginTransaction, commitTransaction and
 * rollbackTransaction let several calls share one connection. Select methods prepend foreign-key
 * join conditions read from INFORMATION_SCHEMA, and an "and2" marker in generated SQL is rewritten
 * to "where" when the table string contains "join", otherwise to "and".
 */
package dao;

import annotation.Column;
import annotation.Entity;
import annotation.Id;

import dataCase.ListMapEntityCase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AbstractDaoImpl implements IAbstractDao {
	/**
	 * Shared by every operation; null means the next call opens its own connection from url,
	 * userName and password and closes it when done.
	 */
	Connection connection = null;
	/**
	 * Reassigned by each method that runs a statement and released by close or commitTransaction,
	 * so only the most recent statement is held.
	 */
	PreparedStatement preparedStatement=null;
	ResultSet resultSet;
	private String url;
	private String userName;
	private String password;
	/**
	 * Set to true when a method opens the connection itself, which makes its finally block call
	 * close; beginTransaction sets it back to false so calls inside a transaction leave the
	 * connection open.
	 */
	boolean connectionOpened=false;
	
	public AbstractDaoImpl(){
		
	}
	/**
	 * Loads the JDBC driver class so DriverManager can locate it; a missing class is only printed,
	 * not rethrown.
	 */
	public AbstractDaoImpl(String driverClassName,String url,String userName,String password){
		this.url = url;
		this.userName = userName;
		this.password = password;
		try {
			Class.forName(driverClassName);
		
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Opens a fresh connection from the stored settings; on SQLException the error is printed and
	 * the field keeps its previous value.
	 */
	public void setConnection(){
		try {
			this.connection = DriverManager.getConnection(url, userName,password);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Inserts one row built from the entity's declared fields, using field names as column names
	 * and skipping fields whose value is null; every value is bound through toString as a string
	 * parameter. Returns true when at least one row is affected, false on zero rows or on
	 * SQLException.
	 */
	@Override
	public boolean save(Object entity) {		
		Class clazz = entity.getClass();
		// The class must carry @Entity; without it entityAnnotation is null and the next line
		// throws NullPointerException.
		Entity entityAnnotation = (Entity)clazz.getAnnotation(Entity.class);
		
		String tableName = entityAnnotation.name();
		
		// Opening here marks the connection as owned by this call so the finally block closes it;
		// an existing connection, such as one from beginTransaction, is reused and left open.
		if(this.connection == null){
			connectionOpened=true;
			this.setConnection();
		}	
		
		String fieldKeys = "";
		String fieldvalues = "";
		List<String> fieldvalues2 = new ArrayList<String>();
		Field[] fields=clazz.getDeclaredFields(); 
		// Column list, placeholders and values grow in the same order, so the n-th '?' binds the
		// n-th value. For fields id=3 and name=null with table user, the SQL becomes insert into
		// user (id) values(? ).
		for(Field field : fields){
			field.setAccessible(true);
			String key = field.getName();
			Object value = ListMapEntityCase.getFieldValueByFieldObject(field, entity);
			if(value == null){
				continue;
			}
			fieldKeys = fieldKeys + key+",";
			fieldvalues2.add(value.toString());
			fieldvalues = fieldvalues + "? ,";
		}
			
		// Drops the trailing comma; if every field was null both strings are empty and
		// substring(0,-1) throws StringIndexOutOfBoundsException.
		fieldKeys = fieldKeys.substring(0,fieldKeys.length()-1);	
		fieldvalues = fieldvalues.substring(0,fieldvalues.length()-1);	
		String sql = "insert into " + tableName + " ("+fieldKeys+") values("+fieldvalues+")";	
		
		if(tableName.indexOf("join")!=-1){
			sql = sql.replace("and2", "where");
		}else{
			sql = sql.replace("and2", "and");
		}
		System.out.println("sql:"+sql);
		int i =0;
		try {			
			preparedStatement=this.connection.prepareStatement(sql);
			String[] values = fieldvalues2.toArray(new String[0]);
			for(int j=0;j<values.length;j++){
					preparedStatement.setString(j+1, values[j]);		
			}
			
			i=preparedStatement.executeUpdate();
			
		} catch (SQLException e) {
			e.printStackTrace();			
		}finally{
			if(connectionOpened){
				this.close();
			}
		}			
		if( i > 0 ){
			return true;
		}
		return false;
	}
	
	/**
	 * Inserts one row from a column-to-value map; unlike save, null values are kept and passed to
	 * setString as null. Columns and values come from a single pass over keySet, so they line up
	 * in the map's iteration order. An empty map makes substring(0,-1) throw
	 * StringIndexOutOfBoundsException.
	 */
	@Override
	public boolean insert(String tableName, Map<String,Object> map) {
		if(this.connection == null){
			connectionOpened=true;
			this.setConnection();
		}		
		
		
		Iterator<String> iterator = map.keySet().iterator();
		String fieldKeys = "";
		String fieldvalues = "";
		List<String> fieldvalues2 = new ArrayList<String>();
		while (iterator.hasNext()){
			String key=iterator.next();			
			fieldKeys = fieldKeys + key+",";
			
			Object value = map.get(key); 
			
			fieldvalues2.add(value==null?null:value.toString());
			fieldvalues = fieldvalues + "? ,";
		}

		fieldKeys = fieldKeys.substring(0,fieldKeys.length()-1);	
		fieldvalues = fieldvalues.substring(0,fieldvalues.length()-1);	
		
		String sql = "insert into " + tableName + " ("+fieldKeys+") values("+fieldvalues+")";	
		
		if(tableName.indexOf("join")!=-1){
			sql = sql.replace("and2", "where");
		}else{
			sql = sql.replace("and2", "and");
		}
		
		System.out.println("sql:"+sql);
		int i =0;
		try {			
			preparedStatement=this.connection.prepareStatement(sql);
			String[] values = fieldvalues2.toArray(new String[0]);
			for(int j=0;j<values.length;j++){
					preparedStatement.setString(j+1, values[j]);		
			}
			
			i=preparedStatement.executeUpdate();
			
		} catch (SQLException e) {
			e.printStackTrace();			
		}finally{
			if(connectionOpened){
				this.close();
			}
		}			
		if( i > 0 ){
			return true;
		}
		return false;
		
	}
	
	@Override
	public boolean delete(Object entity) {	
		String condition = "";
		Class clazz = entity.getClass();
		Entity entityAnnotation = (Entity)clazz.getAnnotation(Entity.class);
		
		String tableName = entityAnnotation.name();
		
		Method[] methods = clazz.getDeclaredMethods();//得到类中的方法  
	    
		for(Method method:methods){
		   Id id=  method.getAnnotation(Id.class);
			if(id!=null){
				String idName = ListMapEntityCase.getPropertyNameByMethodName(method.getName());
			 	 Object result = ListMapEntityCase.invorkByMethod(entity, method,null);
			 	condition = condition + (condition.equals("")?"":" and ") + idName+"="+SqlBuilder.toSqlLiteral(result);
			}
		}
		
		return delete(tableName,condition);
	}
	/**
	 * SqlBuilder returns an array whose element 0 is the SQL and whose remaining elements are
	 * parameter values to bind in order; a null element 1 means nothing is bound.
	 */
	@Override
	public boolean delete(String tableName,String condition) {
		
		
		if(this.connection == null){
			connectionOpened=true;
			this.setConnection();
		}				
		SqlBuilder sqlBuilder = new SqlBuilder();
		 
		String[] sqlArray = sqlBuilder.createDleteSql_values(tableName,condition);
		String sql = sqlArray[0];
		
		if(tableName.indexOf("join")!=-1){
			sql = sql.replace("and2", "where");
		}else{
			sql = sql.replace("and2", "and");
		}
		System.out.println("sql:"+sql);
		int i =0;
		try {			
			preparedStatement=this.connection.prepareStatement(sql);
			// A null condition executes the statement without binding any parameters.
			if(condition==null){
				i=preparedStatement.executeUpdate();
			}else{
				String[] values=null;
				if(sqlArray[1]!=null){
					values = Arrays.copyOfRange(sqlArray, 1, sqlArray.length);
					for(int j=0;j<values.length;j++){
							preparedStatement.setString(j+1, values[j]);					
					}
				}
				
				i=preparedStatement.executeUpdate();				
			}
		} catch (SQLException e) {
			e.printStackTrace();			
		}finally{
			if(connectionOpened){
				this.close();
			}
		}			
		// True only when the driver reports at least one affected row; a printed SQLException
		// leaves i at 0 and yields false.
		if( i > 0 ){
			return true;
		}
		return false;
	}
	
	@Override
	public boolean update(Object entity) {
		String condition = "";
		Class clazz = entity.getClass();
		Entity entityAnnotation = (Entity)clazz.getAnnotation(Entity.class);
		
		String tableName = entityAnnotation.name();
		Method[] methods = clazz.getDeclaredMethods();//得到类中的方法  
		
		for(Method method:methods){
			   Id id=  method.getAnnotation(Id.class);
				if(id!=null){
					 String idName = ListMapEntityCase.getPropertyNameByMethodName(method.getName());
					 Object result = ListMapEntityCase.invorkByMethod(entity, method,null);
					 condition = condition + (condition.equals("")?"":" and ") + idName+"="+SqlBuilder.toSqlLiteral(result);
				}
		}			
		Map<String, Object> map = ListMapEntityCase.getMapByEntity(entity);
	
		return update(tableName,map,condition);
	}
	/**
	 * Nothing is executed when condition is null, so the call returns false while still opening
	 * and closing a connection if none was set.
	 */
	@Override
	public boolean update(String tableName, Map<String, Object> map, String condition) {
		
		if(this.connection == null){
			connectionOpened=true;
			this.setConnection();
		}	
		
		SqlBuilder sqlBuilder = new SqlBuilder();
		String[] sqlArray = sqlBuilder.createUpdateSql_values(tableName,map,condition); 
		String sql = sqlArray[0];
		int i =0;
		try {
			if(condition!=null){
				
				if(tableName.indexOf("join")!=-1){
					sql = sql.replace("and2", "where");
				}else{
					sql = sql.replace("and2", "and");
				}
				System.out.println("sql:"+sql);
				
				preparedStatement=this.connection.prepareStatement(sql);
				String[] values =null;
				if(sqlArray[1]!=null){
					values = Arrays.copyOfRange(sqlArray, 1, sqlArray.length);
					for(int j=0;j<values.length;j++){
						preparedStatement.setString(j+1, values[j]);					
					}
				}
				
				i=preparedStatement.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();			
		}finally{
			if(connectionOpened){
				this.close();
			}
		}			
		if( i > 0 ){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns null for a null condition or when no row matches; otherwise selects one column per
	 * declared field and hands the resulting map to ListMapEntityCase for conversion.
	 */
	@Override
	public <T> T getEntity(Class<T> dtoClass, String condition) {
		
		if(condition==null){
			return null;
		}
		Entity entityAnnotation = dtoClass.getAnnotation(Entity.class);
		
		String tableName = entityAnnotation.name();		
		Field[] fieldarray =dtoClass.getDeclaredFields();
		String fields = "";
		for(Field field: fieldarray){
			// A @Column name is selected with an alias formed by replacing dots with underscores,
			// e.g. user.name becomes 'user.name user_name'; other fields select their own name.
			Column column = field.getAnnotation(Column.class);
			String propertyName="";
			if(column!=null){
				propertyName= column.name();
				propertyName = propertyName+" "+propertyName.replace(".", "_");
			}else{
				propertyName = field.getName();
			}
			fields  = fields + propertyName+",";
		}
		
		// Removes the trailing comma; a class with no declared fields makes this throw
		// StringIndexOutOfBoundsException.
		fields = fields.substring(0, fields.length()-1);
		Map<String,Object> map=getMap(tableName,fields,condition);
		if( map == null){
			return null;
		}
		T t=ListMapEntityCase.getEntityByMap(map,dtoClass);
		
		return t;
	}
	/**
	 * Builds the same column list as getEntity, but a null condition is allowed and passed on, so
	 * getMaps may fall back to the join condition or select without one.
	 */
	@Override
	public <T> List<T> getEntitys(Class<T> dtoClass, String condition) {
		Entity entityAnnotation = dtoClass.getAnnotation(Entity.class);
		String tableName = entityAnnotation.name();		
		Field[] fieldarray =dtoClass.getDeclaredFields();
		String fields = "";
		for(Field field: fieldarray){
			Column column = field.getAnnotation(Column.class);
			String propertyName="";
			if(column!=null){
				propertyName= column.name();
				propertyName = propertyName+" "+propertyName.replace(".", "_");
			}else{
				propertyName = field.getName();
			}
			fields  = fields + propertyName+",";
		}
		fields = fields.substring(0, fields.length()-1);
		List<Map<String, Object>> maps = getMaps(tableName, fields, condition);
		return ListMapEntityCase.getEntitysByMaps(maps,dtoClass);
	}
	/**
	 * Paged variant: start and pageSize go to the paged getMaps, which returns null if either is
	 * null, and that result is passed on to getEntitysByMaps.
	 */
	@Override
	public <T> List<T> getEntitys(Class<T> dtoClass, String condition,String start,String pageSize) {
		Entity entityAnnotation = dtoClass.getAnnotation(Entity.class);
		
		String tableName = entityAnnotation.name();		
		Field[] fieldarray =dtoClass.getDeclaredFields();
		String fields = "";
		for(Field field: fieldarray){
			Column column = field.getAnnotation(Column.class);
			String propertyName="";
			if(column!=null){
				propertyName= column.name();
				propertyName = propertyName+" "+propertyName.replace(".", "_");
			}else{
				propertyName = field.getName();
			}
			fields  = fields + propertyName+",";
		}
		
		fields = fields.substring(0, fields.length()-1);
		List<Map<String,Object>> maps = getMaps(tableName,fields,condition,start,pageSize);
		
		return ListMapEntityCase.getEntitysByMaps(maps,dtoClass);
	}
	
	/**
	 * Reads the named field from a newly created instance of c, not from an existing object, so
	 * the result is whatever the no-argument constructor or field initializer leaves there. Any
	 * reflection failure is printed and null is returned.
	 */
	public Object getPropertyValueByName(Class<?> c,String propertyName){
		Object object = null;
		try {
			Field field = c.getDeclaredField(propertyName);
			field.setAccessible(true);
			object = field.get(c.newInstance());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Returns null for a null condition. Otherwise any foreign-key join condition found for the
	 * tables in tableName is prepended with ' and2 ', which the rewrite below turns into 'where'
	 * or 'and'.
	 */
	@Override
	public Map<String, Object> getMap(String tableName,String fields,String condition) { 
		if(condition==null){
			return null;
		}else if(!this.getCondition(tableName).equals("")){
			condition=this.getCondition(tableName)+" and2 "+condition;
		}
		if(this.connection == null){
			connectionOpened=true;
			this.setConnection();
		}	
		SqlBuilder sqlBuilder = new SqlBuilder(); 

		String[] sqlArray = sqlBuilder.createSelectSql_values(tableName,fields,condition,null,null,this.connection);

		String[] fieldNames = null;		

		// With '*' the column names come from the builder's globalfields, read after
		// createSelectSql_values has run; otherwise they are the comma-separated select items as
		// written, aliases included, and become the map keys.
		if(fields.trim().equals("*")){			
			fieldNames =sqlBuilder.globalfields; 
		}else{
			fieldNames = fields.split(",");
		}
		String sql = sqlArray[0];

		Map<String,Object > map = null;
		try {
			if(tableName.indexOf("join")!=-1){
				sql = sql.replace("and2", "where");
			}else{
				sql = sql.replace("and2", "and");
			}
			System.out.println("sql:"+sql);
			preparedStatement=this.connection.prepareStatement(sql);
			String[] values =null;
			if(sqlArray[1]!=null){
				values = Arrays.copyOfRange(sqlArray, 1, sqlArray.length);
				for(int j=0;j<values.length;j++){
					preparedStatement.setString(j+1, values[j]);					
				}
			}
			
			resultSet = preparedStatement.executeQuery();
			// Each row replaces the map, so when several rows match only the last one is returned;
			// with no rows the result stays null. Values are read by position k+1, so fieldNames
			// must follow the select column order.
			while(resultSet.next()){
				map = new HashMap<String,Object>();
				for(int k=0;k<fieldNames.length;k++){
					map.put(fieldNames[k], resultSet.getObject(k+1));
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(connectionOpened){
				this.close();
			}
		}

		return map;
	}
	/**
	 * A null condition becomes the join condition for the tables, or null when there is none; a
	 * non-null condition gets the join condition prepended with ' and2 '. Each row becomes a map
	 * keyed by fieldNames in select order; an empty list is returned on no rows or on
	 * SQLException.
	 */
	@Override
	public List<Map<String, Object>> getMaps(String tableName,String fields,String condition) {
		if(condition==null){
			condition=this.getCondition(tableName);
			if(condition.trim().equals("")){
				condition = null;
			}
		}else if(!this.getCondition(tableName).equals("")){
			condition=this.getCondition(tableName)+" and2 "+condition;
		}
		if(this.connection == null){
			connectionOpened=true;
			this.setConnection();
		}	
		SqlBuilder sqlBuilder = new SqlBuilder(); 

		String[] sqlArray = sqlBuilder.createSelectSql_values(tableName,fields,condition,null,null,this.connection);

		String[] fieldNames = null;		

		if(fields.trim().equals("*")){			
			fieldNames =sqlBuilder.globalfields; 
		}else{
			fieldNames = fields.split(",");
		}
		String sql = sqlArray[0];

		Map<String,Object > map = null;
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		try {
			// With a condition, the elements after the SQL in sqlArray are bound as string
			// parameters; the else branch runs the statement with no binding.
			if(condition!=null){
				if(tableName.indexOf("join")!=-1){
					sql = sql.replace("and2", "where");
				}else{
					sql = sql.replace("and2", "and");
				}
				System.out.println("sql:"+sql);
				String[] values =null;
				if(sqlArray[1]!=null){
					values = Arrays.copyOfRange(sqlArray, 1, sqlArray.length);
				}
				
				
				if(tableName.indexOf("join")!=-1){
					sql = sql.replace("and2", "where");
				}else{
					sql = sql.replace("and2", "and");
				}
				preparedStatement=this.connection.prepareStatement(sql);
				if(values!=null){
					for(int j=0;j<values.length;j++){
						preparedStatement.setString(j+1, values[j]);					
					}
				}
				
				resultSet = preparedStatement.executeQuery();
				while(resultSet.next()){
					map = new HashMap<String,Object>();
					for(int k=0;k<fieldNames.length;k++){
						map.put(fieldNames[k], resultSet.getObject(k+1));
					}
					list.add(map);
				}
			}else{
				if(tableName.indexOf("join")!=-1){
					sql = sql.replace("and2", "where");
				}else{
					sql = sql.replace("and2", "and");
				}
				System.out.println("sql:"+sql);
				preparedStatement=this.connection.prepareStatement(sql);
				resultSet = preparedStatement.executeQuery();
				while(resultSet.next()){
					map = new HashMap<String,Object>();
					for(int k=0;k<fieldNames.length;k++){
						map.put(fieldNames[k], resultSet.getObject(k+1));
					}
					list.add(map);
				}
			}


		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(connectionOpened){
				this.close();
			}
		}

		return  list;
	}
	
	/**
	 * Start and pageSize are checked only after the join condition has been computed, so the
	 * INFORMATION_SCHEMA lookup still runs before null is returned for a missing page argument.
	 */
	@Override
	public List<Map<String, Object>> getMaps(String tableName,String fields, String condition,String start,String pageSize) {
		
		if(condition==null){
			condition=this.getCondition(tableName);
			if(condition.trim().equals("")){
				condition = null;
			}
		}else if(!this.getCondition(tableName).equals("")){
			condition=this.getCondition(tableName)+" and2 "+condition;
		}
		if(start==null){
			return null;
		}else if(pageSize==null){
			return null;
		}
		if(this.connection == null){
			connectionOpened=true;
			this.setConnection();
		}
		String connectionUrl="";
		String[] sqlArray =null;
		try {
			connectionUrl=this.connection.getMetaData().getURL();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		// start and pageSize are passed as strings to SqlBuilder together with the live connection
		// to build the paged SQL.
		sqlArray=sqlBuilder.createSelectSql_values(tableName,fields,condition,start,pageSize,connection);
		
		String[] fieldNames = null;
		if(fields.trim().equals("*")){
			fieldNames =sqlBuilder.globalfields;
		}else{
			fieldNames = fields.split(",");
		}
		String sql = sqlArray[0];

		Map<String, Object> map = null;
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		try {
			if(condition!=null){
				if(tableName.indexOf("join")!=-1){
					sql = sql.replace("and2", "where");
				}else{
					sql = sql.replace("and2", "and");
				}
				System.out.println("sql:"+sql);
				String[] values =null;
				if(sqlArray[1]!=null){
					values = Arrays.copyOfRange(sqlArray, 1, sqlArray.length);
				}
				
				preparedStatement=this.connection.prepareStatement(sql);
				if(values!=null){
					for(int j=0;j<values.length;j++){
						preparedStatement.setString(j+1, values[j]);					
					}
				}
				resultSet = preparedStatement.executeQuery();
				while(resultSet.next()){
					map = new HashMap<String,Object>();
					for(int k=0;k<fieldNames.length;k++){
						map.put(fieldNames[k], resultSet.getObject(k+1));
					}
					list.add(map);
				}
			}else{
				if(tableName.indexOf("join")!=-1){
					sql = sql.replace("and2", "where");
				}else{
					sql = sql.replace("and2", "and");
				}
				System.out.println("sql:"+sql);
				preparedStatement=this.connection.prepareStatement(sql);
				resultSet = preparedStatement.executeQuery();
				while(resultSet.next()){
					map = new HashMap<String,Object>();
					for(int k=0;k<fieldNames.length;k++){
						map.put(fieldNames[k], resultSet.getObject(k+1));
					}
					list.add(map);
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(connectionOpened){
				this.close();
			}
		}
		return list;
	}

	/**
	 * Opens a new connection with auto-commit off and clears connectionOpened so later operations
	 * do not close it; the work is ended with commitTransaction or rollbackTransaction.
	 */
	public void beginTransaction() {
		try {
			connection = DriverManager.getConnection(url, userName,password);
			connection.setAutoCommit(false);
			connectionOpened=false;
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public Connection getConnection() {

		return this.connection;
	}
	/**
	 * Releases result set, statement and connection in that order and nulls each field, so the
	 * next operation sees a null connection and opens a new one.
	 */
	public void close(){
		try {
			if( resultSet != null){
				resultSet.close();
				resultSet = null;
			}
			if( preparedStatement != null){
				preparedStatement.close();
				preparedStatement = null;
			}
			if(connection != null){
				connection.close();
				connection = null;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}
	/**
	 * Injecting a connection makes later operations reuse it; connectionOpened is left unchanged,
	 * so whether they close it depends on its current value.
	 */
	public void setConnection(Connection connection) {
		this.connection=connection;
	}

	/**
	 * Commits, then releases the same resources as close.
	 */
	public void commitTransaction() {
		try {
			this.connection.commit();
			if( resultSet != null){
				resultSet.close();
				resultSet = null;
			}
			if( preparedStatement != null){
				preparedStatement.close();
				preparedStatement = null;
			}
			if(connection != null){
				connection.close();
				connection = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Rolls back but keeps the connection and statement open; releasing them needs a separate
	 * close call.
	 */
	public void rollbackTransaction() {
		try {
			this.connection.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Lists the foreign keys of tableName in the current catalog: one map per KEY_COLUMN_USAGE row
	 * with a non-null REFERENCED_TABLE_NAME, holding the referencing column and the referenced
	 * table and column. The catalog is read before switching to INFORMATION_SCHEMA because the USE
	 * statement changes it, and 'use catalog' afterwards restores the schema that other queries
	 * run against.
	 */
	private List<Map<String,Object>> getConstraintMessage(String tableName){
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();

		if(this.connection == null){
			connectionOpened=true;
			this.setConnection();
		}	
		String catalog="";
		try {
			catalog = this.connection.getCatalog();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		// This local result set shadows the field, so close does not see it; it is closed at the
		// end of the try block.
		ResultSet resultSet = null;
		try {
			Statement statement = this.connection.createStatement();

			statement.execute("use INFORMATION_SCHEMA;");

			PreparedStatement query = this.connection.prepareStatement(
					"select TABLE_NAME,REFERENCED_TABLE_NAME,COLUMN_NAME,REFERENCED_COLUMN_NAME "
							+"from KEY_COLUMN_USAGE where table_name = ? "
							+"and TABLE_SCHEMA=? and REFERENCED_TABLE_NAME is not null");
			query.setString(1, tableName);
			query.setString(2, catalog);
			resultSet = query.executeQuery();
			while(resultSet.next()){
				Map<String,Object> map = new HashMap<String, Object>();					
				map.put("TABLE_NAME", resultSet.getObject("TABLE_NAME"));
				map.put("REFERENCED_TABLE_NAME", resultSet.getObject("REFERENCED_TABLE_NAME"));
				map.put("COLUMN_NAME", resultSet.getObject("COLUMN_NAME"));	
				map.put("REFERENCED_COLUMN_NAME", resultSet.getObject("REFERENCED_COLUMN_NAME"));
				list.add(map);
			}

			statement.execute("use "+catalog);
			resultSet.close();
			query.close();
			statement.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}
	
	/**
	 * Derives join equalities from foreign keys between neighbouring names in a table string.
	 * Commas become spaces, the words join, left, right, outer and inner are removed, and the rest
	 * is split on whitespace; for each name, every foreign key that references the next name adds
	 * name.column=next.refcolumn. For 'orders left join customer' with orders.customer_id
	 * referencing customer.id, the result is 'orders.customer_id=customer.id '.
	 */
	public String getCondition(String tablestr){
		
		String[] tables = tablestr.replace(",", " ").replaceAll("\\b(join|left|right|outer|inner)\\b", "").split("[\\s]+");  
		
		String condition = "";
		for(int i=0;i<tables.length;i++){
			String tableName = tables[i];
			if(i<tables.length-1){
				String nextTableName = tables[i+1];
				List<Map<String,Object>> list = this.getConstraintMessage(tableName);
				for(Map<String,Object> map:list){
					String REFERENCED_TABLE_NAME= map.get("REFERENCED_TABLE_NAME").toString();					
					if(nextTableName.equals(REFERENCED_TABLE_NAME)){
						String COLUMN_NAME = map.get("COLUMN_NAME").toString();						
						String REFERENCED_COLUMN_NAME = map.get("REFERENCED_COLUMN_NAME").toString();						
						condition +=tableName+"."+COLUMN_NAME+"="+nextTableName+"."+REFERENCED_COLUMN_NAME + " and ";
					}
				}
			}
		}
		// Strips the trailing 'and ' left by the last term, keeping the space before it; with no
		// foreign keys found the empty string is returned, which callers treat as no join
		// condition.
		if(condition.length()>=4){
			condition = condition.substring(0, condition.length()-4);
		}
		
		return condition;
	}

}
