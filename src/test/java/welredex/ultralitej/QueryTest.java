/*
 * Query tests over one in-memory database: open() creates it before each test and fills tables d,
 * e, p, t, u and v, with extra indexes e_sal and u_k, and close() drops it. Each test compares the
 * result of rows() with a string in which a row's values are joined by commas, every row ends in a
 * semicolon and NULL reads as null. backwards() reads the same query from after its last row with
 * previous(), so its string lists the rows in reverse. plan() gives the planner's text for a
 * statement without running it, and some tests add indexes or rows of their own before they check
 * results.
 */
package welredex.ultralitej;

import static org.junit.Assert.*;
import static welredex.ultralitej.SqlHelper.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Query results through SQL with parameters: joins, grouping, DISTINCT and ORDER BY, UNION,
 * subqueries, row limits, expressions, functions, index use and the planner's plans.
 */
public class QueryTest {
    private Connection conn;

    @Before
    public void open() throws ULjException {
        // Every test uses the name querytest; the drop in close() lets the next test create it
        // again.
        conn = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent("querytest"));
        exec(conn, "CREATE TABLE d (id INT PRIMARY KEY, name VARCHAR(10))");
        exec(conn, "CREATE TABLE e (id INT PRIMARY KEY, dept INT, name VARCHAR(10), sal INT, hired DATE)");
        exec(conn, "CREATE TABLE p (eid INT PRIMARY KEY, proj VARCHAR(10))");
        exec(conn, "CREATE INDEX e_sal ON e (sal)");
        // e holds ann 10/1/100, bob 11/1/200, cy 12/2/150, dee 13/null/50, eve 14/1/100 and fay
        // 15/2/null as id/dept/sal; hired stays null.
        Object[][] depts = {{1, "eng"}, {2, "ops"}, {3, "hr"}};
        for (Object[] row : depts)
            exec(conn, "INSERT INTO d VALUES (?, ?)", row);
        Object[][] emps = {{10, 1, "ann", 100}, {11, 1, "bob", 200}, {12, 2, "cy", 150},
            {13, null, "dee", 50}, {14, 1, "eve", 100}, {15, 2, "fay", null}};
        for (Object[] row : emps)
            exec(conn, "INSERT INTO e (id, dept, name, sal) VALUES (?, ?, ?, ?)", row);
        exec(conn, "INSERT INTO p VALUES (?, ?)", 10, "x");
        exec(conn, "INSERT INTO p VALUES (?, ?)", 12, "y");
        exec(conn, "CREATE TABLE t (k INT PRIMARY KEY, a INT, s VARCHAR(10))");
        exec(conn, "CREATE TABLE u (m INT PRIMARY KEY, k INT, h INT)");
        exec(conn, "CREATE INDEX u_k ON u (k)");
        exec(conn, "CREATE TABLE v (k INT PRIMARY KEY, a INT, s VARCHAR(10))");
        // t(k,a,s) is 1,1,abcdef; 2,null,null; 3,5,x. u(m,k,h) is 1,1,5; 2,1,6; 3,3,null;
        // 4,null,2. v(k,a,s) is 1,1,x; 2,null,y; 3,5,x; 4,5,null.
        Object[][] rows = {{"t", 1, 1, "abcdef"}, {"t", 2, null, null}, {"t", 3, 5, "x"}, {"u", 1, 1, 5}, {"u", 2, 1, 6},
            {"u", 3, 3, null}, {"u", 4, null, 2}, {"v", 1, 1, "x"}, {"v", 2, null, "y"}, {"v", 3, 5, "x"}, {"v", 4, 5, null}};
        for (Object[] row : rows)
            exec(conn, "INSERT INTO " + row[0] + " VALUES (?, ?, ?)", row[1], row[2], row[3]);
    }

    @After
    public void close() throws ULjException {
        // Removes the database so that the next open() can create a database of the same name.
        conn.dropDatabase();
    }

    /**
     * Prepares the statement only to read its plan text, then closes it without executing.
     */
    private String plan(String sql) throws ULjException {
        PreparedStatement ps = conn.prepareStatement(sql);
        String plan = ps.getPlan();
        ps.close();
        return plan;
    }

    @Test
    public void joins() throws ULjException {
        // dee has no dept, so the inner join drops her.
        assertEquals("eng,ann;eng,bob;ops,cy;eng,eve;ops,fay;",
            rows(conn, "SELECT d.name, e.name FROM d, e WHERE d.id = e.dept ORDER BY e.id"));
        assertEquals("ann,x;cy,y;", rows(conn, "SELECT x.name, y.proj FROM e x INNER JOIN p y ON y.eid = x.id"));
        assertEquals("eng,ann,x;ops,cy,y;",
            rows(conn, "SELECT d.name, e.name, p.proj FROM d JOIN e ON d.id = e.dept JOIN p ON p.eid = e.id WHERE d.id < ?", 3));
        // The outer join keeps dee with a null d.name, which both isNull and getString report.
        PreparedStatement ps = prepare(conn, "SELECT e.name, d.name FROM e LEFT OUTER JOIN d ON d.id = e.dept WHERE e.id = ?", 13);
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("dee", rs.getString(1));
        assertTrue(rs.isNull(2));
        assertNull(rs.getString(2));
        assertFalse(rs.next());
        rs.close();
        ps.close();
    }

    @Test
    public void joinOverIsNullIndexScan() throws ULjException {
        exec(conn, "CREATE INDEX v_s ON v (s)");
        String sql = "SELECT t.k, v.k FROM t, v WHERE t.k < ? AND v.s IS NULL";
        // t is scanned first, and v is read through the new v_s index for its IS NULL rows.
        assertEquals("filter(inner-join(table-scan[t,prime_key],index-scan[v,v_s]))", plan(sql));
        // Only v row 4 has a null s, and t.k < 3 leaves t rows 1 and 2.
        assertEquals("1,4;2,4;", rows(conn, sql, 3));
        assertEquals("2,4;1,4;", backwards(conn, sql, 3));
    }

    @Test
    public void outerJoinDerivedTableNullRow() throws ULjException {
        // u.k holds 1 twice, 3 once and a null, so t row 1 pairs twice, t row 2 gets the null row
        // and t row 3 pairs once.
        assertEquals("1,1,7;1,1,7;2,null,null;3,3,7;",
            rows(conn, "SELECT t.k, d.k, d.x FROM t LEFT OUTER JOIN (SELECT k, 7 x FROM u) d ON d.k = t.k ORDER BY t.k"));
        // With d.k = t.k + 2: t 1 meets v 3 for 'c' || 'x'; t 2 meets v 4, whose null s leaves
        // 'c'; t 3 finds no v 5.
        assertEquals("1,3,cx;2,4,c;3,null,null;",
            rows(conn, "SELECT t.k, d.k, d.x FROM t LEFT OUTER JOIN (SELECT k, 'c' || s x FROM v) d ON d.k = t.k + ? ORDER BY t.k", 2));
        assertEquals("1,7;1,8;2,7;2,8;3,null;", rows(conn, "SELECT t.k, d.x FROM t LEFT OUTER JOIN "
            + "(SELECT k, 7 x FROM v UNION ALL SELECT k, 8 FROM v) d ON d.k = t.k + ? ORDER BY t.k, d.x", 2));
        // The scalar subquery gives MAX(v.a) = 5 for every u row.
        assertEquals("3,5;2,null;1,5;1,5;",
            backwards(conn, "SELECT t.k, d.x FROM t LEFT OUTER JOIN (SELECT k, (SELECT MAX(a) FROM v) x FROM u) d ON d.k = t.k"));
        // COUNT(*) over u is 4, and it joins only to t rows with k > 2.
        assertEquals("1,null;2,null;3,4;", rows(conn, "SELECT t.k, d.c FROM t LEFT OUTER JOIN (SELECT COUNT(*) c FROM u) d ON t.k > ?", 2));
    }

    @Test
    public void subqueryCacheOverTempTable() throws ULjException {
        // With no GROUP BY the count yields one row, and HAVING t.k > 1 keeps it only for t rows 2
        // and 3.
        assertEquals("2;3;", rows(conn, "SELECT k FROM t WHERE EXISTS (SELECT COUNT(DISTINCT h) FROM u HAVING t.k > ?) ORDER BY k", 1));
        assertEquals("2;3;",
            rows(conn, "SELECT k FROM t WHERE EXISTS (SELECT COUNT(DISTINCT h) FROM u GROUP BY t.k HAVING t.k > ?) ORDER BY k", 1));
        // u.k + t.k takes 1 + t.k, 3 + t.k and null, so k + 1 matches for every t row; for t row
        // 2, 3 is in {3, 5, null}.
        assertEquals("1;2;3;", rows(conn, "SELECT k FROM t WHERE k + ? IN (SELECT u.k + t.k FROM u GROUP BY u.k ORDER BY 1)", 1));
    }

    @Test
    public void joinConditions() throws ULjException {
        // Seventeen copies of e chained on id equality still count the six rows.
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM e t0");
        for (int i = 1; i < 17; i++)
            sql.append(" JOIN e t" + i + " ON t" + i + ".id = t" + (i - 1) + ".id");
        assertEquals("6;", rows(conn, sql.toString()));
        // x.id = y.id + 1 pairs 11 with 10 and 12 with 11; x = 10 has no y = 9.
        assertEquals("11,10;12,11;", rows(conn, "SELECT x.id, y.id FROM e x JOIN e y ON x.id = y.id + ? WHERE x.id < ? ORDER BY x.id", 1, 13));
        assertEquals("10,null;11,10;12,11;",
            rows(conn, "SELECT x.id, y.id FROM e x LEFT OUTER JOIN e y ON x.id = y.id + ? WHERE x.id < ? ORDER BY x.id", 1, 13));
        // y.sal = 100 holds for ids 10 and 14, so x is 11 and 15.
        assertEquals("11;15;", rows(conn, "SELECT x.id FROM e x, e y WHERE x.id = y.id + ? AND y.sal = ? ORDER BY x.id", 1, 100));
    }

    @Test
    public void groupingAndAggregates() throws ULjException {
        // Group dept 1 sums 100 + 200 + 100 = 400 and averages 133.333; fay's null sal is left out
        // of dept 2's sum, average and extremes.
        assertEquals("null,1,50,50.00000000000,50,50;1,3,400,133.33333333333,100,200;2,2,150,150.00000000000,150,150;",
            rows(conn, "SELECT dept, COUNT(*), SUM(sal), AVG(sal), MIN(sal), MAX(sal) FROM e GROUP BY dept"));
        assertEquals("1,400;2,150;", rows(conn, "SELECT dept, SUM(sal) FROM e GROUP BY dept HAVING SUM(sal) > ?", 100));
        // dept 1 has two distinct sals, 100 and 200, so it fails < 2; dept 2 counts only 150
        // because null is not counted.
        assertEquals("null,1;2,1;",
            rows(conn, "SELECT dept, COUNT(DISTINCT sal) FROM e GROUP BY dept HAVING COUNT(DISTINCT sal) < ?", 2));
        assertEquals("6,5,600;", rows(conn, "SELECT COUNT(*), COUNT(sal), SUM(sal) FROM e"));
        // The distinct sals are 50, 100, 150 and 200.
        assertEquals("4;", rows(conn, "SELECT COUNT(DISTINCT sal) FROM e"));
        // AVG after a DISTINCT aggregate keeps that DISTINCT
        assertEquals("2,3.66666666667;", rows(conn, "SELECT COUNT(DISTINCT s), AVG(a) FROM v"));
        assertEquals("3,1;", rows(conn, "SELECT t.c, t.dept FROM (SELECT dept, COUNT(*) c FROM e GROUP BY dept) t WHERE t.c > ?", 2));
    }

    @Test
    public void groupingResults() throws ULjException {
        // The distinct sum is 50 + 100 + 150 + 200 = 500, against 600 with 100 counted twice.
        assertEquals("500,600;", rows(conn, "SELECT SUM(DISTINCT sal), SUM(sal) FROM e"));
        assertEquals("1,3;2,2;", rows(conn, "SELECT dept, COUNT(*) FROM e GROUP BY dept HAVING COUNT(*) > ? ORDER BY 2 DESC", 1));
        // d.id * 100 equals sal only for 100 (eng) and 200 (ops).
        assertEquals("null,null;50,null;100,eng;150,null;200,ops;",
            rows(conn, "SELECT sal, (SELECT name FROM d WHERE d.id * ? = e.sal) FROM e GROUP BY sal", 100));
        // dept 1 gives 200 + 1 and dept 2 gives 150 + 2; the null dept finds no d row.
        assertEquals("null,null;1,201;2,152;",
            rows(conn, "SELECT dept, (SELECT MAX(e.sal) + d.id FROM d WHERE d.id = e.dept) FROM e GROUP BY dept"));
        assertEquals("null,50;1,200;2,150;", rows(conn, "SELECT dept, (SELECT DISTINCT MAX(e.sal) FROM d WHERE d.id = ?) FROM e GROUP BY dept", 1));
        // a temp table group whose first row has a NULL sal
        exec(conn, "INSERT INTO e (id, dept) VALUES (?, ?)", 9, 2);
        // Row 9 adds no amount, so dept 2 still sums 150.
        assertEquals("null,50;1,400;2,150;", rows(conn, "SELECT dept, SUM(sal) FROM e GROUP BY dept"));
    }

    @Test
    public void caseResults() throws ULjException {
        // The alias hi is usable in WHERE; a is 1, null and 5, so hi is 0 for k 1 and 2.
        assertEquals("1,0;2,0;", rows(conn, "SELECT k, CASE WHEN a > 1 THEN 1 ELSE 0 END AS hi FROM t WHERE hi = ? ORDER BY k", 0));
        // The CASE is null for k 1 and k 2, which fall into one group of two.
        assertEquals("null,2;3,1;", rows(conn,
            "SELECT CASE WHEN a > 1 THEN k ELSE NULL END, COUNT(*) FROM t GROUP BY CASE WHEN a > 1 THEN k ELSE NULL END ORDER BY 1"));
        // a has two distinct non-null values; the CASE gives 0, 0 and 3.
        assertEquals("2,3;", rows(conn, "SELECT COUNT(DISTINCT a), MAX(CASE WHEN a > 1 THEN k ELSE 0 END) FROM t"));
        assertEquals("1,0;2,0;3,9;", rows(conn, "SELECT k, CASE WHEN a > 2 THEN ? ELSE 0 END FROM t ORDER BY k", 9));
    }

    @Test
    public void nestedQueryResults() throws ULjException {
        // u grouped by k gives counts 2, 1 and 1, so count 1 occurs twice and count 2 once.
        assertEquals("1,2;2,1;", rows(conn, "SELECT w.c, COUNT(*) FROM (SELECT k, COUNT(*) c FROM u GROUP BY k) w GROUP BY w.c ORDER BY 1"));
        assertEquals("null;abcdef;x;", rows(conn, "SELECT DISTINCT (SELECT s FROM t t2 WHERE t2.k = o.k) x FROM t o ORDER BY x"));
    }

    @Test
    public void distinctAndOrderBy() throws ULjException {
        // DESC puts the null dept last; ascending order, as on the next line, puts it first.
        assertEquals("2;1;null;", rows(conn, "SELECT DISTINCT dept FROM e ORDER BY dept DESC"));
        assertEquals("null,dee;1,eve;1,bob;1,ann;2,fay;2,cy;",
            rows(conn, "SELECT dept AS k, name FROM e ORDER BY k, 2 DESC"));
        assertEquals("1,400;2,150;null,50;", rows(conn, "SELECT dept, SUM(sal) s FROM e GROUP BY dept ORDER BY s DESC"));
    }

    @Test
    public void union() throws ULjException {
        // The expected list is in name order and holds each name once.
        assertEquals("ann;bob;cy;dee;eng;eve;fay;hr;ops;",
            rows(conn, "SELECT name FROM d UNION SELECT name FROM e WHERE id > ?", 0));
        // UNION ALL keeps repeats: 1 from d, then the depts of ann, bob, cy and eve in that order.
        assertEquals("1;1;1;2;1;", rows(conn, "SELECT id FROM d WHERE id = ? UNION ALL SELECT dept FROM e WHERE sal >= ?", 1, 100));
        // The union is p's eids 10 and 12 plus bob's id 11.
        assertEquals("ann;bob;cy;", rows(conn,
            "SELECT x.name FROM e x, (SELECT eid FROM p UNION SELECT id FROM e WHERE sal = ?) u WHERE x.id = u.eid ORDER BY x.name", 200));
        assertEquals("ann;cy;", rows(conn,
            "SELECT name FROM e WHERE EXISTS (SELECT 1 FROM p WHERE p.eid = e.id UNION SELECT 1 FROM d WHERE d.id = ?) ORDER BY name", 0));
        assertEquals("ann;bob;cy;", rows(conn, "SELECT name FROM e WHERE id IN (SELECT eid FROM p UNION SELECT id FROM e WHERE sal = ?) ORDER BY name", 200));
        // a union of TIME columns leaves the TIME domain at its 8 bytes for a table made after it
        exec(conn, "CREATE TABLE tm (k INT PRIMARY KEY, c TIME)");
        rows(conn, "SELECT c FROM tm UNION SELECT c FROM tm");
        exec(conn, "CREATE TABLE tm2 (k INT PRIMARY KEY, c TIME)");
        assertEquals("8;8;", rows(conn, "SELECT column_length FROM syscolumn WHERE column_domain = ?", 14));
    }

    @Test
    public void subqueries() throws ULjException {
        assertEquals("ann;cy;", rows(conn, "SELECT name FROM e WHERE id IN (SELECT eid FROM p)"));
        assertEquals("bob;dee;eve;fay;", rows(conn, "SELECT name FROM e WHERE id NOT IN (SELECT eid FROM p)"));
        assertEquals("ann;cy;", rows(conn, "SELECT name FROM e WHERE EXISTS (SELECT * FROM p WHERE p.eid = e.id)"));
        // > ANY of 100, 200 and 100 means more than 100: bob and cy.
        assertEquals("bob;cy;", rows(conn, "SELECT name FROM e WHERE sal > ANY (SELECT sal FROM e WHERE dept = ?)", 1));
        // Nulls are kept out of the subquery, so only the highest sal, bob's, passes.
        assertEquals("bob;", rows(conn, "SELECT name FROM e WHERE sal >= ALL (SELECT sal FROM e WHERE sal IS NOT NULL)"));
        // fay's null sal fails <= 100, leaving ann, dee and eve.
        assertEquals("ann,eng;dee,null;eve,eng;",
            rows(conn, "SELECT name, (SELECT name FROM d WHERE d.id = e.dept) FROM e WHERE sal <= ?", 100));
        assertEquals("bob;", rows(conn, "SELECT name FROM e WHERE sal = (SELECT MAX(sal) FROM e)"));
        // Only dept 1 has someone above its average 133.33; for dee the subquery compares null
        // depts, so no row matches.
        assertEquals("bob;", rows(conn, "SELECT x.name FROM e x WHERE x.sal > (SELECT AVG(y.sal) FROM e y WHERE y.dept = x.dept)"));
        assertEquals("cy;bob;", rows(conn, "SELECT t.n FROM (SELECT name AS n, sal FROM e WHERE sal > ?) t", 100));
    }

    @Test
    public void subqueryResults() throws ULjException {
        // sal >= 150 gives ids 11 and 12; plus 1 gives 12 and 13.
        assertEquals("12;13;", rows(conn, "SELECT id FROM e WHERE id IN (SELECT id + ? FROM e WHERE sal >= ?) ORDER BY id", 1, 150));
        // dept 2 holds 12 and 15, so id + 1 matches for 11 and 14.
        assertEquals("11;14;", rows(conn, "SELECT id FROM e WHERE id + ? IN (SELECT id FROM e WHERE dept = ?) ORDER BY id", 1, 2));
        assertEquals("1,3;2,2;",
            rows(conn, "SELECT t.dept, t.c FROM (SELECT dept, COUNT(*) c FROM e WHERE dept IS NOT NULL GROUP BY dept) t ORDER BY t.c DESC"));
        assertEquals("null,1,50;1,3,200;2,2,150;",
            rows(conn, "SELECT t.dept, COUNT(*), MAX(t.sal) FROM (SELECT dept, sal FROM e) t GROUP BY t.dept ORDER BY 1"));
        assertEquals("ann;eve;", rows(conn,
            "SELECT x.name FROM e x, (SELECT sal, COUNT(*) c FROM e GROUP BY sal) u WHERE x.sal = u.sal AND u.c = ? ORDER BY x.name", 2));
        // x < 'o' keeps eng and IS NULL keeps dee; x DESC sorts eng before the null.
        assertEquals("10,eng;11,eng;14,eng;13,null;", rows(conn,
            "SELECT id, (SELECT name FROM d WHERE d.id = e.dept) x FROM e WHERE x IS NULL OR x < ? ORDER BY x DESC, id", "o"));
        // Reads p while inserting into it: 30 - 10 = 20 and 30 - 12 = 18, each row's own proj.
        exec(conn, "INSERT INTO p SELECT ? - eid, proj FROM p", 30);
        assertEquals("10,x;12,y;18,y;20,x;", rows(conn, "SELECT eid, proj FROM p ORDER BY eid"));
        // the subquery's values are kept as copies, a NULL BIT too
        exec(conn, "CREATE TABLE b (id INT PRIMARY KEY, f BIT NULL)");
        exec(conn, "INSERT INTO b VALUES (?, NULL)", 1);
        assertEquals("", rows(conn, "SELECT id FROM e WHERE CAST(? AS BIT) IN (SELECT f FROM b)", "0"));
    }

    @Test
    public void unknownPredicates() throws ULjException {
        // For a null a the comparison is unknown, which IS NOT FALSE keeps; a = 5 is false.
        assertEquals("1;2;", rows(conn, "SELECT k FROM t WHERE (a < ?) IS NOT FALSE ORDER BY k", 3));
        // u.k contains a null, so NOT IN is never true.
        assertEquals("", rows(conn, "SELECT k FROM t WHERE k NOT IN (SELECT k FROM u)"));
        // The null s is unknown and 'abcdef' matches, so only k 3 passes.
        assertEquals("3;", rows(conn, "SELECT k FROM t WHERE s NOT LIKE ? ORDER BY k", "a%"));
    }

    @Test
    public void subqueryCache() throws ULjException {
        // executed again with a new parameter
        PreparedStatement ps = prepare(conn, "SELECT k FROM t WHERE EXISTS (SELECT 1 FROM u WHERE u.h > ?)", 5);
        ResultSet rs = ps.executeQuery();
        // u.h = 6 passes > 5, but nothing passes > 6 on the second run.
        assertTrue(rs.next());
        rs.close();
        ps.set(1, 6);
        rs = ps.executeQuery();
        assertFalse(rs.next());
        rs.close();
        ps.close();
        // the outer value turns from 1 to NULL on the next row
        assertEquals("1;", rows(conn, "SELECT k FROM t WHERE EXISTS (SELECT 1 FROM u WHERE u.k = t.a)"));
        // o.k read only in a subquery of the subquery
        assertEquals("1;", rows(conn, "SELECT k FROM t o WHERE EXISTS (SELECT 1 FROM t WHERE EXISTS (SELECT 1 FROM t t2 WHERE t2.a = o.k AND t2.k = t.k))"));
        // MAX(v.a) for o.k 1 is 1 and for 3 is 5, both below some h; for 2 it is null, so the
        // comparison fails.
        assertEquals("1;3;", rows(conn, "SELECT k FROM t o WHERE EXISTS (SELECT 1 FROM u WHERE u.h > (SELECT MAX(v.a) FROM v WHERE v.k = o.k))"));
    }

    @Test
    public void rowLimits() throws ULjException {
        // Null sal sorts last in DESC, so bob and cy are the top two.
        assertEquals("bob;cy;", rows(conn, "SELECT TOP 2 name FROM e ORDER BY sal DESC"));
        // START AT 2 skips bob; ann and eve tie at 100 and name breaks the tie.
        assertEquals("cy;ann;", rows(conn, "SELECT TOP 2 START AT 2 name FROM e ORDER BY sal DESC, name"));
        // read back past the first row, then forwards onto it again
        PreparedStatement ps = conn.prepareStatement("SELECT TOP 3 START AT 2 k FROM v ORDER BY k");
        ResultSet rs = ps.executeQuery();
        // The window is k 2, 3 and 4; two next() calls reach 3 and previous() returns to 2.
        assertTrue(rs.next() && rs.next() && rs.previous());
        // previous() from the first row of the window moves before it and returns false.
        assertFalse(rs.previous());
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        rs.close();
        ps.close();
    }

    @Test
    public void expressions() throws ULjException {
        // Only ann gets a hire date, so only her row passes hired < CURRENT DATE.
        exec(conn, "UPDATE e SET hired = ? WHERE id = ?", "2021-03-04", 10);
        assertEquals("ann,hi,100,10,ANN,2021;",
            rows(conn, "SELECT name, IF sal > ? THEN 'hi' ELSE 'lo' ENDIF, CAST(sal AS VARCHAR(10)), CONVERT(VARCHAR(5), id),"
                + " UPPER(name), YEAR(hired) FROM e WHERE hired < CURRENT DATE", 50));
        // fay's null sal stays null after adding the parameter.
        assertEquals("14,101;15,null;", rows(conn, "SELECT id, sal + ? FROM e WHERE id > ? ORDER BY id", 1, 13));
    }

    @Test
    public void functionResults() throws ULjException {
        assertEquals("Friday;", rows(conn, "SELECT DAYNAME(CAST(? AS DATE))", "2024-03-01"));
        // 2.063 - 2 leaves 0.063.
        assertEquals("0.063;", rows(conn, "SELECT MOD(CAST(? AS NUMERIC(5,3)), CAST(? AS INT))", "2.063", 2));
        // cy's 150 is 21 * 7 + 3.
        assertEquals("3;", rows(conn, "SELECT MOD(sal, ?) FROM e WHERE id = ?", 7, 12));
        // k 2 has a null a, so MOD yields null.
        assertEquals("2;", rows(conn, "SELECT k FROM t WHERE MOD(CAST(a AS NUMERIC(5,2)), 2) IS NULL"));
        assertEquals("      2.50,    -2.5;", rows(conn, "SELECT STR(2.5, 10, 2), STR(-2.5, 8, 1)"));
        // Three characters from position 2, 'ana', are replaced by XY.
        assertEquals("bXYna;", rows(conn, "SELECT STUFF('banana', 2, 3, 'XY')"));
        assertEquals("2024-02-29;", rows(conn, "SELECT YMD(2024, 2, 29)"));
        assertEquals("2020-01-05,2020-03-01;", rows(conn, "SELECT CAST('January 5 2020' AS DATE), CAST('Sunday March 1 2020' AS DATE)"));
        // a DATE and a TIME meet in a TIMESTAMP
        assertEquals("2020-01-02 00:00:00.000;", rows(conn, "SELECT COALESCE(CAST(? AS DATE), CAST(? AS TIME))", "2020-01-02", "10:11:12"));
        // the third letters' codes, m and l, differ in their lowest bit
        assertEquals("3;", rows(conn, "SELECT DIFFERENCE('bdm', 'bdl')"));
        assertEquals("1;", rows(conn, "SELECT DATEPART(quarter, CAST(? AS DATE))", "2024-03-15"));
        // Up to the end of August, 2010 has 243 days, and 243 + 3 = 246.
        assertEquals("246,36;", rows(conn, "SELECT DATEPART(dayofyear, CAST(? AS DATE)), DATEPART(week, CAST(? AS DATE))",
            "2010-09-03", "2010-09-03"));
        // || with a NULL operand adds nothing
        assertEquals("cy2;dee;", rows(conn, "SELECT name || dept FROM e WHERE id IN (?, ?) ORDER BY id", 12, 13));
        // the result is as long as the longest argument, the first one too
        assertEquals("abcdef,abcdef;", rows(conn, "SELECT COALESCE(s, 'nn', 'mmmm'), ISNULL(s, 'n') FROM t WHERE k = ?", 1));
        // an untyped first argument can't give the result's type, as for ABS(?)
        assertError(-156, () -> rows(conn, "SELECT ROUND(?, 1)", "2.56"));
        // rounding up adds a digit
        assertEquals(" 10.0, 100.0;", rows(conn, "SELECT STR(?, 5, 1), STR(?, 6, 1)", "9.96", "99.99"));
    }

    @Test
    public void likePatterns() throws ULjException {
        // Index on s for the LIKE cases below.
        exec(conn, "CREATE INDEX t_s ON t (s)");
        // a pattern with no wildcard, read through the index from its end
        assertEquals("abcdef;", rows(conn, "SELECT s FROM t WHERE s LIKE 'abcdef' ORDER BY s DESC"));
        // a pattern that compiles to more than 127 bytes
        String pattern = "abcdefghij";
        // Four doublings take 10 characters to 160, so the value and the pattern are 161
        // characters long.
        for (int i = 0; i < 4; i++)
            pattern += pattern;
        assertEquals("1;", rows(conn, "SELECT k FROM t WHERE k = 1 AND CAST(? AS VARCHAR(200)) LIKE ?", pattern + "x", pattern + "_"));
        // a pattern that starts with plain characters
        assertEquals("1;", rows(conn, "SELECT PATINDEX('ab_d%', s) FROM t WHERE k = 1"));
    }

    @Test
    public void distinctAggregatesOfOneColumn() throws ULjException {
        // AVG(DISTINCT a) casts a for its SUM and COUNT, and is still of the same column
        assertEquals("2,3.00000000000;", rows(conn, "SELECT COUNT(DISTINCT a), AVG(DISTINCT a) FROM v"));
        assertEquals("6,3.00000000000;", rows(conn, "SELECT SUM(DISTINCT a), AVG(DISTINCT a) FROM v"));
    }

    @Test
    public void strOfNumbersWrittenWithExponent() throws ULjException {
        assertEquals("  12345678.9,  10000000,  0.0005;",
            rows(conn, "SELECT STR(?, 12, 1), STR(?, 10, 0), STR(?, 8, 4)", "12345678.9", "10000000", "0.0005"));
    }

    @Test
    public void untypedParametersOnly() throws ULjException {
        // Both CASE branches are parameters, so no result type is known, which gives -156.
        assertError(-156, () -> conn.prepareStatement("SELECT k, CASE WHEN k > 1 THEN ? ELSE ? END FROM t"));
        assertError(-156, () -> conn.prepareStatement("SELECT k FROM t WHERE COALESCE(?, ?) = k"));
        // beside a typed argument the parameter takes its domain, as in CASE
        assertEquals("abcdef;zz;x;", rows(conn, "SELECT COALESCE(s, ?) FROM t ORDER BY k", "zz"));
    }

    @Test
    public void indexUse() throws ULjException {
        // Only cy earns 150.
        assertEquals("cy;", rows(conn, "SELECT name FROM e WHERE sal = ?", 150));
        assertTrue(plan("SELECT name FROM e WHERE sal = ?").indexOf("index-scan[e,e_sal]") >= 0);
        // The range passes 100, 100 and 150, in index order.
        assertEquals("ann;eve;cy;", rows(conn, "SELECT name FROM e WHERE sal BETWEEN ? AND ?", 60, 160));
        assertEquals("cy;bob;", rows(conn, "SELECT name FROM e WHERE sal > ?", 100));
        assertTrue(plan("SELECT name FROM e WHERE sal > ?").indexOf("index-scan[e,e_sal]") >= 0);
        assertEquals("bob;cy;eve;ann;dee;fay;", rows(conn, "SELECT name FROM e ORDER BY sal DESC"));
        // The descending order comes straight from e_sal, with no sort step in the plan.
        assertEquals("index-scan[e,e_sal]", plan("SELECT name FROM e ORDER BY sal DESC"));
        // Ascending order puts fay's null sal first.
        assertEquals("fay;dee;ann;eve;cy;bob;", rows(conn, "SELECT name FROM e ORDER BY sal"));
        assertEquals("table-scan[e,e_sal]", plan("SELECT name FROM e ORDER BY sal"));
        assertEquals("ann,eng;", rows(conn, "SELECT e.name, d.name FROM e JOIN d ON d.id = e.dept WHERE e.id = ?", 10));
        assertTrue(plan("SELECT e.name, d.name FROM e JOIN d ON d.id = e.dept").indexOf("equi-scan[d,prime_key]") >= 0);
    }

    /** e_sal_dept, holding dept second, is tried before e_dept for GROUP BY dept. */
    private void plannerIndexes() throws ULjException {
        // Indexes on dept, on name, and on sal then dept.
        exec(conn, "CREATE INDEX e_dept ON e (dept)");
        exec(conn, "CREATE INDEX e_name ON e (name)");
        exec(conn, "CREATE INDEX e_sal_dept ON e (sal, dept)");
    }

    @Test
    public void plannerPlans() throws ULjException {
        plannerIndexes();
        // A LIKE with a parameter goes through e_name, with a filter on top.
        assertEquals("filter(like-scan[e,e_name])", plan("SELECT id FROM e WHERE name LIKE ?"));
        assertEquals("group-by(table-scan[e,e_dept])", plan("SELECT dept, COUNT(*) FROM e GROUP BY dept"));
        // COUNT(*) with no WHERE needs no scan in the plan.
        assertEquals("count(*)", plan("SELECT COUNT(*) FROM e"));
        assertTrue(plan("SELECT e.name, d.name FROM d, e WHERE e.dept = d.id AND e.id = ?")
            .startsWith("filter(inner-join(equi-scan[e,prime_key],"));
    }

    @Test
    public void plannerResults() throws ULjException {
        plannerIndexes();
        // Cyd has no dept or sal, so it enters the null groups below.
        exec(conn, "INSERT INTO e (id, name) VALUES (?, ?)", 16, "Cyd");
        // join order, LIKE forwards and backwards, IS NULL, GROUP BY through an index that a range
        // on sal may not exchange for e_sal_dept, its NULL group, one temp table for GROUP BY with
        // ORDER BY
        assertEquals("cy,ops;", rows(conn, "SELECT e.name, d.name FROM d, e WHERE e.dept = d.id AND e.id = ?", 12));
        // 'C%' matches both cy and Cyd, so the comparison ignores case.
        assertEquals("12;16;", rows(conn, "SELECT id FROM e WHERE name LIKE ?", "C%"));
        assertEquals("Cyd;cy;", rows(conn, "SELECT name FROM e WHERE name LIKE ? ORDER BY name DESC", "C%"));
        assertEquals("13;16;", rows(conn, "SELECT id FROM e WHERE dept IS NULL"));
        // Above 60, dept 1 keeps three rows and dept 2 only cy; the null dept group (dee at 50,
        // Cyd null) has none and does not appear.
        assertEquals("1,3;2,1;", rows(conn, "SELECT dept, COUNT(*) FROM e WHERE sal > ? GROUP BY dept", 60));
        // The null dept group holds dee and Cyd.
        assertEquals("2;", rows(conn, "SELECT COUNT(*) FROM e GROUP BY dept HAVING dept IS NULL"));
        // the groups come from e_dept_sal, so the range on sal may not move the scan to e_sal_dept
        exec(conn, "CREATE INDEX e_dept_sal ON e (dept, sal)");
        assertEquals("1,3;2,1;", rows(conn, "SELECT dept, COUNT(*) FROM e WHERE sal > ? GROUP BY dept", 60));
        assertEquals("ops,2;eng,3;",
            rows(conn, "SELECT d.name, COUNT(*) FROM d, e WHERE d.id = e.dept GROUP BY d.name ORDER BY d.name DESC"));
        // COUNT(*) from the index, counted again when the statement runs again
        PreparedStatement ps = prepare(conn, "SELECT COUNT(*) FROM e");
        // Six rows plus Cyd make 7; the loop inserts id 17 before the second run and id 18 after
        // it.
        for (int count = 7; count <= 8; count++) {
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(count, rs.getInt(1));
            rs.close();
            exec(conn, "INSERT INTO e (id) VALUES (?)", count + 10);
        }
        ps.close();
    }

    @Test
    public void groupedDerivedTablesAndPrevious() throws ULjException {
        String loj = "SELECT t.k, d.k, d.c FROM t LEFT OUTER JOIN (SELECT k, COUNT(*) c FROM u GROUP BY k) d ON d.k = t.k";
        // the NULL-extended row of a derived table grouped through u_k
        assertEquals("1,1,2;2,null,null;3,3,1;", rows(conn, loj + " ORDER BY t.k"));
        // previous() after the last row: an equi-scan, joins that restart a grouped right side
        assertEquals("1,abcdef;", backwards(conn, "SELECT k, s FROM t WHERE k = ?", 1));
        // The grouped derived table gives counts 2 for k 1 and 1 for k 3.
        assertEquals("3,1;1,2;", backwards(conn, "SELECT t.k, d.c FROM t, (SELECT k, COUNT(*) c FROM u GROUP BY k) d WHERE d.k = t.k"));
        // without u_k the right side is a temp table, filled again on each restart
        exec(conn, "DROP INDEX u.u_k");
        assertEquals("3,3,1;2,null,null;1,1,2;", backwards(conn, loj));
        // The distinct u.k values are 1, 3 and null, and the join keeps 1 and 3.
        assertEquals("3,3;1,1;", backwards(conn, "SELECT t.k, d.k FROM t, (SELECT DISTINCT k FROM u) d WHERE d.k = t.k"));
        // k 1 has two distinct h values; k 3 has only a null h, so its count is 0.
        assertEquals("3,0;2,null;1,2;", backwards(conn, "SELECT t.k, d.c FROM t LEFT OUTER JOIN (SELECT k, COUNT(DISTINCT h) c FROM u GROUP BY k) d ON d.k = t.k"));
    }

    @Test
    public void havingSubqueries() throws ULjException {
        // MAX(h) is 6, and every a group holds one row.
        assertEquals("null,1;1,1;5,1;",
            rows(conn, "SELECT a, COUNT(*) FROM t GROUP BY a HAVING COUNT(*) < (SELECT MAX(h) FROM u) ORDER BY 1"));
        // MAX(h) = 6 > 5, so EXISTS is true for every group.
        assertEquals("null;1;5;",
            rows(conn, "SELECT a FROM t GROUP BY a HAVING EXISTS (SELECT MAX(h) FROM u HAVING MAX(h) > ?) ORDER BY 1", 5));
        // the left side of IN, grouped through a temp table
        assertEquals("1,1;", rows(conn, "SELECT a, COUNT(*) FROM t GROUP BY a HAVING a IN (SELECT k FROM u)"));
        // an outer reference to the group, grouped through the index u_k
        assertEquals("1,2;",
            rows(conn, "SELECT k, COUNT(*) FROM u GROUP BY k HAVING EXISTS (SELECT 1 FROM t WHERE t.a = u.k)"));
    }

    @Test
    public void valueListSubqueries() throws ULjException {
        // MAX(h) is 6, set on all three rows; exec returns the number of rows changed.
        assertEquals(3, exec(conn, "UPDATE t SET a = (SELECT MAX(h) FROM u)"));
        exec(conn, "INSERT INTO t VALUES ((SELECT MAX(h) FROM u) + 10, 3, 'n')");
        exec(conn, "INSERT INTO t (k, a) VALUES (20, (SELECT COUNT(*) FROM u))");
        assertEquals("1,6,abcdef;2,6,null;3,6,x;16,3,n;20,4,null;", rows(conn, "SELECT * FROM t ORDER BY k"));
        // executed again, the IN subquery reads the new parameter
        PreparedStatement ps = prepare(conn, "INSERT INTO v (k, a) VALUES (?, (SELECT MAX(m) FROM u WHERE h IN (SELECT a FROM t WHERE k = ?)))", 5, 1);
        ps.execute();
        ps.set(1, 6);
        ps.set(2, 16);
        ps.execute();
        ps.close();
        assertEquals("5,2;6,null;", rows(conn, "SELECT k, a FROM v WHERE k > 4"));
    }

    @Test
    public void correlatedUpdateSubqueries() throws ULjException {
        // the subqueries of WHERE read the row being updated, that of the select list the row of t in FROM
        assertEquals(1, exec(conn, "UPDATE t SET a = 0 WHERE EXISTS (SELECT 1 FROM u WHERE u.k = t.k AND u.h > 5)"));
        // Here a is 0, null and 5; rows 1 and 2 find no v row with the same a, so NOT IN over the
        // empty set is true; row 3 finds v rows 3 and 4 and k 3 is among them.
        assertEquals(2, exec(conn, "UPDATE t SET s = 'z' WHERE k NOT IN (SELECT k FROM v WHERE v.a = t.a)"));
        // The copied rows get MAX(h) of the u rows with the same k: 6 for k 1, and null for k 2
        // and k 3.
        exec(conn, "INSERT INTO t SELECT k + 10, (SELECT MAX(h) FROM u WHERE u.k = t.k), s FROM t");
        assertEquals("1,0,z;2,null,z;3,5,x;11,6,z;12,null,z;13,null,x;", rows(conn, "SELECT * FROM t ORDER BY k"));
        // the SET value's subquery reads the row being updated
        exec(conn, "UPDATE v SET a = a + (SELECT h FROM u WHERE u.m = v.k)");
        assertEquals("1,6,x;2,null,y;3,null,x;4,7,null;", rows(conn, "SELECT * FROM v ORDER BY k"));
    }

    @Test
    public void subqueryScansCompleted() throws ULjException {
        // once its statement has ended, a subquery's table is no longer in use
        assertEquals("1;3;", rows(conn, "SELECT k FROM t WHERE EXISTS (SELECT 1 FROM u WHERE u.k = t.k)"));
        // h values 5 and 5 match v rows 3 and 4, so two rows are deleted.
        assertEquals(2, exec(conn, "DELETE FROM v WHERE EXISTS (SELECT 1 FROM u WHERE u.h = v.a)"));
        conn.commit();
        // The DROP statements here and at the end run only after the subqueries that used u have
        // ended.
        exec(conn, "DROP INDEX u.u_k");
        assertEquals("1;", rows(conn, "SELECT k FROM t WHERE k IN (SELECT k FROM u WHERE h > ?)", 5));
        conn.commit();
        exec(conn, "DROP TABLE u");
    }

    @Test
    public void derivedTablesReadThroughReversedIndex() throws ULjException {
        exec(conn, "CREATE INDEX v_s ON v (s)");
        // The derived table is ordered by k descending and repeated for each t row below 3.
        String inner = "SELECT t.k, v.k FROM t, (SELECT k FROM v ORDER BY k DESC) v WHERE t.k < ?";
        assertEquals("1,4;1,3;1,2;1,1;2,4;2,3;2,2;2,1;", rows(conn, inner, 3));
        assertEquals("2,1;2,2;2,3;2,4;1,1;1,2;1,3;1,4;", backwards(conn, inner, 3));
        // DESC puts y first and the null s last.
        assertEquals("1,y;1,x;1,x;1,null;", rows(conn, "SELECT t.k, v.s FROM t, (SELECT s FROM v ORDER BY s DESC) v WHERE t.k = ?", 1));
        assertEquals("4,1;4,2;3,1;3,2;2,1;2,2;1,1;1,2;",
            rows(conn, "SELECT v.k, t.k FROM (SELECT k FROM v ORDER BY k DESC) v, t WHERE t.k < ?", 3));
    }

    @Test
    public void topDerivedTablesReadBackwards() throws ULjException {
        // TOP 2 gives k 1 and 2, and only 2 > 1.
        assertEquals("1,2;", backwards(conn, "SELECT t.k, d.k FROM t, (SELECT TOP 2 k FROM v ORDER BY k) d WHERE d.k > t.k"));
        // TOP 3 gives k 1, 2 and 3; t.a is 1, null and 5, so only the first row matches.
        assertEquals("3,null;2,null;1,1;",
            backwards(conn, "SELECT t.k, d.k FROM t LEFT OUTER JOIN (SELECT TOP 3 k FROM v ORDER BY k) d ON d.k = t.a"));
        // a TOP beyond the rows there are
        assertEquals("3,4;2,4;2,3;1,4;1,3;1,2;",
            backwards(conn, "SELECT t.k, d.k FROM t, (SELECT TOP 5 k FROM v ORDER BY k) d WHERE d.k > t.k + ?", 0));
    }

    @Test
    public void subqueriesNamingDerivedTableColumns() throws ULjException {
        // t row 1 meets h 5 and 6; only 5 equals some v.a plus 4 (1 + 4).
        assertEquals("1,5;", rows(conn,
            "SELECT t.k, d.x FROM t, (SELECT k, h x FROM u) d WHERE d.k = t.k AND EXISTS (SELECT 1 FROM v WHERE v.a + ? = d.x)", 4));
        // d.k for 1 counts one v row with a = 1, each time; for 3 it counts none.
        assertEquals("1,1;1,1;3,0;",
            rows(conn, "SELECT t.k, (SELECT COUNT(*) FROM v WHERE v.a = d.k) FROM t, (SELECT k FROM u) d WHERE d.k = t.k"));
        // x is MAX(h) for u.k = d1.k: 6 for k 1, no row for 2, and a null h for 3.
        assertEquals("1,6;2,null;3,null;", rows(conn,
            "SELECT d2.k, d2.x FROM (SELECT d1.k, (SELECT MAX(h) FROM u WHERE u.k = d1.k) x FROM (SELECT k FROM t) d1) d2"));
        // x is 1, null and 5 for t rows 1 to 3; only 1 + 4 = 5 is an h in u.
        assertEquals("1,1;", rows(conn, "SELECT t.k, d.x FROM t LEFT OUTER JOIN (SELECT k, a x FROM v) d ON d.k = t.k "
            + "WHERE EXISTS (SELECT 1 FROM u WHERE u.h = d.x + ?)", 4));
        // a union's column is read from its current branch
        assertEquals("1,1;1,1;1,1;", rows(conn, "SELECT t.k, d.x FROM t, (SELECT k x FROM u UNION ALL SELECT k FROM v) d "
            + "WHERE d.x = t.k AND EXISTS (SELECT 1 FROM v WHERE v.a = d.x)"));
        // a FROM item after a derived table still belongs to the query around it
        assertError(-149, () -> rows(conn, "SELECT t.k FROM (SELECT k FROM u) d, t GROUP BY d.k"));
    }

    @Test
    public void insertSelectFromDistinctDerivedTable() throws ULjException {
        exec(conn, "CREATE TABLE w (k INT PRIMARY KEY, x INT)");
        // The distinct u.k values are 1, 3 and null; t matches 1 and 3.
        exec(conn, "INSERT INTO w SELECT t.k, d.k FROM t, (SELECT DISTINCT k FROM u) d WHERE d.k = t.k");
        // t 1 and t 3 find a u row and get 7; t 2 finds none and gets null.
        exec(conn, "INSERT INTO w SELECT t.k + ?, d.x FROM t LEFT OUTER JOIN (SELECT DISTINCT k, 7 x FROM u) d ON d.k = t.k", 10);
        assertEquals("1,1;3,3;11,7;12,null;13,7;", rows(conn, "SELECT * FROM w ORDER BY k"));
    }

    @Test
    public void queryExecutedAgainBeforeRead() throws ULjException {
        // Three rows of v have a > 0: a = 1, 5 and 5.
        PreparedStatement ps = prepare(conn, "SELECT k FROM v WHERE a > ?", 0);
        // The first execute is never read; executeQuery still returns all three rows.
        ps.execute();
        ResultSet rs = ps.executeQuery();
        int count = 0;
        while (rs.next())
            count++;
        assertEquals(3, count);
        rs.close();
        ps.close();
        conn.commit();
        // The DROP succeeds once the statement is closed and the work committed.
        exec(conn, "DROP TABLE v");
    }
}
