/*
 * Declares the persistence operations a DAO offers: saving, inserting, deleting and updating
 * either whole objects or a table's column-to-value map, and reading rows back as typed entities
 * or as column maps. Conditions, field lists and paging bounds are passed as raw SQL fragments and
 * strings.
 */
package dao;

import java.util.List;
import java.util.Map;

public interface IAbstractDao {
	public boolean save(Object object);
	public boolean insert(String tableName, Map<String, Object> fields_values);
	public boolean delete(Object object);
	public boolean delete(String tableName, String condition);
	public boolean update(Object object);
	public boolean update(String table, Map<String, Object> fields_values,String condition);
	public <T> T getEntity(Class<T> c, String condition);
	public <T> List<T> getEntitys(Class<T> c, String condition);
	public <T> List<T> getEntitys(Class<T> c, String condition, String start, String pageSize);
	public Map<String, Object> getMap(String tableName, String fields, String condition);
	public List<Map<String, Object>> getMaps(String tableName, String fields, String condition);
	public List<Map<String, Object>> getMaps(String tableName, final String fields, final String condition,final String start, final String pageSize);
	
}
