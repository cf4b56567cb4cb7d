/*
 * Works with the two-character class of a SQLState. Class-code constants key a private map of
 * English labels, which a static block fills when the class loads. getDecription extracts the
 * class code through Hibernate's JDBCExceptionHelper and looks up its label.
 * isTemporaryUnavailable asks ExceptionFinderUtil for a SQLException inside a throwable, falling
 * back to the one held by a Hibernate GenericJDBCException. It then checks that exception's class
 * code, and finally looks for a JDBCConnectionException.
 */
package ch.vd.technical.esb.util;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.exception.JDBCExceptionHelper;

/**
 * Every member is static, and being abstract keeps the class from being instantiated directly.
 */
public abstract class SqlExceptionUtils {

	/**
	 * Filled once in the static block and afterwards only read through get. Its keys are the
	 * upper-case class codes below.
	 */
	private static Map<String,String> SQLEXCEPTIONSDESC=null;
	/**
	 * A class code is the first two characters of a SQLState; for example, SQLState 08001 belongs
	 * to class "08".
	 */
	public static final String C00_UNQUALIFIED_SUCCESSFUL_COMPLETION="00";
	public static final String C01_WARNING="01";
	public static final String C02_NO_DATA="02";
	public static final String C07_DYNAMIC_SQL_ERROR="07";
	public static final String C08_CONNECTION_EXCEPTION="08";
	public static final String C09_TRIGGERED_ACTION_EXCEPTION="09";
	public static final String C0A_FEATURE_NOT_SUPPORTED="0A";
	public static final String C0D_INVALID_TARGET_TYPE_SPECIFICATION="0D";
	public static final String C0F_INVALID_TOKEN="0F";
	public static final String C0K_INVALID_RESIGNAL_STATEMENT="0K";
	public static final String C20_CASE_NOT_FOUND_FOR_CASE_STATEMENT="20";
	public static final String C21_CARDINALITY_VIOLATION="21";
	public static final String C22_DATA_EXCEPTION="22";
	public static final String C23_CONSTRAINT_VIOLATION="23";
	public static final String C24_INVALID_CURSOR_STATE="24";
	public static final String C25_INVALID_TRANSACTION_STATE="25";
	public static final String C26_INVALID_SQL_STATEMENT_IDENTIFIER="26";
	public static final String C28_INVALID_AUTHORIZATION_SPECIFICATION="28";
	public static final String C2D_INVALID_TRANSACTION_TERMINATION="2D";
	public static final String C2E_INVALID_CONNECTION_NAME="2E";
	public static final String C34_INVALID_CURSOR_NAME="34";
	public static final String C36_CURSOR_SENSITIVITY_EXCEPTION="36";
	public static final String C38_EXTERNAL_FUNCTION_EXCEPTION="38";
	public static final String C39_EXTERNAL_FUNCTION_CALL_EXCEPTION="39";
	public static final String C3B_INVALID_SAVEPOINT="3B";
	public static final String C40_TRANSACTION_ROLLBACK="40";
	public static final String C42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION="42";
	public static final String C44_WITH_CHECK_OPTION_VIOLATION="44";
	public static final String C46_JAVA_DDL="46";
	public static final String C51_INVALID_APPLICATION_STATE="51";
	public static final String C53_INVALID_OPERAND_OR_INCONSISTENT_SPECIFICATION="53";
	public static final String C54_SQL_OR_PRODUCT_LIMIT_EXCEEDED="54";
	public static final String C55_OBJECT_NOT_IN_PREREQUISITE_STATE="55";
	public static final String C56_MISCELLANEOUS_SQL_OR_PRODUCT_ERROR="56";
	public static final String C57_RESOURCE_NOT_AVAILABLE_OR_OPERATOR_INTERVENTION="57";
	public static final String C58_SYSTEM_ERROR="58";
	public static final  String C99_ALL_OTHERS="99";

