/*
 * Executes a SELECT and serves as the reader over its result. execute prepares the query-block
 * tree, and getResultSet hands out one ResultSetUser bound to this statement. next and previous
 * fetch through the tree and evaluate the select list, and each getter reads a select-list value
 * once positioned on a row. Scans stay open between fetches and are completed by closeRs or by the
 * next execute. Entry points that execute or fetch hold the DbMgr._databases lock; the getters do
 * not.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.CollectionOfValueReaders;
import welredex.ultralitej.DecimalNumber;
import welredex.ultralitej.ResultSet;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

import java.io.InputStream;
import java.io.Reader;
import java.util.Date;

class PrepStmtQuery extends PrepStmtBase implements CollectionOfValueReaders
{
  /**
   * Root of the operator tree; subclasses read it and setRoot can replace it.
   */
  protected DfoSubQuery _select_root;
  /**
   * Non-null between getResultSet and closeRs; execute refuses to run while it is set, and
   * fetching requires it.
   */
  private ResultSetUser _result_set;

  PrepStmtQuery( JrConnection conn, Lexer lexer, DfoSubQuery root  )
  {
    this( conn, lexer, root, (byte) 1 );
  }

  PrepStmtQuery( JrConnection conn, Lexer lexer, DfoSubQuery root, byte ptype  )
  {
    super( conn, lexer, ptype );
    _select_root = root;
  }

  /**
   * Walks the operator tree bottom-up and completes every table scan and query block in it, those
   * of the subqueries in its expressions too: an EXISTS, IN or ANY subquery keeps its scans open
   * from one row to the next (CachedOuterReferences) until the execution ends.
   */
  void completeTableScans()
    throws ULjException
  {
    completeTableScans( null);
  }

  /**
   * values carries expressions kept outside the tree so that their subqueries' scans are completed
   * too; the no-argument form passes null.
   */
  final void completeTableScans( Expr values)
    throws ULjException
  {
    TraverseAll l_complete = new TraverseAll() {
      boolean visit( Dfo dfo)
        throws ULjException
      {
        // A query block also completes its temp tables.
        if( dfo instanceof DfoTableScan || dfo instanceof DfoSubQuery ) {
          dfo.complete( PrepStmtQuery.this);
        }
        return false;
      }
    };
    l_complete.visitAll( _select_root);
    l_complete.visitAll( values);
  }

  void createPlan( StringBuffer plan)
  {
    if( _select_root != null ) {
      _select_root.createPlan( plan);
    }
  }

  /**
   * Ordinals are 1-based: a name matching the third select entry returns 3. Names are compared
   * with JrDatabase.equalsName, and when names repeat the first match wins.
   */
  int getOrdinalReader( String colname)
    throws ULjException
  {
    // The select list entry known by the name: its alias, else its column's name.
    JrArray names = _select_root.getSelectNames();
    for( int i = 0; i < names.count(); i++ ) {
      if( JrDatabase.equalsName( (String) names.elementAt( i), colname) ) {
        return i + 1;
      }
    }
    JrException.throwException( -143, colname );
    return -1;
  }

  /**
   * Writable ordinals are host variables, looked up by their name.
   */
  int getOrdinalWriter( String colname)
    throws ULjException
  {
    return getHostVariableOrdinal( colname);
  }

  DfoSubQuery getRoot()
  {
    return _select_root;
  }

  /**
   * Reads the value that the last doFetch evaluated for that select entry.
   */
  private JrValue getSelectValue( int ordinal)
    throws ULjException
  {
    return _select_root.getSelectExpr( ordinal).getValue();
  }

  private JrValue getSelectValue( String colname)
    throws ULjException
  {
    return _select_root.getSelectExpr( getOrdinalReader( colname)).getValue();
  }

  void setRoot( DfoSubQuery root)
  {
    _select_root = root;
  }

  /**
   * State 0 is the positioned-on-a-row state that doFetch relies on.
   */
  private boolean stateAfterFetch()
  {
    return _select_root.getState() == 0;
  }

  /**
   * The validator visits the whole operator tree of this query.
   */
  void validateNoTableReferences( ValidatorForTableRefs validator)
    throws ULjException
  {
    validator.visitAll( _select_root );
  }

  /**
   * Getters need a usable statement positioned on a row; once next or previous has returned false,
   * reads throw.
   */
  private void verifyCanBeRead()
    throws ULjException
  {
    verifyUsable();
    if( !stateAfterFetch()) {
      JrException.throwException( -197);
    }
  }

  /**
   * Fetching needs getResultSet to have been called since the last closeRs.
   */
  private void verifyResultSetExists()
    throws ULjException
  {
    verifyUsable();
    if( _result_set == null ) {
      JrException.throwException( 111);
    }
  }

  public boolean execute()
    throws ULjException
  {
    synchronized(DbMgr._databases) {
      verifyUsable();
      // One open result set per statement: it must be closed before the statement is executed
      // again.
      if( _result_set != null ) {
        JrException.throwException( -873, "PreparedStatement");
      }
      ++_executions;
      // An execution that no result set read is completed before the next one starts.
      completeTableScans();
      // Only prepared here; rows are fetched later, through the result set.
      _select_root.prepare(this, (byte) 1);
    }
    return true;
  }

  /**
   * A query reports a result set whenever the statement is usable.
   */
  public boolean hasResultSet()
    throws ULjException
  {
    verifyUsable();
    return true;
  }

  public final ResultSet getResultSet()
      throws ULjException
  {
    synchronized(DbMgr._databases) {
      verifyUsable();
   
      // Repeated calls return the same object until closeRs clears the field.
      ResultSetUser rs = _result_set;
      if( rs == null) {
        // The result set holds this statement, and its reads come back through it.
        rs = new ResultSetUser( this);
        _result_set = rs;
      }
      return rs;
    }
  }

  public final void closeRs()
    throws ULjException
  {
    synchronized( DbMgr._databases ) {
      verifyUsable();
      // Releases the scans the last fetch left open before the result set is dropped.
      completeTableScans();
      _result_set = null;
    }
  }

  /**
   * direction is 1 to step forward and -1 to step back, as next and previous pass it.
   */
  final boolean doFetch( byte direction)
    throws ULjException
  {
    verifyResultSetExists();
    _select_root.fetch( this, direction);

    // Evaluate the select list only when positioned on a row.
    if( stateAfterFetch()) {
      ExprList select = _select_root.getSelect();
      ExprFunCall.initializeAggregateFunctions( select);
      select.evaluateExpression( this);
    }
    // True only when the fetch landed on a row; the value fetch returns is not used here.
    return stateAfterFetch();
  }

  public final boolean next()
    throws ULjException
  {
    synchronized( DbMgr._databases ) {
      return doFetch( (byte) 1);
    }
  }

  public final boolean previous()
    throws ULjException
  {
    synchronized( DbMgr._databases ) {
      return doFetch( (byte) -1);
    }
  }

  /**
   * Every getter follows one pattern: check the position, then convert the select value through
   * the JrValue method for that type. The String forms first resolve the name through
   * getOrdinalReader.
   */
  public final boolean isNull( int ordinal)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( ordinal).isNull();
  }

  public final boolean isNull( String colname)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( colname).isNull();
  }

  public final boolean getBoolean( int ordinal)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( ordinal).getBoolean();
  }

  public final boolean getBoolean( String colname)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( colname).getBoolean();
  }

  public final byte[] getBytes( int ordinal)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( ordinal).getBytes();
  }

  public final byte[] getBytes( String colname)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( colname).getBytes();
  }

  public final InputStream getBlobInputStream( int ordinal)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( ordinal).getBlobInputStream();
  }

  public final InputStream getBlobInputStream( String colname)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( colname).getBlobInputStream();
  }

  public final Reader getClobReader( int ordinal)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( ordinal).getClobReader();
  }

  public final Reader getClobReader( String colname)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( colname).getClobReader();
  }

  public final Date getDate( int ordinal)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( ordinal).getDate();
  }

  public final Date getDate( String colname)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( colname).getDate();
  }

  public final DecimalNumber getDecimalNumber( int ordinal)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( ordinal).getDecimalNumber();
  }

  public final DecimalNumber getDecimalNumber( String colname)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( colname).getDecimalNumber();
  }

  public final double getDouble( int ordinal)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( ordinal).getDouble();
  }

  public final double getDouble( String colname)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( colname).getDouble();
  }

  public final float getFloat( int ordinal)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( ordinal).getFloat();
  }

  public final float getFloat( String colname)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( colname).getFloat();
  }

  public final int getInt( int ordinal)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( ordinal).getInt();
  }

  public final int getInt( String colname)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( colname).getInt();
  }

  public final long getLong( int ordinal)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( ordinal).getLong();
  }

  public final long getLong( String colname)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( colname).getLong();
  }

  public final String getString( int ordinal)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( ordinal).getString();
  }

  public final String getString( String colname)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( colname).getString();
  }

  /**
   * Returns the evaluated JrValue object itself, without conversion.
   */
  public final Value getValue( int ordinal)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( ordinal);
  }

  public final Value getValue( String colname)
    throws ULjException
  {
    verifyCanBeRead();
    return getSelectValue( colname);
  }
}
