/*
 * Maps classes marked with @Entity and @Column to SQL and runs the statements through one
 * JdbcTemplate. Query methods build a select column list by reflection. SqlBuilder then produces
 * the SQL plus its bind values, and ListMapEntityCase turns the result rows back into entities.
 * Write methods go the other way, from an entity to a value map and a condition built from its @Id
 * getters. When several tables are named, getCondition adds join conditions read from the
 * database's foreign-key metadata, and the "and2" marker left between conditions is resolved per
 * statement. Spring supplies the data source through setApplicationContext, so the template must
 * be set before any query runs.
 */
package springDao;

import annotation.Column;
import annotation.DataSourceId;
import annotation.Entity;
import annotation.Id;

import dao.IAbstractDao;
import dao.SqlBuilder;

import dataCase.ListMapEntityCase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class AbstractDaoImpl implements IAbstractDao, ApplicationContextAware {

	/**
	 * Built by setDataSource or assigned by setJdbcTemplate; every method that reaches the
	 * database goes through it, so it must be set first.
	 */
	private JdbcTemplate jdbcTemplate;
	
	Connection connection = null;

	boolean flag = false;
	
	public void setDataSource(BasicDataSource dataSource) {
		// Each call builds a fresh template and replaces any earlier one.
		jdbcTemplate = new JdbcTemplate(dataSource);
	}



	/**
	 * 无结果时返回null
	 */
	public <T> T getEntity(Class<T> dtoClass, String condition) {
		
		// A class without @Entity gives a null annotation here, and the next line throws. A field
		// annotated with column name "e.ename" adds "e.ename e_ename", aliasing the dotted name to
		// an underscore form, while an unannotated field sal adds just "sal". The trailing comma
		// is cut at the end, so a class with no declared fields makes substring throw.
		Entity e = dtoClass.getAnnotation(Entity.class);
		String tableName = e.name();
		
		//生成字段
		Field[] fArray = dtoClass.getDeclaredFields();
		String colStr = "";
		for (Field f : fArray) {
			Column c = f.getAnnotation(Column.class);
			String temp = "";
			if(c!=null){
				temp = c.name();
				temp=temp+" "+temp.replace(".", "_");
			}else{
				//若无注解,映射默认字段
				temp=f.getName();
			}
			
			colStr+=temp+",";
		}
		colStr=colStr.substring(0, colStr.length()-1);
		
		// getMap gives null both for no row and for several rows, because queryForMap reports
		// either as a DataAccessException.
		Map<String, Object> map = getMap(tableName, colStr, condition);
		if(map==null)return null;
		T dto = ListMapEntityCase.getEntityByMap(map, dtoClass); 
		return dto;
	}

	/**
	 * 默认所有字段
	 * @param dtoClass
	 * @param condition
	 * @return
	 */
	public <T> List<T> getEntitys(Class<T> dtoClass, String condition) {
		
		// Same column list as getEntity; with a null condition only the implicit join condition
		// from getMaps filters the rows.
		Entity e = dtoClass.getAnnotation(Entity.class);
		String tableName = e.name();
		
		//生成字段
		Field[] fArray = dtoClass.getDeclaredFields();
		String colStr = "";
		for (Field f : fArray) {
			Column c = f.getAnnotation(Column.class);
			String temp = "";
			if(c!=null){
				temp = c.name();
				temp=temp+" "+temp.replace(".", "_");
			}else{
				//若无注解,映射默认字段
				temp=f.getName();
			}
			
			colStr+=temp+",";
		}
		colStr=colStr.substring(0, colStr.length()-1);
		
		//总list
		List<Map<String, Object>> mapList = this.getMaps(tableName, colStr, condition);
		
		//列表中map数据转成entity,并加入到list的dto列表中
		List<T> dtoList = ListMapEntityCase.getEntitysByMaps(mapList, dtoClass);
		return dtoList;
	}

	/**
	 * 带分页的条件查询
	 */
	public <T> List<T> getEntitys(Class<T> dtoClass, String condition,
			String startIndex, String pageSize) {
		
		// The paging strings pass through unchanged; if either is null, getMaps returns null and
		// getEntitysByMaps receives it.
		Entity e = dtoClass.getAnnotation(Entity.class);
		String tableName = e.name();
		
		//生成字段
		Field[] fArray = dtoClass.getDeclaredFields();
		String colStr = "";
		for (Field f : fArray) {
			Column c = f.getAnnotation(Column.class);
			String temp = "";
			if(c!=null){
				temp = c.name();
				temp=temp+" "+temp.replace(".", "_");
			}else{
				//若无注解,映射默认字段
				temp=f.getName();
			}
			
			colStr+=temp+",";
		}
		colStr=colStr.substring(0, colStr.length()-1);
		
		//总list
		List<Map<String, Object>> mapList = this.getMaps(tableName, colStr, condition,startIndex,pageSize);
		
		//列表中map数据转成entity,并加入到list的dto列表中
		List<T> dtoList = ListMapEntityCase.getEntitysByMaps(mapList, dtoClass);
		return dtoList;
	}

	/**
	 * 实例化只为了获取field值
	 * 
	 * @param cls
	 * @param fieldName
	 * @return
	 */
	public Object getPropertyValueByName(Class cls, String fieldName) {
		// The value is read from a new instance, so the class needs a no-argument constructor and
		// the result is the field's initial value, not one from an existing object. Any of the
		// caught exceptions is printed and null is returned.
		Object object = null;
		try {
			Field field = cls.getDeclaredField(fieldName);
			field.setAccessible(true);
			object = field.get(cls.newInstance());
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

	
	public boolean save(Object entity) {
		Class clazz = entity.getClass();
		
		//表名
		Entity e=(Entity)clazz.getAnnotation(Entity.class);
		String tableName=e.name();
		
		Map<String,Object> valueMap=ListMapEntityCase.getMapByEntity(entity);
		return insert(tableName, valueMap);
	}
	
	/**	 
	 * 插入记录
	 * @param tableName
	 * @param map
	 * @return
	 */
	public boolean insert(String tableName,Map<String,Object> map) {
		// Slot 0 of the builder's array is the SQL; the remaining slots are bind values, given to
		// the placeholders in order.
		SqlBuilder sb = new SqlBuilder();
		String[] strArray= sb.createInsertSql_values(tableName, map);
		String sql = strArray[0];
		// A table string containing "join" turns every "and2" marker into "where"; any other
		// string turns it into "and".
		if(tableName.indexOf("join")!=-1){
			sql = sql.replace("and2","where");
		}else{
			sql = sql.replace("and2", "and");
		}
		
		System.out.println("sql:"+sql);
		
		
		boolean b=false;
		int update=0;
		// True only when at least one row was affected.
		update=jdbcTemplate.update(sql, Arrays.copyOfRange(strArray, 1, strArray.length));
		
		if(update>0){
			b=true;
		}else{
			b=false;
		}
		return b;
	}


	
	/**
	 * 返回boolean增删改
	 */
	public boolean delete(Object entity) {
		// Every getter annotated with @Id adds name=literal, and the terms are joined by " and ".
		// Properties a and b give "a=La and b=Lb", where La and Lb are the toSqlLiteral text of
		// their values. getDeclaredMethods has no fixed order, so the order of the terms can vary.
		String condition="";
		
		Class clazz = entity.getClass();
		
		//表名
		Entity e=(Entity)clazz.getAnnotation(Entity.class);
		String tableName=e.name();
		
		Method[] mArray = clazz.getDeclaredMethods();
		for (Method method : mArray) {
			Id id=method.getAnnotation(Id.class);
			if(id!=null){
				String name = ListMapEntityCase.getPropertyNameByMethodName(method.getName());
				Object obj = ListMapEntityCase.invorkByMethod(entity, method, null);
				condition+=(condition.equals("")?"":" and ")+name+"="+SqlBuilder.toSqlLiteral(obj);
			}
		}
		
		
		
		boolean b=delete(tableName, condition);
		
		return b;
	}
	
	
	
	/**
	 * 单独的delete
	 * @param tableName
	 * @param condition
	 */
	public boolean delete(String tableName,String condition){
		SqlBuilder sb = new SqlBuilder();
		String[] strArray= sb.createDleteSql_values(tableName, condition);
		String sql = strArray[0];
		if(tableName.indexOf("join")!=-1){
			sql = sql.replace("and2","where");
		}else{
			sql = sql.replace("and2", "and");
		}
		System.out.println("sql:"+sql);
		
		
		boolean b=false;
		int update=0;
		// A null second slot means the builder produced no bind values, so the statement runs
		// without arguments.
		if(strArray[1]!=null){
			update=jdbcTemplate.update(sql,Arrays.copyOfRange(strArray, 1, strArray.length));
		}else{
			update=jdbcTemplate.update(sql);
		}
		if(update>0){
			b=true;
		}else{
			b=false;
		}
		
		return b;
	}
	
	public boolean update(Object entity) {
		String condition="";
		
		Class clazz = entity.getClass();
		
		//表名
		Entity e=(Entity)clazz.getAnnotation(Entity.class);
		String tableName=e.name();
		
		Method[] mArray = clazz.getDeclaredMethods();
		for (Method method : mArray) {
			Id id=method.getAnnotation(Id.class);
			if(id!=null){
				String name = ListMapEntityCase.getPropertyNameByMethodName(method.getName());
				Object obj = ListMapEntityCase.invorkByMethod(entity, method, null);
				condition+=(condition.equals("")?"":" and ")+name+"="+SqlBuilder.toSqlLiteral(obj);
			}
		}
		
		Map<String,Object> valueMap=ListMapEntityCase.getMapByEntity(entity);
		
		boolean b = update(tableName, valueMap, condition);
		return b;
	}
	
	
	/**
	 * 单独的update
	 */
	public boolean update(String tableName,Map<String,Object> valueMap,String condition){
		SqlBuilder sb = new SqlBuilder();
		String[] strArray= sb.createUpdateSql_values(tableName, valueMap, condition);
		String sql = strArray[0];
		if(tableName.indexOf("join")!=-1){
			sql = sql.replace("and2","where");
		}else{
			sql = sql.replace("and2", "and");
		}
		System.out.println("sql:"+sql);
		
		
		boolean b=false;
		int update=0;
		if(strArray[1]!=null){
			update=jdbcTemplate.update(sql,Arrays.copyOfRange(strArray, 1, strArray.length));
		}else{
			update=jdbcTemplate.update(sql);
		}
		
		if(update>0){
			b=true;
		}else{
			b=false;
		}
		
		return b;
	}

	
	
	/**
	 * 查询单条记录,无结果时返回null
	 * @param tableName
	 * @param fields
	 * @param condition
	 * @return
	 */
	public Map<String, Object> getMap(String tableName, String fields,
			String condition) {
		//加入隐含条件
		if(condition==null){
			// With no caller condition, the implicit join condition stands alone, or becomes null
			// when blank. Otherwise it is put in front with " and2 ". For "emp,dept", where
			// emp.deptno references dept.deptno, and condition "emp.sal>1000", the result is
			// "emp.deptno=dept.deptno and2 emp.sal>1000", and the marker later becomes "and". Each
			// getCondition call queries the key metadata again.
			condition=this.getCondition(tableName);
			if(condition.trim().equals("")){
				condition=null;
			}
		}else{
			//若有表间引用条件,则与传入条件合并
			if(this.getCondition(tableName).trim().equals("")){
				
			}else{
				condition=this.getCondition(tableName)+" and2 "+condition;
			}
			
		}		
		Connection connection = null;
		try {
			// The connection is only lent to SqlBuilder while it builds the select and is released
			// right after. If it cannot be obtained, the error is printed and null is passed on.
			connection = jdbcTemplate.getDataSource().getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		SqlBuilder sb = new SqlBuilder();
		String[] strArray= sb.createSelectSql_values(tableName,fields, condition, null, null,connection);
		DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
		String sql = strArray[0];
		//若为外部连接，用where(外部连接表，内部连接使用and)
		if(tableName.indexOf("join")!=-1){
			sql = sql.replace("and2","where");
		}else{
			sql = sql.replace("and2", "and");
		}
		System.out.println("sql:"+sql);
		
		
		Map<String, Object> map = null;
		try {
			// queryForMap expects exactly one row; the catch turns none, several or any other data
			// access failure into null.
			if(strArray[1]!=null){
				map = jdbcTemplate.queryForMap(sql, Arrays.copyOfRange(strArray, 1, strArray.length));
			}else{
				map = jdbcTemplate.queryForMap(sql);
			}
		} catch (DataAccessException e) {
			return null;
		}
		return map;
	}

	/**
	 * 条件查询
	 * @param tableName
	 * @param fields
	 * @param condition
	 * @return
	 */
	public List<Map<String, Object>> getMaps(String tableName, String fields,
			String condition) {
		//加入隐含条件
		if(condition==null){
			// Same condition merge as in getMap.
			condition=this.getCondition(tableName);
			if(condition.trim().equals("")){
				condition=null;
			}
		}else{
			//若有表间引用条件,则与传入条件合并
			if(this.getCondition(tableName).equals("")){
				
			}else{
				condition=this.getCondition(tableName)+" and2 "+condition;
			}
			
		}		
		
		Connection connection = null;
		try {
			connection = jdbcTemplate.getDataSource().getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		SqlBuilder sb = new SqlBuilder();
		String[] strArray= sb.createSelectSql_values(tableName,fields, condition, null, null,connection);
		DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
		String sql = strArray[0];
		//若为外部连接，用where(外部连接表，内部连接使用and)
		if(tableName.indexOf("join")!=-1){
			sql = sql.replace("and2","where");
		}else{
			sql = sql.replace("and2", "and");
		}
		System.out.println("sql:"+sql);
		
		
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		// Unlike getMap, a failing query is not caught here, so the DataAccessException reaches
		// the caller; a query with no rows gives an empty list.
		if(strArray[1]!=null){
			mapList = jdbcTemplate.queryForList(sql,Arrays.copyOfRange(strArray, 1, strArray.length));
		}else{
			mapList = jdbcTemplate.queryForList(sql);
		}
		
		return mapList;
	}

	/**
	 * 带分页的条件查询
	 */
	public List<Map<String, Object>> getMaps(String tableName, String fields,
			String condition, String startIndex, String pageSize) {

		//加入隐含条件
		if(condition==null){
			condition=this.getCondition(tableName);
			if(condition.trim().equals("")){
				condition=null;
			}
		}else{
			//若有表间引用条件,则与传入条件合并
			if(this.getCondition(tableName).equals("")){
				
			}else{
				condition=this.getCondition(tableName)+" and2 "+condition;
			}
			
		}		
		
		// Checked only after the condition is built, so the metadata queries still run before null
		// is returned for a missing start index or page size.
		if(startIndex==null||pageSize==null){
			return null;
		}
		Connection connection = null;
		try {
			connection = jdbcTemplate.getDataSource().getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		String[] strArray= null;
		SqlBuilder sb = new SqlBuilder();
		// The paging strings go to SqlBuilder as given, and it decides how they become SQL.
		strArray= sb.createSelectSql_values(tableName,fields, condition, startIndex, pageSize,connection);
		DataSourceUtils.releaseConnection(connection, jdbcTemplate.getDataSource());
		
		String sql = strArray[0];
		//若为外部连接，用where(外部连接表，内部连接使用and)
		if(tableName.indexOf("join")!=-1){
			sql = sql.replace("and2","where");
		}else{
			sql = sql.replace("and2", "and");
		}
		System.out.println("sql:"+sql);
		
		
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
		if(strArray[1]!=null){
			mapList = jdbcTemplate.queryForList(sql,Arrays.copyOfRange(strArray, 1, strArray.length));
		}else{
			mapList = jdbcTemplate.queryForList(sql);
		}
		
		return mapList;
	}
	
	/**
	 * Empty, as are commitTransaction and rollbackTransaction, so these calls group no statements.
	 */
	public void beginTransaction() {
		// 由jdbctemplate一条sql自动提交
	}

	
	public Connection getConnection() {
		return connection;
	}
	
	public void setConnection(Connection connection) {
	}

	public void commitTransaction() {
	}

	public void rollbackTransaction() {
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		
		BasicDataSource dataSource=null;
		// Looks on the runtime class, so a subclass annotated with @DataSourceId gets the bean
		// named by idname. Otherwise the context must hold exactly one BasicDataSource, or getBean
		// by type throws.
		DataSourceId dId=this.getClass().getAnnotation(DataSourceId.class);
		if(dId!=null)
			dataSource = (BasicDataSource)applicationContext.getBean(dId.idname());
		else
			dataSource = applicationContext.getBean(BasicDataSource.class);
		
		this.setDataSource(dataSource);
	}
	
	
	public void setConnection(){
	}



	/**
	 * Commas become spaces and the whole words join, left, right, outer and inner are dropped
	 * before splitting on whitespace, so "emp left join dept" yields emp and dept. Only
	 * neighbouring pairs are checked, and only foreign keys from the earlier table to the next
	 * one. "dept,emp" therefore adds nothing for a key held in emp. Each match adds
	 * "t.col=next.refcol and ".
	 */
	public String getCondition(String tablestr) {
		String[] tables = tablestr.replace(",", " ").replaceAll("\\b(join|left|right|outer|inner)\\b", "").split("[\\s]+");
		
		String condition="";
		
		for(int i=0;i<tables.length;i++){
			String tableName=tables[i];
			if(i<(tables.length-1)){
				
				String nextTableName=tables[i+1];

				List<Map<String, Object>> list=this.getConstraintMessage(tableName);
				
				for (Map<String, Object> map : list) {
					String REFERENCED_TABLE_NAME=map.get("REFERENCED_TABLE_NAME").toString();
					
					if(nextTableName.equals(REFERENCED_TABLE_NAME)){
						//排除其他不是通过key连接的表.
						String COLUMN_NAME=map.get("COLUMN_NAME").toString();
						String REFERENCED_COLUMN_NAME=map.get("REFERENCED_COLUMN_NAME").toString();
						
						condition+=tableName+"."+COLUMN_NAME+"="+nextTableName+"."+REFERENCED_COLUMN_NAME+" and ";
					}
				}
				
			}
			
		}
		//去除末尾的and
		if(condition.indexOf("and")!=-1){
			condition=condition.substring(0,condition.length()-4);
		}
		
		return condition;
		
	}
	
	/**
	 * Loads applicationContext.xml from the classpath and prints the join condition found for
	 * three table names.
	 */
	public static void main(String[] args) {
		AbstractDaoImpl dao=new ClassPathXmlApplicationContext("applicationContext.xml").getBean(AbstractDaoImpl.class);
		
		System.out.println(dao.getCondition("emp,dept,tabe1"));
	}
	
	//获取表引用条件
	private List<Map<String, Object>> getConstraintMessage(String tableName){
		// The connection's catalog names the schema to search, and try-with-resources closes that
		// connection. The query returns one row per foreign-key column of the table, with the
		// table and column it references.
		String catalog="";
		try (Connection catalogConnection = this.jdbcTemplate.getDataSource().getConnection()) {
			catalog = catalogConnection.getCatalog();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
        List<Map<String, Object>> list = this.jdbcTemplate.queryForList ("select TABLE_NAME,REFERENCED_TABLE_NAME,COLUMN_NAME,REFERENCED_COLUMN_NAME from INFORMATION_SCHEMA.KEY_COLUMN_USAGE where table_name = ? and TABLE_SCHEMA=? and REFERENCED_TABLE_NAME is not null", tableName, catalog);  
        return list;
	}
	

	/**
	 * Empty body; nothing is released here.
	 */
	public void close() {
		// do nothing  扩展点..
	}

	
	
	
	
}