	static{
		// One label is stored per constant. A class code that is not among them, such as "XX",
		// looks up null.
		SQLEXCEPTIONSDESC= new HashMap<String, String>();
		SQLEXCEPTIONSDESC.put(C00_UNQUALIFIED_SUCCESSFUL_COMPLETION,"unqualified successful completion");
		SQLEXCEPTIONSDESC.put(C01_WARNING,"Warning");
		SQLEXCEPTIONSDESC.put(C02_NO_DATA,"No Data");
		SQLEXCEPTIONSDESC.put(C07_DYNAMIC_SQL_ERROR,"Dynamic SQL Error");
		SQLEXCEPTIONSDESC.put(C08_CONNECTION_EXCEPTION,"Connection Exception");
		SQLEXCEPTIONSDESC.put(C09_TRIGGERED_ACTION_EXCEPTION,"Triggered Action Exception");
		SQLEXCEPTIONSDESC.put(C0A_FEATURE_NOT_SUPPORTED,"Feature Not Supported");
		SQLEXCEPTIONSDESC.put(C0D_INVALID_TARGET_TYPE_SPECIFICATION,"Invalid Target Type Specification");
		SQLEXCEPTIONSDESC.put(C0F_INVALID_TOKEN,"Invalid Token" );
		SQLEXCEPTIONSDESC.put(C0K_INVALID_RESIGNAL_STATEMENT,"Invalid RESIGNAL Statement");
		SQLEXCEPTIONSDESC.put(C20_CASE_NOT_FOUND_FOR_CASE_STATEMENT,"Case Not Found for CASE Statement");
		SQLEXCEPTIONSDESC.put(C21_CARDINALITY_VIOLATION,"Cardinality Violation");
		SQLEXCEPTIONSDESC.put(C22_DATA_EXCEPTION,"Data Exception");
		SQLEXCEPTIONSDESC.put(C23_CONSTRAINT_VIOLATION,"Constraint Violation");
		SQLEXCEPTIONSDESC.put(C24_INVALID_CURSOR_STATE,"Invalid Cursor State");
		SQLEXCEPTIONSDESC.put(C25_INVALID_TRANSACTION_STATE,"Invalid Transaction State");
		SQLEXCEPTIONSDESC.put(C26_INVALID_SQL_STATEMENT_IDENTIFIER,"Invalid SQL Statement Identifier");
		SQLEXCEPTIONSDESC.put(C28_INVALID_AUTHORIZATION_SPECIFICATION,"Invalid Authorization Specification");
		SQLEXCEPTIONSDESC.put(C2D_INVALID_TRANSACTION_TERMINATION,"Invalid Transaction Termination");
		SQLEXCEPTIONSDESC.put(C2E_INVALID_CONNECTION_NAME,"Invalid Connection Name");
		SQLEXCEPTIONSDESC.put(C34_INVALID_CURSOR_NAME,"Invalid Cursor Name");
		SQLEXCEPTIONSDESC.put(C36_CURSOR_SENSITIVITY_EXCEPTION,"Cursor Sensitivity Exception");
		SQLEXCEPTIONSDESC.put(C38_EXTERNAL_FUNCTION_EXCEPTION,"External Function Exception");
		SQLEXCEPTIONSDESC.put(C39_EXTERNAL_FUNCTION_CALL_EXCEPTION,"External Function Call Exception");
		SQLEXCEPTIONSDESC.put(C3B_INVALID_SAVEPOINT,"Invalid SAVEPOINT");
		SQLEXCEPTIONSDESC.put(C40_TRANSACTION_ROLLBACK,"Transaction Rollback");
		SQLEXCEPTIONSDESC.put(C42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION,"Syntax Error or Access Rule Violation");
		SQLEXCEPTIONSDESC.put(C44_WITH_CHECK_OPTION_VIOLATION,"WITH CHECK OPTION Violation");
		SQLEXCEPTIONSDESC.put(C46_JAVA_DDL,"Java DDL");
		SQLEXCEPTIONSDESC.put(C51_INVALID_APPLICATION_STATE,"Invalid Application State");
		SQLEXCEPTIONSDESC.put(C53_INVALID_OPERAND_OR_INCONSISTENT_SPECIFICATION,"Invalid Operand or Inconsistent Specification");
		SQLEXCEPTIONSDESC.put(C54_SQL_OR_PRODUCT_LIMIT_EXCEEDED,"SQL or Product Limit Exceeded");
		SQLEXCEPTIONSDESC.put(C55_OBJECT_NOT_IN_PREREQUISITE_STATE,"Object Not in Prerequisite State");
		SQLEXCEPTIONSDESC.put(C56_MISCELLANEOUS_SQL_OR_PRODUCT_ERROR,"Miscellaneous SQL or Product Error");
		SQLEXCEPTIONSDESC.put(C57_RESOURCE_NOT_AVAILABLE_OR_OPERATOR_INTERVENTION,"Resource Not Available or Operator Intervention");
		SQLEXCEPTIONSDESC.put(C58_SYSTEM_ERROR,"System Error");
		SQLEXCEPTIONSDESC.put(C99_ALL_OTHERS,"All others");
	}

