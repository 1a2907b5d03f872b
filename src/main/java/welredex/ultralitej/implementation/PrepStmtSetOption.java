/*
 * Executes SET OPTION: the constructor takes the option name from a parsed name and the value, as
 * a string, from a parsed constant, and execute passes both to the connection.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class PrepStmtSetOption extends PrepStmtBase
{
  private String _option_name;
  private String _option_value;

  PrepStmtSetOption( JrConnection conn, Lexer lexer, ParseResult option_name,
                     ParseResult option_value)
    throws ULjException
  {
    super( conn, lexer, (byte) 3);
    ExprName name = (ExprName) option_name.getExpr();
    _option_name = name.getName();

    ExprConstant value = (ExprConstant) option_value.getExpr();
    JrValue jrvalue = value.getValue();
    // A constant with no JrValue stores a null option value.
    if( jrvalue == null ) {
      _option_value = null;
    } else {
      _option_value = jrvalue.getString();
    }
  }

  public final boolean execute()
    throws ULjException
  {
    synchronized( DbMgr._databases ) {
      verifyUsable();
  
      _conn.setOption( _option_name, _option_value);
    }
    return false;
  }
}
