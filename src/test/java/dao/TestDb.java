/*
 * Test connection settings default to local MariaDB values unless the jdbc.url, jdbc.username or
 * jdbc.password system properties are set. From them it builds a DAO, reloads the schema and fixed
 * rows, and counts emp rows on a fresh connection per call.
 */
package dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * the MariaDB of the tests (scripts/start-mariadb.sh), and the rows every test begins with
 */
public class TestDb {
	public static final String URL = System.getProperty("jdbc.url", "jdbc:mysql://127.0.0.1:3306/test");
	public static final String USER = System.getProperty("jdbc.username", "dao");
	public static final String PASSWORD = System.getProperty("jdbc.password", "dao");

	public static AbstractDaoImpl newDao() {
		return new AbstractDaoImpl("com.mysql.cj.jdbc.Driver", URL, USER, PASSWORD);
	}

	/** schema.sql, then depts 10 and 20 and emps 1 to 5 */
	public static void reset(String url, String user, String password) throws Exception {
		// The URL is a parameter so tests can reload other databases, such as the H2 ones.
		try (Connection conn = DriverManager.getConnection(url, user, password); Statement st = conn.createStatement()) {
			ScriptUtils.executeSqlScript(conn, new ClassPathResource("schema.sql"));
			// Emp rows refer to dept through the foreign key, so they are removed first.
			st.executeUpdate("delete from emp");
			st.executeUpdate("delete from dept");
			st.executeUpdate("insert into dept values (10,'sales'),(20,'it')");
			// The doubled quote stores the name O'Neil, a.
			st.executeUpdate("insert into emp values (1,'O''Neil, a',10),(2,'b',20),(3,'c',10),(4,'d',20),(5,'e',10)");
		}
	}

	public static int count(String condition) throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, USER, PASSWORD); Statement st = conn.createStatement()) {
			// The condition is pasted in as raw SQL, so callers double any quote inside literals.
			var rs = st.executeQuery("select count(*) from emp where " + condition);
			// Count(*) returns exactly one row, so next() is not checked.
			rs.next();
			return rs.getInt(1);
		}
	}
}
