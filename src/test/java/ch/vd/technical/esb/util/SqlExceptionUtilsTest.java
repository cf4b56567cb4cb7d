/*
 * Checks that SqlExceptionUtils takes the SQL state's first two characters as its class code
 * (23505 gives 23) and describes the state by that class. Without a SQL state, both methods give
 * null.
 */
package ch.vd.technical.esb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.SQLException;

import org.junit.Test;

public class SqlExceptionUtilsTest {

	@Test
	public void sqlStateGivesClassAndDescription() {
		assertEquals("Connection Exception", SqlExceptionUtils.getDecription(new SQLException("x", "08001")));
		assertEquals("Constraint Violation", SqlExceptionUtils.getDecription(new SQLException("x", "23505")));
		assertEquals("23", SqlExceptionUtils.extractSqlStateClassCode(new SQLException("x", "23505")));
		assertNull(SqlExceptionUtils.extractSqlStateClassCode(new SQLException("x")));
		assertNull(SqlExceptionUtils.getDecription(new SQLException("x")));
	}
}
