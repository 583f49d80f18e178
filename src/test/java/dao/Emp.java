/*
 * Test entity for table emp, whose empno and ename getters carry @Id. The no-arg constructor
 * leaves ename at its initial "smith", which one test reads by field name.
 */
package dao;

import annotation.Entity;
import annotation.Id;

@Entity(name = "emp")
public class Emp {
	private Integer empno;
	private String ename = "smith";
	private Integer deptno;

	public Emp() {
	}

	public Emp(Integer empno, String ename, Integer deptno) {
		this.empno = empno;
		this.ename = ename;
		this.deptno = deptno;
	}

	@Id
	public Integer getEmpno() {
		return empno;
	}

	@Id
	public String getEname() {
		return ename;
	}

	public void setEname(String ename) {
		this.ename = ename;
	}

	public Integer getDeptno() {
		return deptno;
	}

	public void setDeptno(Integer deptno) {
		this.deptno = deptno;
	}
}
