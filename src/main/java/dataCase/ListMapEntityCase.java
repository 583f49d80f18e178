/*
 * Copies data between entity objects and column-name maps by reflection. Entities become maps
 * through their get methods, keyed by the method name after get with its first letter lowered.
 * Maps become entities by matching each key against every declared field, using a @Column name
 * with dots turned into underscores when present and the field name otherwise, compared without
 * case. Numeric values are converted to the field's type before being set, and reflection failures
 * are printed rather than thrown.
 */
package dataCase;

import annotation.Column;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.ClassUtils;
import org.springframework.util.NumberUtils;

/**
 * generate entity on object ,
 */
public class ListMapEntityCase {
	/**
	 * transform entitys to  maps  generate rules based on methodName 
	 * @param entitys
	 * @return maps
	 */
	public static List<Map<String, Object>> getMapsByEntitys(List<Object> entitys) {
		List<Map<String, Object>> maps = new ArrayList<Map<String,Object>>();
		for (Object entity : entitys) {
			Map<String, Object> map = new HashMap<String,Object>();
			Class  entityClass =  entity.getClass();
			Method[] methods = entityClass.getDeclaredMethods();
			for (Method method : methods) {
				String methodName = method.getName();
				// Only declared no-argument getters are used, so inherited getters are skipped;
				// getFoo stores its result under foo.
				if(methodName.startsWith("get")&&method.getParameterCount()==0){ 
					Object  value=invorkByMethod(entity,method,null);
					map.put(getPropertyNameByMethodName(methodName), value);
				}
			}
			maps.add(map);
		}
		return maps;
	}
	/**
	 * transform maps to  entitys 
	 * @param maps
	 * @param entityClass
	 * @return entitys
	 */
	public static <T>  List<T> getEntitysByMaps(List<Map<String, Object>> maps,Class<T> entityClass) {
		List<T> entitys = new ArrayList<T>();
		for (Map<String, Object> map : maps) {
			Set<String> set = map.keySet();
			T entity = getEntity(entityClass);
			for (String key : set) {
				Field[] fields = entityClass.getDeclaredFields();
				for (Field field : fields) {
					Column column = field.getAnnotation(Column.class);
					if (column != null) {
						String columnname = column.name();
						// Dots become underscores so a column named "a.id" matches the alias a_id
						// that SqlBuilder gives joined columns.
						columnname=columnname.replace(".", "_");
						if (isIdentical(columnname, key)) {
							field.setAccessible(true);
							setField(field, entity, map.get(key));
						}
					} else {
						String columnname = field.getName();
						if (isIdentical(columnname, key)) {
							field.setAccessible(true);
							setField(field, entity, map.get(key));
						}
					}
				}
			}
			entitys.add(entity);
		}
		return entitys;
	}
	
