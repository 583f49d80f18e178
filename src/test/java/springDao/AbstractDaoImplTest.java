/*
 * Tests behaviour particular to the Spring DAO. The cases cover the output of main, choosing a
 * data source bean through @DataSourceId, connections going back after reads, and conditions
 * written with or without quoted values.
 */
package springDao;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import annotation.DataSourceId;
import dao.Emp;
import dao.TestDb;

class AbstractDaoImplTest {
	/**
	 * Each test instance builds its own context from applicationContext.xml.
	 */
	AbstractDaoImpl dao = new ClassPathXmlApplicationContext("applicationContext.xml").getBean(AbstractDaoImpl.class);

	@DataSourceId(idname = "second")
	static class SecondDao extends AbstractDaoImpl {
	}

	@BeforeEach
	void reset() throws Exception {
		TestDb.reset(TestDb.URL, TestDb.USER, TestDb.PASSWORD);
	}

	@Test
	void mainPrintsTheForeignKeyCondition() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured so the printed condition can be compared.
		System.setOut(new PrintStream(printed));
		try {
			AbstractDaoImpl.main(new String[0]);
		} finally {
			// Restoring in finally keeps later tests printing to the real console even if main
			// throws.
			System.setOut(out);
		}
		assertEquals("emp.deptno=dept.deptno", printed.toString().trim());
	}

	@Test
	void dataSourceIdPicksTheNamedBean() {
		GenericApplicationContext context = new GenericApplicationContext();
		// Two beans of the same type force the choice to come from the idname rather than by type.
		context.registerBean("first", BasicDataSource.class);
		context.registerBean("second", BasicDataSource.class);
		context.registerBean(SecondDao.class);
		context.refresh();
		assertSame(context.getBean("second"), context.getBean(SecondDao.class).getJdbcTemplate().getDataSource());
	}

	@Test
	void readsGiveTheirConnectionsBack() {
		// Twelve reads in a row; a read that kept its connection would leave later ones waiting,
		// which the preemptive timeout turns into a failure.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			for (int i = 0; i < 12; i++) {
				assertEquals(5, dao.getMaps("emp", "empno", null).size());
			}
		});
	}

	@Test
	void readsAndDeletesWithoutOrWithSeveralQuotedValues() throws Exception {
		// An unquoted numeric condition.
		assertEquals("b", dao.getEntity(Emp.class, "empno=2").getEname());
		// Two quoted values in one condition; only emp 3 matches both, leaving 4 rows.
		assertTrue(dao.delete("emp", "ename='c' and deptno='10'"));
		assertEquals(0, TestDb.count("empno=3"));
		assertEquals(4, TestDb.count("1=1"));
	}
}
