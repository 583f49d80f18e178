/*
 * Each case runs once per DAO from daos() against rows reloaded before it. Results are checked
 * through TestDb.count on a separate connection, so quotes in expected values are doubled as SQL
 * literals.
 */
package dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * the jobs of IAbstractDao, on both implementations, on MariaDB
 */
class DaoJobsTest {
	/**
	 * Static, so the Spring context is built once and its DAO is shared by every case.
	 */
	static final IAbstractDao SPRING_DAO = new ClassPathXmlApplicationContext("applicationContext.xml").getBean(springDao.AbstractDaoImpl.class);

	static Stream<IAbstractDao> daos() {
		return Stream.of(TestDb.newDao(), SPRING_DAO);
	}

	@BeforeEach
	void reset() throws Exception {
		TestDb.reset(TestDb.URL, TestDb.USER, TestDb.PASSWORD);
	}

	@ParameterizedTest
	@MethodSource("daos")
	void insertsRows(IAbstractDao dao) throws Exception {
		// The name holds spaces, a comma and a quote to check that values survive into SQL intact.
		assertTrue(dao.save(new Emp(6, "f g, h'i", 20)));
		// Map.of rejects null values, so a HashMap carries the null deptno, which must be stored
		// as SQL null.
		Map<String, Object> row = new HashMap<>(Map.of("empno", 7, "ename", "g, h"));
		row.put("deptno", null);
		assertTrue(dao.insert("emp", row));
		assertEquals(1, TestDb.count("empno=6 and ename='f g, h''i' and deptno=20"));
		assertEquals(1, TestDb.count("empno=7 and ename='g, h' and deptno is null"));
	}

	@ParameterizedTest
	@MethodSource("daos")
	void readsOneRow(IAbstractDao dao) {
		assertEquals(2, dao.getEntity(Emp.class, "ename='b'").getEmpno());
		// A condition matching no row yields null rather than an exception.
		assertNull(dao.getEntity(Emp.class, "ename='zz'"));
		assertEquals("c", dao.getMap("emp", "empno,ename", "empno='3'").get("ename"));
		// With "*" keys are table-prefixed, as emp_ename; with named columns they stay plain, as
		// ename.
		assertEquals("c", dao.getMap("emp", "*", "empno='3'").get("emp_ename"));
	}

	@ParameterizedTest
	@MethodSource("daos")
	void readsRowsJoinedByTheForeignKey(IAbstractDao dao) {
		assertEquals(3, dao.getEntitys(Emp.class, "deptno='10'").size());
		// A null condition means no filter; no emp is named 'join', so both reads return all 5.
		assertEquals(5, dao.getMaps("emp", "empno", null).size());
		assertEquals(5, dao.getMaps("emp", "empno", "ename<>'join'").size());
		assertNotNull(dao.getMaps("emp left outer join dept", "*", null).get(0).get("dept_dname"));
		// A comma list and an explicit join must both join on the foreign key: dept 'it' is deptno
		// 20, holding emps 2 (b) and 4 (d).
		for (String tables : new String[] { "emp,dept", "emp join dept" }) {
			List<Map<String, Object>> rows = dao.getMaps(tables, "emp.ename,dept.dname", "dept.dname='it'");
			assertEquals(2, rows.size(), tables);
			assertTrue(rows.get(0).containsValue("b") || rows.get(0).containsValue("d"), tables);
		}
	}

	@ParameterizedTest
	@MethodSource("daos")
	void readsAPage(IAbstractDao dao) {
		List<Emp> page = dao.getEntitys(Emp.class, null, "2", "2");
		assertEquals(List.of(3, 4), page.stream().map(Emp::getEmpno).toList());
		// Deptno 20 holds only emps 2 and 4, so starting at offset 1 leaves one row despite a size
		// of 5.
		assertEquals(1, dao.getMaps("emp", "empno", "deptno='20'", "1", "5").size());
	}

	@ParameterizedTest
	@MethodSource("daos")
	void updatesRows(IAbstractDao dao) throws Exception {
		Emp emp = dao.getEntity(Emp.class, "empno='1'");
		emp.setDeptno(20);
		assertTrue(dao.update(emp));
		assertTrue(dao.update("emp", Map.of("ename", "y z'"), "empno='2'"));
		assertEquals(1, TestDb.count("empno=1 and ename='O''Neil, a' and deptno=20"));
		assertEquals(1, TestDb.count("empno=2 and ename='y z'''"));
		// Emp 3 is checked to prove the updates touched only their own rows.
		assertEquals(1, TestDb.count("empno=3 and ename='c' and deptno=10"));
	}

	@ParameterizedTest
	@MethodSource("daos")
	void deletesRows(IAbstractDao dao) throws Exception {
		// Row 1 has deptno 10 yet is deleted, so the null deptno takes no part in matching the
		// entity.
		assertTrue(dao.delete(new Emp(1, "O'Neil, a", null)));
		assertTrue(dao.delete("emp", "empno='2'"));
		assertEquals(3, TestDb.count("1=1"));
		assertEquals(0, TestDb.count("empno in (1,2)"));
		// A null condition deletes every row.
		assertTrue(dao.delete("emp", null));
		assertEquals(0, TestDb.count("1=1"));
	}
}