	public static <T> T getEntity(Class<T> c) {
		T entity = null;
		try {
			// Needs an accessible no-argument constructor; on failure the exception is printed and
			// null returned.
			entity = c.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	public static String getPropertyNameByMethodName(String methodName){
		// Drops the first three characters, e.g. getUserName gives UserName and then userName.
		methodName = methodName.substring(3);
		return getSmallPrefixString(methodName);
	}
	public static String getSmallPrefixString(String str) {
		String bigfirst = str.substring(0, 1);
		String smallfirst = bigfirst.toLowerCase();
		return smallfirst + str.substring(1);
	}

	public static String getBigPrefixString(String str) {
		String smallfirst = str.substring(0, 1);
		String bigfirst = smallfirst.toUpperCase();
		str = str.substring(1);
		return bigfirst + str;
	}
	
	/**
	 * Same field matching as getEntitysByMaps, applied to a single map.
	 */
	public static <T> T getEntityByMap(Map<String, Object> map,Class<T> entityClass) {
		T entity = null;
		try {
			entity = entityClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Set<String> set = map.keySet();
		for (String key : set) {
			Field[] fields = entityClass.getDeclaredFields();
			for (Field field : fields) {
				Column column = field.getAnnotation(Column.class);
				if (column != null) {
					String columnname = column.name();
					columnname=columnname.replace(".", "_");
					if (isIdentical(columnname, key)) {
						field.setAccessible(true);
						setField(field, entity, map.get(key));
					}
				} else {
					String columnname = field.getName();
					if (isIdentical(columnname, key)) {
						field.setAccessible(true);
						setField(field, entity, map.get(key));
					}
				}
			}
		}
		return entity;
	}
	
	/**
	 * Only the key side is split: a key of exactly two tokens, such as "a.id A_ID", is compared by
	 * its second token, so it equals column a_id ignoring case; keys with one or three or more
	 * tokens are compared whole.
	 */
	public static boolean isIdentical(String str1, String str2) {
		// 删除字串两端的空格,然后按空格分开
			String[] str2s = str2.trim().split("\\s+");
			if (str2s.length == 2)
				str2 = str2s[1];
			str1 = str1.toLowerCase();
			str2 = str2.toLowerCase();
			if (str1.equals(str2))
				return true;
			else
				return false;
		}
	public static void setField(Field field, Object object, Object value) {
		try {
			// Numbers are converted to the field's wrapper type, e.g. a BigDecimal 5 into an int
			// field becomes Integer 5; a non-numeric field type makes the conversion throw
			// IllegalArgumentException, which is caught and leaves the field unset.
			if (value instanceof Number) {
				value = NumberUtils.convertNumberToTargetClass((Number) value, (Class<Number>) ClassUtils.resolvePrimitiveIfNecessary(field.getType()));
			}
			field.set(object, value);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	public static Method getDeclaredMethod(Class<?> c, String methodName,Class<?>... parameterTypes) {
		Method method = null;
		try {
			method = c.getDeclaredMethod(methodName, parameterTypes);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		// Null when the method is not declared on c itself.
		return method;
	}
	public static Object invorkByMethod(Object entity,Method method,Object[] args){
		Object object  = null;
		try {
			object=method.invoke(entity, args);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// A failed call returns null just as a getter that returns null does.
		return object;
	}
	
	public static List<String> getGetMethodNames(Class c){
		Method[] methods = c.getDeclaredMethods();
        List<String> methodNames = new ArrayList<String>();
        for (Method method : methods) {
        	String methodName = method.getName();
	        // Method names shorter than three characters make substring throw
	        // StringIndexOutOfBoundsException.
	        String methodPrefix = methodName.substring(0,3);
	        // Unlike getMapsByEntitys, this keeps get methods that take parameters.
	        if(methodPrefix.equals("get")){
	        		methodNames.add(methodName);
	        	}
	        }
        return methodNames;
	}
	public static List<String> getSetMethodNames(Class c){
		Method[] methods = c.getDeclaredMethods();
        List<String> methodNames = new ArrayList<String>();
        for (Method method : methods) {
        	String methodName = method.getName();
	        String methodPrefix = methodName.substring(0,3);
	        if(methodPrefix.equals("set")){
	        		methodNames.add(methodName);
	        	}
	        }
        return methodNames;
	}
	
	public static Map<String,Object> getMapByEntity(Object entity){
		Class  c = entity.getClass();
		List<String> getMethodNames = getGetMethodNames(c);
		Map<String,Object> map = new HashMap<String,Object>();
		for (String getMethodName : getMethodNames) {
			try {
				// getMethod finds only public methods, here with no parameters, so other names
				// from the list raise NoSuchMethodException, which is printed and skipped.
				Method method = c.getMethod(getMethodName, null);
				String key  = getPropertyNameByMethodName(getMethodName);
				Object value =  invorkByMethod(entity, method, null);
				// Null getter results are left out of the map, unlike getMapsByEntitys, which
				// stores them.
				if(value!=null){
					map.put(key, value);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
    
    public static Object getFieldValueByFieldObject(Field field,Object object){
    	Object returnValue = null;
    	// Accessibility is forced so private fields can be read.
    	field.setAccessible(true);
    	try {
			returnValue = field.get(object);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return returnValue;
    }
}
