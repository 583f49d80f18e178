/*
 * Checks that each map key fills only its matching field, skipping "no", and that Long 7 becomes
 * Integer empno.
 */
package dataCase;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import dao.Emp;

class ListMapEntityCaseTest {
	@Test
	void aKeyFillsOnlyItsOwnFieldAndNumbersTakeTheFieldsType() {
		Emp emp = ListMapEntityCase.getEntityByMap(Map.of("empno", 7L, "no", 3), Emp.class);
		assertEquals(7, emp.getEmpno());
		assertNull(emp.getDeptno());
	}
}