	/**
	 * Delegates to Hibernate, which gives the first two characters of the exception's SQLState,
	 * for example "23" for 23505. It gives null when the exception carries no SQLState.
	 */
	public static String extractSqlStateClassCode(SQLException sqlException){
		return JDBCExceptionHelper.extractSqlStateClassCode(sqlException);
	}

	/**
	 * Returns the label for the exception's class code. It returns null when there is no SQLState,
	 * or when the code has no entry in the map.
	 */
	public static String getDecription(SQLException sqlException){
		String sqlStateClassCode = extractSqlStateClassCode(sqlException);
		if(sqlStateClassCode!=null){
			// Upper-casing lets a lower-case code such as "0a" match the "0A" key.
			return SQLEXCEPTIONSDESC.get(sqlStateClassCode.toUpperCase());
		}else{
			return null;
		}

	}

	/**
	 * Certain excpetions peuvent faire penser à une erreur de persistance même lorsqu'il n'y en pas. Cette méthode permet de
	 * contrôler si la cause la plus probable pour l'exception est un problème de persistance.
	 * @param aException
	 * @return <code>true</code> si la cause de l'exception est une erreur du système de persistance
	 */
	public static boolean isTemporaryUnavailable(Throwable aException) {
		// The lookup is done first for a plain SQLException. Only when none is found does the
		// method fall back to the SQLException held by a GenericJDBCException.
		SQLException sqlException = ExceptionFinderUtil.findException(aException, SQLException.class);
		if (sqlException == null) {
			GenericJDBCException ex = ExceptionFinderUtil.findException(aException, GenericJDBCException.class);
			if (ex != null) {
				sqlException = ex.getSQLException();
			}
		}
		// With no SQLException from either lookup, the class-code check is skipped and only the
		// JDBCConnectionException test below can return true.
		if (sqlException != null) {
			String code = SqlExceptionUtils.extractSqlStateClassCode(sqlException);
			// A missing class code counts as unavailable, as do the connection (08), resource
			// (57), system (58) and catch-all (99) classes. For example, SQLState 08006 gives "08"
			// and returns true, while 23505 gives "23" and falls through.
			if (code == null
					|| SqlExceptionUtils.C08_CONNECTION_EXCEPTION.equals(code)
					|| SqlExceptionUtils.C57_RESOURCE_NOT_AVAILABLE_OR_OPERATOR_INTERVENTION.equals(code)
					|| SqlExceptionUtils.C58_SYSTEM_ERROR.equals(code)
					|| SqlExceptionUtils.C99_ALL_OTHERS.equals(code)) {
				return true;
			}
		}
		// Reached when there is no SQLException, or when its class is not one of those four. A
		// Hibernate JDBCConnectionException found in aException still makes the result true.
		JDBCConnectionException connexcpt = ExceptionFinderUtil.findException(aException, JDBCConnectionException.class);
		if (connexcpt != null) {
			return true;
		}
		// For example, a class "42" state with no JDBCConnectionException present ends here with
		// false.
		return false;
	}
}
