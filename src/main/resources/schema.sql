create table if not exists dept(deptno int primary key, dname varchar(20));
create table if not exists emp(empno int primary key, ename varchar(20), deptno int, foreign key(deptno) references dept(deptno));
