/*
 * Tests behaviour particular to the plain JDBC DAO against the shared test database, which is
 * reloaded before each test. The cases cover transactions, the join condition derived from a
 * foreign key, reading a field value by name, and paging under two H2 compatibility modes.
 */
package dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AbstractDaoImplTest {
	/**
	 * JUnit builds a new instance per test, so each test gets its own DAO and connection state.
	 */
	AbstractDaoImpl dao = TestDb.newDao();

	@BeforeEach
	void reset() throws Exception {
		TestDb.reset(TestDb.URL, TestDb.USER, TestDb.PASSWORD);
	}

	@Test
	void transactionAfterAnEarlierCallRollsBackAndCommits() throws Exception {
		// The read comes first so the transaction starts on a DAO that has already been used.
		dao.getEntitys(Emp.class, null);
		dao.beginTransaction();
		dao.save(new Emp(6, "tx", 10));
		dao.save(new Emp(7, "tx", 10));
		dao.rollbackTransaction();
		// Closing and then beginning again checks that a transaction still works after close.
		dao.close();
		assertEquals(0, TestDb.count("ename='tx'"));
		dao.beginTransaction();
		dao.save(new Emp(6, "tx", 10));
		dao.save(new Emp(7, "tx", 10));
		// TestDb.count uses its own connection, so uncommitted saves stay invisible until the
		// commit.
		assertEquals(0, TestDb.count("ename='tx'"));
		dao.commitTransaction();
		assertEquals(2, TestDb.count("ename='tx'"));
	}

	@Test
	void conditionComesFromTheForeignKey() {
		assertEquals("emp.deptno=dept.deptno", dao.getCondition("emp,dept").trim());
		// Order matters: with dept first no condition is found and the result is the empty string.
		assertEquals("", dao.getCondition("dept,emp"));
	}

	@Test
	void readsAPrivateFieldsInitialValue() {
		assertEquals("smith", dao.getPropertyValueByName(Emp.class, "ename"));
	}

	/** H2 stands in for Oracle and SQL Server: the database's name puts that word in the URL */
	@ParameterizedTest
	@ValueSource(strings = { "jdbc:h2:mem:oracle;MODE=Oracle;DB_CLOSE_DELAY=-1", "jdbc:h2:mem:sqlserver;MODE=MSSQLServer;DB_CLOSE_DELAY=-1" })
	void readsAPageInEachDialect(String url) throws Exception {
		TestDb.reset(url, "sa", "");
		AbstractDaoImpl h2Dao = new AbstractDaoImpl("org.h2.Driver", url, "sa", "");
		// The arguments are start offset and page size, so "2","2" skips empnos 1 and 2.
		assertEquals(List.of(1, 2), h2Dao.getEntitys(Emp.class, null, "0", "2").stream().map(Emp::getEmpno).toList());
		assertEquals(List.of(3, 4), h2Dao.getEntitys(Emp.class, null, "2", "2").stream().map(Emp::getEmpno).toList());
	}
}
