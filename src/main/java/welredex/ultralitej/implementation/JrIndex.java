package welredex.ultralitej.implementation;

import welredex.ultralitej.Configuration;
import welredex.ultralitej.IndexSchema;
import welredex.ultralitej.PreparedStatement;
import welredex.ultralitej.ULjException;
import welredex.ultralitej.Value;

class JrIndex implements IndexSchema {

  protected String _name; // Index name.
  protected int _id; // Unique numeric id.
  protected JrTable _table; // The table with which the index is built.

  protected JrArray _columns; // Columns comprising the index.  (Elements are Strings.)
  protected JrArray _directions; // Associated index directions.  (FWD or BWD.)
  protected JrArray _cursors; // Table usages reading this index.

  protected short _miniDegree; // Mini degree for B-Tree algorithm.
  protected BTNode _root; // The root node of the tree.
  protected int _level; // The level of the tree.
  protected int[] _column_numbers; // Column numbers for index.

  protected byte _flags;
  protected final static byte WRITE_VOLATILE = 0x10;
  protected final static byte INDEX_PERSISTENT_FLAGS = 0x0F;
  protected final static byte INDEX_UNIQUE_FLAGS = 0x03;

  static final Boolean FWD = Boolean.TRUE; // The index direction flags.
  static final Boolean BWD = Boolean.FALSE;

  // Sentinel rows marking the ends of the index.
  static final JrRow AFTER_ROWS = new JrRow();
  static final JrRow BEFORE_ROWS = new JrRow();

  /**
   * Set by getFlowRange and read right after by its caller. These fields are static and shared by
   * all indexes, so the values are valid only until the next getFlowRange call.
   */
  private static int _rangeBeginPosn; // First child position of the current flow range.
  private static int _rangeEndPosn; // Last child position of the current flow range.
  private final static int CHECK_RANGE = 2;

  //For optimizing inserts.
  private static BTNode[] _allocated_nodes; // Array of nodes pre allocated for
  // the duration of one insert statement.

  private static final String INSERT_INTO_SYSINDEXES =
      "INSERT INTO sysindex(table_id,index_id,index_name,index_flags,index_data)VALUES(?,?,?,?,?)";

  private static final String INSERT_INTO_SYSINDEXCOLS =
      "INSERT INTO sysindexcolumn(table_id,index_id,\"order\",column_id,index_column_flags)VALUES(?,?,?,?,?)";

  JrIndex(JrTable table, Configuration config) throws ULjException {
    this(null, table, config);
  }

  JrIndex(String name, JrTable table, Configuration config) throws ULjException {
    this.initialize(name, table, config);
  }

  JrIndex(JrTable table, String name, int flags) throws ULjException {
    this.initialize(name, table, table.getDatabase().getConfiguration());
    this._flags |= flags;
  }

  final BTNode accessRoot() {
    return _root;
  }

  final JrIndex addColumn(String columnName) throws ULjException {
    this.addColumn(columnName, (byte) 0);
    return this;

  }

  public final IndexSchema addColumn(String columnname, byte direction) throws ULjException {
    synchronized (DbMgr._databases) {
      JrColumn col = this._table.findColumnRequired(columnname);
      JrDomain dm = col.getDomain();

      // Verify that the domain for this column is comparable
      if (!dm.isComparable())
        JrException.throwException(-650, dm.getName());

      Boolean dir = FWD;

      // Decode the acceptable direction (0 ascending, 1 descending)
      switch (direction) {
      case 0:
        break;

      case 1:
        dir = BWD;
        break;

      default:
        JrException.throwException(-735, direction);
        dir = null;
      }

      // Columns of a unique key index are marked as unique key columns.
      if (0 != (_flags & 1))
        col.setUniqueKey();

      // Columns of a primary index on a system table are marked as primary key columns.
      if ((0 != (_flags & 8)) && _table.isSystemTable())
        col.setPrimaryKey();

      _columns.append(columnname);
      _directions.append(dir);
    }

    return this;
  }

  // Here a direction of 1 means ascending, as stored in the catalog.
  void addColumn(JrColumn col, int direction) throws ULjException {
    _columns.append(col.getName());
    _directions.append(direction == 1 ? FWD : BWD);
  }

  final void addCursor(JrTableUsage tu) throws ULjException {
    _cursors.append(tu);
  }

  private void adjustCursorsBeforeChanging(JrRow oldrow) throws ULjException {
    int ncursors = _cursors.count();
    while (ncursors > 0)
      ((JrTableUsage) _cursors.elementAt(--ncursors)).adjustBeforeChangingIndex(oldrow);
  }

  private void adjustCursorsAfterChanging(boolean dont_move) throws ULjException {
    int ncursors = _cursors.count();
    while (ncursors > 0)
      ((JrTableUsage) _cursors.elementAt(--ncursors)).adjustAfterChangingIndex(dont_move);

  }

  BTNode allocateNode(boolean leaf, BTNode parent) throws ULjException {
    BTNode node = null;
    node = new BTNode(_miniDegree, leaf, parent);
    return node;
  }

  /*
   * Remove all children from the node.
   */
  protected void clearNode(BTNode node) throws ULjException {
    for (int i = node._count; i > 0;)
      node._children[--i] = null;
    node._count = 0;
  }

  /**
   * Compare two values taking the direction of the index column into account.
   */
  private int compareIndexValues(JrValue left, JrValue right, int column) {
    int cmp = left.compareValueInternal(right);

    // A descending column reverses the result.
    if ((cmp != 0) && _directions.elementAt(column).equals(BWD))
      cmp *= -1;

    return (cmp);
  }

  /**
   * Compare two rows over the first 'size' index columns.
   */
  int compareRowColumns(int[] baseColumns, int size, JrRow row1, JrRow row2) {
    int cmp = 0;
    for (int i = 0; i < size; i++) {
      int col = baseColumns[i];
      cmp = compareIndexValues(row1.getValueInternal(col), row2.getValueInternal(col), i);
      if (cmp != 0)
        break;

    }

    return cmp;

  }

  /*
   * Compare the row with passed in key vals.  This index must contain the key vals columns.
   */
  final int compareRowKeyVals(int[] keyColumns, JrRow row, Value[] keyValues) throws ULjException {
    int cmp = 0;
    int key_length = keyColumns.length;
    for (int i = 0; i < key_length; i++) {
      cmp = compareIndexValues(row.getValueInternal(keyColumns[i]), (JrValue)keyValues[i], i);
      if (cmp != 0)
        break;

    }
    return cmp;
  }

  /**
   * compare(row1, row2, numberOfColumns)
   *
   * Compare two rows to determine the order in this index. The comparison is performed over the
   * first 'size' elements of the index, which may be less than the total index columns.
   * The sentinel rows sort before and after every other row.
   *
   * @param row1 The first row value to compare.
   * @param row2 The second row value to compare.
   * @param baseColumns The array of table columns which are the index
   * @param size The number of index columns to compare.
   */
  final int compareRows(JrRow row1, JrRow row2, int[] baseColumns, int size) {
    int cmp = 0;

    // The sentinels sort outside every real row, whatever the key values are.
    if (row1 == AFTER_ROWS) // Pseudo-row representing after the end of the index.
      cmp = (row2 == AFTER_ROWS) ? 0 : 1;
    else if (row2 == AFTER_ROWS)
      cmp = -1;
    else if (row1 == BEFORE_ROWS) // Pseudo-row representing before the start of the index.
      cmp = (row2 == BEFORE_ROWS) ? 0 : -1;
    else if (row2 == BEFORE_ROWS)
      cmp = 1;
    else
      cmp = compareRowColumns(baseColumns, size, row1, row2);

    return (cmp);

  }

  /*
   * Advance the position to the next row.
   */
  protected byte computeNextRow(int[] nextRowPos) throws ULjException {
    // Search for a node on the lowest level, from right to
    // left, which is not the last one. This is the place
    // where the incrementation starts. If all nodes are the
    // last ones, this means that the end of index has been reached.
    // The index given as parameter will be updated to represent
    // the new position in the index. It will also contain the index
    // of the row from the pointed leaf node.

    BTNode curr_node = accessRoot();
    BTNode incr_node = null;
    int incr_pos = -1;

    // The walk starts from the root and descends along the current position, so nextRowPos must
    // describe a valid path.
    for (int i = _level; i > 0;) {
      // If on the current level, the node is not the last one
      // from the parent, then keep its index.

      short num = curr_node.getNumChildren();

      // Remember the deepest level whose slot can still move right. Every level below it wraps to
      // slot 0.
      if (nextRowPos[--i] < num - 1) {
        incr_node = curr_node;
        incr_pos = i;
      }

      if (i != 0)
        curr_node = curr_node.getChild(nextRowPos[i], this);

    }

    if (incr_node != null) {
      // Now determine the starting position until we reach the leaf.
      curr_node = incr_node;
      nextRowPos[incr_pos]++;

      for (int i = incr_pos; i > 0;) {
        curr_node = curr_node.getChild(nextRowPos[i], this);
        nextRowPos[--i] = 0;
      }
    }

    // Update the index given as parameter.

    JrRow row = curr_node.getRow(nextRowPos[0]);
    referencePage(curr_node); // reference page that is current
    return determineCursorState(row);
  }

  /*
   * Move the position back to the previous row and return the resulting cursor state.
   */
  private byte computePrevRow(int[] prevRowPos) throws ULjException {
    BTNode curr_node = accessRoot();
    BTNode decr_node = null;
    int decr_pos = -1;

    for (int i = _level; i > 0;) {
      // Remember the deepest level whose slot can still move left. The levels below it go to the
      // last child.
      if (prevRowPos[--i] != 0) {
        decr_node = curr_node;
        decr_pos = i;
      }

      if (i != 0)
        curr_node = curr_node.getChild(prevRowPos[i], this);

    }

    if (decr_node != null) {
      // Now determine the position of ending position of the leaf on the level of decr_pos.
      curr_node = decr_node;
      prevRowPos[decr_pos]--;

      for (int i = decr_pos; i > 0;) {
        curr_node = curr_node.getChild(prevRowPos[i], this);
        prevRowPos[--i] = curr_node.getNumChildren() - 1;
      }

    }

    // Update the index given as parameter.

    JrRow row = curr_node.getRow(prevRowPos[0]);
    referencePage(curr_node); //reference the current page
    return determineCursorState(row);
  }

  /*
   * Create and initialize column number array.
   */
  final int[] createColumnNumberArray() {
    int col_numbers[] = _column_numbers;

    // The column numbers are resolved once and cached for later calls.
    if (col_numbers == null) {
      col_numbers = new int[_columns.count()];

      // Write into local and global only if missing.
      _column_numbers = col_numbers;

      // For every column, find the column number in the table.
      for (int i = col_numbers.length; i > 0;)
        col_numbers[--i] = _table.findColumnNumber((String)_columns.elementAt(i));

    }

    return col_numbers;

  }

  /**
   * Create an index with the same definition on the target table.
   */
  JrIndex copyIndex(JrConnection conn, JrTable target) throws ULjException {
    JrIndex newIndex = null;

    if (isPrimaryIndex()) {
      newIndex = target.createNewIndex(getName(), true, true, true);
      newIndex.setPrimaryIndex();

    } else
      newIndex = target.createNewIndex(getName(), isUnique(), isUniqueKey(), true);
    JrArray indexCols = getColumns();
    for (int i = 0; i < indexCols.count(); i++) {
      JrColumn col = _table.findColumn((String)indexCols.elementAt(i));
      // Convert to the addColumn(String, byte) encoding, where 1 means descending.
      int dir = _directions.elementAt(i) == BWD ? 1 : 0;
      newIndex.addColumn(col.getName(), (byte)dir);

    }

    return newIndex;

  }

  /*
   * Count the number of rows in the index.
   */
  int countRows() throws ULjException {
    // Subtract the two sentinel rows that every index holds.
    return countRows(_root) - 2;
  }

  /*
   * Count the number of rows in the index; this is not cached.
   * This is a recursive algorithm and it starts with the root node and goes to the leaf nodes.
   */
  private int countRows(BTNode node) throws ULjException {
    int count = node.getNumChildren();
    if (node.isLeaf())
      referencePage(node);
    else {
      int leaves = 0;
      for (int i = count; i > 0;)
        leaves += countRows(node.getChild(--i, this));

      count = leaves;
    }
    return count;
  }

  /*
   * Delete a row.  This row contains all the index columns.
   */
  JrRow delete(DbPersistence pers, JrRow row, int[] rowIndex) throws ULjException {
    int[] keyColumns = createColumnNumberArray();
    int size = keyColumns.length;

    findFirstRow(row, keyColumns, rowIndex, size);
    findEqualsRow(row, keyColumns, rowIndex);
    row = getRow(rowIndex);
    adjustCursorsBeforeChanging(row);
    delete(rowIndex, pers);
    adjustCursorsAfterChanging(false);
    return row;
  }

  /*
   * Determine whether two indexes can be equivalent (except attributes like uniqueness).
   */
  boolean equivalentForGroupBy(JrIndex index, int ncolumns) {
    boolean result = false;

    JrArray rhsColumns = index._columns;

    // Only the first ncolumns of this index must all appear somewhere in the other index; their
    // order is not checked.
    if ((rhsColumns.count() >= ncolumns)) {
      result = true;

      // Any column missing => incompatible
      while (ncolumns > 0)
        if (rhsColumns.subscriptOf(_columns.elementAt(--ncolumns)) == -1) {
          result = false;
          break;
        }
    }
    return result;
  }

  /**
   * Find index row with matching key value.
   *
   * Returns a reference to the JrRow in the index with matching key,
   * or null if there is none.
   */
  public final JrRow findEquiv(DbPersistence pers, JrRow rowIndexRow, int[] rowIndex)
      throws ULjException {
    int[] keyColumns = createColumnNumberArray();
    int size = keyColumns.length;

    int startPos = findFirstRow(rowIndexRow, keyColumns, rowIndex, size);
    // A nonzero state means the search ended on a sentinel rather than on a real row.
    if (startPos != 0)
      return null;

    JrRow rhsRow = getRow(rowIndex);
    if (compareRows(rhsRow, rowIndexRow, keyColumns, size) != 0)
      return null;

    return rhsRow;

  }

  /**
   * Delete a row from a BTree.
   * Delete the row specified by rowIndex while maintaining the BTtree consistency.
   *
   * @param rowIndex A reference to the location of the row.
   * @return true if the deleted row was the last one before AFTER_ROWS,
   *         false otherwise.
   */
  boolean delete(int[] rowIndex, DbPersistence pers) throws ULjException {
    int childPos = rowIndex[0];
    int depth = _level;
    boolean afterRows = false;

    for (int level = 1; level < depth; level++) {

      //Pick up to five neighbouring children of the parent page.
      BTNode node = getFlowRange(rowIndex, level, false);
      int nodeNo = rowIndex[level];
      BTNode child = node.getChild(nodeNo, this);
      referencePage(child);

      boolean afterFlag = child.removeChild(childPos);
      markNodeAsUpdated(child);

      if (level == 1)
        afterRows = afterFlag;

      //Compute the number of elements from the first level which are continguous.
      int range = _rangeEndPosn - _rangeBeginPosn + 1;
      // If the child keeps no more than this many entries, the whole range fits into one node
      // less. Example: _miniDegree 511 and range 5 give 1022 * 4 / 5 = 817.
      int maxChildrenRange = 2 * _miniDegree * (range - 1) / range;

      short remaining = child.getNumChildren();

      // The node is still filled well enough; nothing more to do.
      if (remaining > maxChildrenRange) {
        consolidateIndexPageCache();
        return afterRows;
      }

      int iterCount = 0;

      //***************** FREE SPACE ********************************************************//

      for (int i = 1; i < range; i++) {
        // Try to take a row from a neighbour with more than the threshold.
        int leftIndex = nodeNo + i;
        if (leftIndex <= _rangeEndPosn) {
          BTNode neighbour = node.getChild(leftIndex, this);
          referencePage(neighbour);
          if (neighbour.getNumChildren() > maxChildrenRange) {
            flowSpaceRight(rowIndex, level, nodeNo, leftIndex, node);
            consolidateIndexPageCache();
            return afterRows;
          }
          iterCount++;

        }

        int rightIndex = nodeNo - i;
        if (rightIndex >= _rangeBeginPosn) {
          BTNode neighbour = node.getChild(rightIndex, this);
          referencePage(neighbour);
          if (neighbour.getNumChildren() > maxChildrenRange) {
            flowSpaceLeft(rowIndex, level, nodeNo, rightIndex, node);
            consolidateIndexPageCache();
            return afterRows;
          }
          iterCount++;

        }

        // No neighbour in the range has rows to spare; the range
        // will be consolidated into one node less.
        if (iterCount == range - 1)
          break;
      }

      //*****************************************************************************************/

      //*****************CONSOLIDATION ALGORITHM**************************************************/

      //Proceed in the consolidation stage.

      int startIndex = _rangeBeginPosn;
      BTNode currentNode = node.getChild(startIndex, this);
      markNodeAsUpdated(currentNode);

      for (int i = startIndex + 1; i <= _rangeEndPosn; i++) {
        BTNode nextNode = node.getChild(i, this);
        int nextNodeChildren = nextNode.getNumChildren();

        //Move nextNodeChildren from nextNode to currentNode.
        int currentNodeStart = currentNode.getNumChildren();

        // Move as many children as fit: at most the free space of currentNode, and at most what
        // nextNode holds.
        int flowChildren = ((2 * _miniDegree) - currentNodeStart) > nextNodeChildren ? nextNodeChildren
            : (2 * _miniDegree) - currentNodeStart;
        currentNode.moveChildren(nextNode, 0, currentNodeStart, flowChildren);

        // Keep the position pointing at the same row after it moves into currentNode.
        adjustCoords(level, rowIndex, i, 0, flowChildren, startIndex, currentNodeStart);

        nextNode.shiftLeft(flowChildren);
        adjustCoords(level, rowIndex, i, flowChildren, nextNodeChildren - flowChildren, i, 0);

        markNodeAsUpdated(nextNode);
        startIndex = i;
        currentNode = nextNode;

      }

      //Release the last node of the range; it is removed from its parent on the next level.
      freeBTNode(currentNode, pers);

      // The last node of the range was emptied. On the next level up it is removed from its parent
      // at this slot.
      childPos = _rangeEndPosn;
    }

    BTNode node = accessRoot();
    boolean oldRootFlag = node.removeChild(childPos);
    markNodeAsUpdated(node);
    afterRows = oldRootFlag;

    // A root with a single child is replaced by that child.
    if (node.getNumChildren() == 1)
      freeRoot(pers);

    consolidateIndexPageCache();
    return afterRows;

  }

  /*
   * Return the cursor state for a row.
   * @param row the row which will be used to determine the state
   *
   * @return 1 for the row after the table, -1 for the row before the table,
   *         0 for a real row.
   */
  static byte determineCursorState(JrRow row) {
    if (row == AFTER_ROWS)// The last row from the iteration.
      return 1;
    else if (row == BEFORE_ROWS)
      return -1;
    return 0;
  }

  /**
   * Locate the row in the index starting at rowIndex
   */
  private byte findEqualsRow(JrRow row1, int[] keyColumns, int[] rowIndex) throws ULjException {
    // On a unique index a match over all index columns is the row itself.
    boolean isUnusualValue = false;

    // In a unique index a full-key match can only be the row itself.
    if ((keyColumns.length == _columns.count()) && isUnique())
      isUnusualValue = true;

    // Otherwise match by identity or object id.
    int rowID = row1.getObjectId();

    for (;;) {
      JrRow row2 = getRow(rowIndex);

      // Otherwise scan forward over equal keys until the same object or the same nonzero object id
      // is found.
      if ((isUnusualValue == true) || (row2 == row1) || ((rowID != 0) && (rowID == row2.getObjectId())))
        return 0;

      // Move on to the next one
      computeNextRow(rowIndex);

    }

  }

  /**
   *  Find the first row referenced by the columnNumbers given
   */
  private byte findFirstRow(JrRow parialRow, int[] columnNumbers, int[] rowIndex, int size)
      throws ULjException {
    return findRow(parialRow, columnNumbers, rowIndex, size, 1);

  }

  /**
   * Find the last row referenced by the columnNumbers given
   */
  private byte findLastRow(JrRow partialRow, int[] columnNumbers, int[] rowIndex, int size)
      throws ULjException {
    return findRow(partialRow, columnNumbers, rowIndex, size, -1);

  }

  /**
   *  Find a row in this index.
   *
   * @param partialRow Row holding the key values to search for.
   * @param keyColumns Array of table column numbers to be used for the find.
   * @param pos Receives the position in the index where the find ended.
   * @param size The number of index columns to compare.
   * @param direction The direction for the find (1 or -1) if the find is for first one or end one.
   *
   * @return The cursor state of the row found.
   */
  private byte findRow(JrRow partialRow, int[] keyColumns, int[] pos, int size, int direction)
      throws ULjException {
    BTNode curr_node = accessRoot();
    // Start at the top of the tree, and work our way down.
    byte i = (byte) ((direction == 1) ? (byte) 0 : (byte) 1);

    for (int level = _level; level > 0;) {
      int index = 0;
      int length = curr_node.getNumChildren() - 1;
      // Binary search; the comparison depends on the direction of the find.

      while (index < length) {
        // Get the mid for the compare
        int mid = index + length + i >> 1;
        JrRow row2;

        if (curr_node.isLeaf())
          row2 = curr_node.getRow(mid);
        else if (direction == 1)
          row2 = curr_node.getChildMaxRow(mid, this);
        else
          row2 = curr_node.getChildMinRow(mid, this);
        int cmp_result = compareRows(row2, partialRow, keyColumns, size);

        if (direction == 1)
          // The first one.
          if (cmp_result >= 0)
            length = mid;
          else
            index = mid + 1;
        else if (cmp_result <= 0)
          index = mid;
        else
          length = mid - 1;

      }

      // pos[k] is the child slot chosen on level k, with pos[0] being the slot inside the leaf.
      pos[--level] = index;

      if (level == 0) {
        // Row was found at the leaf level.
        JrRow row2 = curr_node.getRow(index);
        referencePage(curr_node);
        // Return right away.
        return determineCursorState(row2);

      }

      // Dive one level down.
      curr_node = curr_node.getChild(index, this);

    }

    return 0;

  }

  /**
   * Flow unused space leftwards on this BTree level.
   */
  private void flowSpaceLeft(int[] rowIndex, int level, int startNode, int endNode, BTNode node)
      throws ULjException {
    BTNode completeNode = node.getChild(startNode, this);
    markNodeAsUpdated(completeNode);
    BTNode currentNode = completeNode;

    for (int i = startNode; i > endNode;) {
      BTNode nextNode = node.getChild(--i, this);
      short nextNodeNumChildren = currentNode.getNumChildren();
      currentNode.shiftRight(1);
      adjustCoords(level, rowIndex, i + 1, 0, nextNodeNumChildren, i + 1, 1);

      //Get a row from the left sibling
      int leftSibIndex = nextNode.getNumChildren();

      markNodeAsUpdated(nextNode);

      currentNode.moveChildren(nextNode, leftSibIndex - 1, 0, 1);
      adjustCoords(level, rowIndex, i, leftSibIndex - 1, 1, i + 1, 0);

      currentNode = nextNode;

    }

  }

  /**
   * Flow unused space rightwards on this BTree level.
   */
  private void flowSpaceRight(int[] rowIndex, int level, int startNode, int endNode, BTNode node)
      throws ULjException {
    BTNode completeNode = node.getChild(startNode, this);
    markNodeAsUpdated(completeNode);
    BTNode currentNode = completeNode;

    for (int i = startNode; i < endNode;) {
      int oldIndex = i++;
      BTNode nextNode = node.getChild(i, this);
      short nextNodeNumChildren = nextNode.getNumChildren();
      //Add a row at the end of the current node.
      int currentNumOfChildren = currentNode.getNumChildren();
      currentNode.moveChildren(nextNode, 0, currentNumOfChildren, 1);
      adjustCoords(level, rowIndex, i, 0, 1, oldIndex, currentNumOfChildren);

      markNodeAsUpdated(nextNode);

      nextNode.shiftLeft(1);

      adjustCoords(level, rowIndex, i, 1, nextNodeNumChildren - 1, i, 0);
      currentNode = nextNode;

    }

  }

  /*
   * Release a node that has been emptied; nothing to do for an in-memory index.
   */
  protected void freeBTNode(BTNode currentNode, DbPersistence pers) throws ULjException {
    return;
  }

  /*
   * Replace the root by its only child, reducing the level of the tree.
   */
  protected void freeRoot(DbPersistence pers) throws ULjException {
    _level--;
    _root = _root.getChild(0, this);
    _root.setParent(null);

    markIndexAsChanged();
  }

  int getId() {
    return _id;
  }

  /**
   * Method to return the array of columns referenced by the index
   *
   * @return The array of columns for this index.
   */
  JrArray getColumns() {
    return _columns;
  }

  /**
   * Method to return the numerical table column identifiers referenced by
   * the index.
   *
   * @return The array of column numbers.
   */
  int[] getColumnNumbers() {
    return _column_numbers;
  }

  /*
   * Getter of the dummy row which is after the table.
   */
  static JrRow getDummyAfterRow() {
    return AFTER_ROWS;
  }

  /*
   * Getter of the dummy row which is before the table.
   */
  static JrRow getDummyBeforeRow() {
    return BEFORE_ROWS;
  }

  /*
   * Get the position after the last row.
   */
  final byte getEndingRow(int[] rowIndex) throws ULjException {
    BTNode curr_node = accessRoot();

    for (int i = _level; i > 0;) {
      // Position on current node.
      rowIndex[--i] = curr_node.getNumChildren() - 1;

      if (i == 0)// Curr_node is on the lowest level.
      {
        referencePage(curr_node);
        return 1;

      }

      curr_node = curr_node.getChild(rowIndex[i], this);

    }

    return 0;

  }

  /*
   * Returns the parent node of the position on the given level and sets the range of
   * children around that position: starting two children to the left, spanning 5 children
   * (6 if requested), limited to the children of the parent.
   * @param rowIndex Position in index.
   * @param level Level in the tree.
   * @param sixNodes Whether the range spans one more child.
   */
  private BTNode getFlowRange(int[] rowIndex, int level, boolean sixNodes) throws ULjException {
    //Set the begin and end indices.
    int index = rowIndex[level];
    // The range starts two children to the left and covers 5 children, or 6 when requested,
    // clipped to the parent. Example: position 8 of 10 children gives end 9 and start 5; position
    // 1 gives 0..4.
    int startIndex = index - 2 >= 0 ? index - 2 : 0;

    BTNode curr_node = getNode(rowIndex, level + 1);

    short numberOfChildren = curr_node.getNumChildren();

    int rangeNeeded = 4;
    if (sixNodes)
      rangeNeeded++;

    int endIndex = startIndex + rangeNeeded;

    if (endIndex >= numberOfChildren) {
      endIndex = numberOfChildren - 1;
      startIndex = endIndex - rangeNeeded >= 0 ? endIndex - rangeNeeded : 0;

    }

    _rangeBeginPosn = startIndex;
    _rangeEndPosn = endIndex;

    return curr_node;
  }

  /**
   * Return the level in the index.
   */
  final int getLevel() {
    return _level;
  }

  /**
   * Return the index name.
   *
   * @return The name of the index.
   */
  final String getName() {
    return _name;
  }

  /**
   * Get the position for the next row.
   */
  final byte getNextPos(int[] rowIndex) throws ULjException {
    return isEmpty() ? (byte) 1 : computeNextRow(rowIndex);
  }

  /**
   * Method to return the number of columns contained in this index.
   */
  final short getNumberColumns() {
    return (short)_columns.count();

  }

  protected int getOffsetRootSchemaData() {
    return 0;
  }

  final Boolean getOrder(int index) {
    return (Boolean)_directions.elementAt(index);
  }

  /*
   * Get the position of the previous row.
   */
  final byte getPrevPos(int[] rowIndex) throws ULjException {
    return isEmpty() ? (byte) -1 : computePrevRow(rowIndex);
  }

  /*
   * Obtain the row, specified by the position (from param).
   */
  final JrRow getRow(int[] rowIndex) throws ULjException {
    BTNode curr_node = accessRoot();

    for (int i = _level; i > 1;)
      curr_node = curr_node.getChild(rowIndex[--i], this);

    JrRow row = curr_node.getRow(rowIndex[0]);
    referencePage(curr_node);

    return row;

  }

  /**
   * Get the position before the first row
   */
  final byte getStartingRow(int[] rowIndex) {
    int i = _level;

    while (i > 0)
      rowIndex[--i] = 0;

    return -1;
  }

  /**
   * Get the table for this index
   */
  final JrTable getTable() {
    return _table;
  }

  /*
   * Give a zero-based column index within the index, return the corresponding
   * table column number referenced by the index.
   */
  final int getTableColumnNumber(int column) {
    return _table.findColumnNumber((String)_columns.elementAt(column));
  }

  /*
   * Verify if this index has nullable columns.
   */
  protected boolean hasNullableCols() {
    int size = _columns.count();

    while (size > 0) {
      String colName = (String)_columns.elementAt(--size);

      if (_table.columnNullable(colName))
        return true;

    }

    return false;
  }

  void initialize(String name, JrTable table, Configuration config) throws ULjException {
    _name = name;
    _table = table;
    _columns = new JrArray();
    _directions = new JrArray();
    _cursors = new JrArray();
    _level = 1; // All the indexes start with level 1.

    // The mini degree is derived from the page size.
    _miniDegree = (short)(((config.getPageSize() - 8) / (4 + 4)));
    _root = allocateNode(true, null);
    // Every index starts with the BEFORE_ROWS and AFTER_ROWS sentinels in its root leaf. Searches
    // therefore always land between them, and the real row count is the leaf count minus two.
    _root.setChild(BEFORE_ROWS, 0, this);
    _root.setChild(AFTER_ROWS, 1, null);
    _flags = 0;

  }

  /*
   * Insert a row into the index.
   */
  void insert(JrRow row, int[] pos) throws ULjException {
    insertInternal(row, pos, true);
  }

  /*
   * Insert every existing row of the table, read through index 0.
   */
  void insertTableRows(JrConnection conn) throws ULjException {
    JrTableUsage table_usage = new JrTableUsage(conn, _table, _table.getIndex(0), 1);
    int[] maximal_coords = _table.getMaximalCoords();
    try {
      while (table_usage.nextInternal()) {
        insert(table_usage.getRow(), maximal_coords);
      }
    } catch (ULjException ole) {
      // On failure, the rows already visited are walked back and their entries deleted. A failure
      // during this undo is a critical error, and the original exception is rethrown.
      try {
        while (table_usage.previousInternal()) {
          delete(_table.getPersistence(), table_usage.getRow(), maximal_coords);
        }
      } catch (ULjException ole2) {
        JrException.criticalError(ole2, conn.getDatabase());
      }
      throw ole;
    } finally {
      table_usage.release();
    }
  }

  /*
   * Insert a row into the tree.
   */
  private void insertInternal(JrRow row, int[] pos, boolean adjustCursors) throws ULjException {
    int[] columnNumbers = insertInitialPositioning(row, pos);

    // Check for a duplicate at the insert position before adding it.
    if (0 != (_flags & INDEX_UNIQUE_FLAGS)) {
      JrRow dup_row = getRow(pos);

      if (compareRows(row, dup_row, columnNumbers, columnNumbers.length) == 0) {
        // A duplicate in a unique index or key gives -196, one in the primary key -193.
        if (!isPrimaryIndex())
          JrException.throwException(-196, _name, _table.getName());
        else {
          // List the values of the duplicate row
          StringBuffer sb = new StringBuffer();
          for (int i = 0; i < _column_numbers.length; i++) {
            if (i != 0)
              sb.append(',');

            JrValue val = row.getValueInternal(_column_numbers[i]);
            sb.append(val.isNull() == true ? "<null>" : val.getString());
          }

          JrException.throwException(-193, _table.getName(), sb
              .toString());
        }
      }
    }

    // Adjust cursors before adding the row.
    if (adjustCursors)
      adjustCursorsBeforeChanging(null);

    // Perform the actual insert of the row.
    insertAddRow(row, pos, columnNumbers);

    // Adjust cursors after adding the row.
    if (adjustCursors)
      adjustCursorsAfterChanging(false);

    consolidateIndexPageCache();

  }

  /**
   * The insert goes just after the position found by findLastRow, so equal keys keep their
   * insertion order.
   */
  private void insertAddRow(JrRow row, int[] pos, int[] columnNumbers) throws ULjException {
    // Compute the row to do the insert after.
    computeNextRow(pos);

    // Go the appropriate node located at level one from the BTRee.
    BTNode curr_node = getNode(pos, 1);

    // If the node is full, then create more space by modifying the tree.
    if (curr_node.isFull()) {
      // Create free slots in the appropriate node.
      insertMakeSpace(pos, 1);
      // Making space may move the insert position, so the leaf is looked up again.
      curr_node = getNode(pos, 1);

    }

    curr_node.setChild(row, pos[0], this);
    referencePage(curr_node);
    markNodeAsUpdated(curr_node);

  }

  /**
   * Insert the row unless a row with the same key exists.
   * This will return the dup row if one is found.
   *
   * @param row A new row to be added.
   * @param pos Receives the position in the index.
   * @return The dup row or null if there is no dup row found.
   */

  JrRow insertUnique(JrRow row, int[] pos) throws ULjException {
    JrRow dup_row = null;

    int columnNumbers[] = insertInitialPositioning(row, pos);

    JrRow check_row = getRow(pos);

    if (compareRows(row, check_row, columnNumbers, columnNumbers.length) == 0)
      dup_row = check_row;

    else
      insertAddRow(row, pos, columnNumbers);

    return dup_row;

  }

  private int[] insertInitialPositioning(JrRow row, int[] pos) throws ULjException {
    int columnNumbers[] = createColumnNumberArray();

    // Locate the insert position.  If the row is already in the index,
    // we will be positioned at the last occurrence of the row.

    findLastRow(row, columnNumbers, pos, columnNumbers.length);
    return columnNumbers;
  }

  private final BTNode getNode(int[] rowIndex, int level) throws ULjException {
    BTNode curr_node = accessRoot();

    for (int i = _level; i > level;)
      curr_node = curr_node.getChild(rowIndex[--i], this);

    return curr_node;
  }

  /**
   * Slots up to _level are needed because a root split uses slot _level.
   */
  private void insertAllocateNodes(int from, int to, BTNode parent) throws ULjException {
    if (_allocated_nodes == null || _allocated_nodes.length < _level + 1) {
      _allocated_nodes = new BTNode[_level + 1];
    }

    for (int i = from; i <= to; i++) {
      // allocate new node with parent set
      parent = allocateNode(i <= 1 ? true : false, parent);
      _allocated_nodes[i] = parent;
    }

    // Slot 0 becomes the second child of the split root. When the tree already has inner levels,
    // that child holds nodes rather than rows.
    if (from == 0 && _level > 1) {
      // remove old leaf from cache 
      removeFromPageCache(_allocated_nodes[0]); 
      _allocated_nodes[0].setLeaf(false);
    }

  }

  private boolean insertFlowToNode(BTNode curr_node, int rowIndex[], int level)
      throws ULjException {
    boolean flow = false;
    BTNode pageReference = getFlowRange(rowIndex, level, false);
    int nodePos = rowIndex[level];
    int counter = 0;
    int iterCount = 0;
    // This is the number of neighbours in the flow range, not the number of children in it.
    int range = _rangeEndPosn - _rangeBeginPosn;

    // The procedure below is called only when the current position refers a full node.
    // Try to create free slots using the flowing algorithm (to right or to left).
    // Look for the nearest not full child in the range.

    while (iterCount < range) {
      // Check right
      int rightIndex = nodePos + counter + 1;
      if (rightIndex <= _rangeEndPosn) {
        BTNode newNode = pageReference.getChild(rightIndex, this);
        referencePage(newNode);
        if (newNode.isFull()) {
          iterCount++;
        } else {
          flowSpaceLeft(rowIndex, level, rightIndex, nodePos, pageReference);
          if (nodePos != rowIndex[level]) {
            // Restore the original node position after the flow changed it.
            rowIndex[level] = nodePos;
            // The row being inserted now belongs at the end of the original node, whose last slot
            // was freed by the flow to the right.
            rowIndex[level - 1] = (2 * _miniDegree) - 1;
          }
          return true;
        }
      }
      // Check left
      int leftIndex = nodePos - counter - 1;
      if (leftIndex >= _rangeBeginPosn) {
        BTNode newNode = pageReference.getChild(leftIndex, this);
        referencePage(newNode);
        if (newNode.isFull()) {
          iterCount++;
        } else {
          //Update rowIndex so as to keep the position correct.

          if (rowIndex[level - 1] == 0) { //the row value to be entered is the smallest of the node
            // The new row is smaller than everything in the full node, so it goes to the end of
            // the left neighbour instead. Rows flow only up to that neighbour.
            if (leftIndex != --nodePos)
              flowSpaceRight(rowIndex, level, leftIndex, nodePos, pageReference);

            rowIndex[level] = nodePos;
            rowIndex[level - 1] = pageReference.getChild(nodePos, this).getNumChildren();

          } else
            flowSpaceRight(rowIndex, level, leftIndex, nodePos, pageReference);

          return true;

        }
      }
      counter++;
    }// End looking for a node which is not full.
    return flow;

  }

  /**
   * Creates free space in the node on the given level, by flowing or splitting
   * as required.
   *
   * Here are the possibilities:
   *
   * - The node is not full. In this case, nothing happens.
   *
   * - The node is the root and full. The root is split into two new nodes
   * and the tree grows one level.
   *
   * - The node is full. Try to flow to a neighbor (left or right).
   * If not possible, make space in the parent and split the node.
   *
   * @param rowIndex Position of the row.
   * @param level Level of the node to make space in.
   */

  private void insertMakeSpace(int rowIndex[], int level) throws ULjException {
    BTNode curr_node = getNode(rowIndex, level);
    boolean insertSucceded = false;
    if (curr_node.isFull()) {
      // Splitting the root grows the tree. A fresh node is preallocated for every level first.
      if (level == _level) { //the full node is the root
        // Allocate a node on each level down to the leaves, then split the root.
        insertAllocateNodes(0, _level, null);
        insertSplitRoot(rowIndex);
      } else {
        // Create free slots using the flowing algorithm if possible.
        if (insertFlowToNode(curr_node, rowIndex, level)) {
          //Insert succeded.
          insertSucceded = true;
        } else {
          //Execute the split.

          insertMakeSpace(rowIndex, level + 1);
          insertSplitNonRoot(rowIndex, level);
        }
      }
    } else {//Insert succeded on its own.
      insertSucceded = true;

    }
    if (insertSucceded) {
      //Get free nodes for splitting.
      if (level != 1)
        insertAllocateNodes(1, level - 1, curr_node);

    }

  }

  /*
   * Adjust the position for some page from the tree.
   * If the position on the given level points into the moved range of children,
   * it is moved along with them.
   */
  private void adjustCoords(int level, int[] rowIndex, int checkedLevelPage, int from, int count,
      int path, int newPath) {
    // Only a position lying on the checked page and inside the moved range [from, from + count) is
    // relocated. Example: from 3, count 2 and new offset 0 map slot 4 to slot 1 of page 'path'.
    if (rowIndex[level] == checkedLevelPage) {
      int needToCheck = rowIndex[level - 1];
      if (needToCheck >= from && needToCheck < from + count) {
        rowIndex[level] = path;
        rowIndex[level - 1] = needToCheck - from + newPath;
      }
    }
  }

  /*
   * Usability checking.
   * Result bit 2: every index column is referenced by a predicate.
   * Result bit 1: every predicate column appears in the index.
   */
  final byte computeCoverage(Expr[] predicates, short firstc, short lastc) {
    byte result = 0;

    short num_cols = (short)_columns.count();

    if (_column_numbers == null)
      createColumnNumberArray();

    // Check that every index column is referenced by a predicate.
    boolean covered = true;

    for (int i = num_cols; i > 0 && covered;) {
      short col = (short)(_column_numbers[--i]);
      boolean found = false;

      // Predicates in [firstc, lastc) are scanned from the end.
      for (int j = lastc; j > firstc && !found;)
        found = col == ((ExprColumnRef)predicates[--j]).getColumnNumber();

      if (!found) // Failed to find a match => Not covered.
        covered = false;

    }

    if (covered)
      result |= 2;

    // For all predicates, check whether the predicate column appears in the index.
    for (int i = lastc; i > firstc;) {
      short col = (short)((ExprColumnRef)predicates[--i]).getColumnNumber();
      boolean found = false;

      for (int j = num_cols; j > 0 && !found;)
        found = col == (short)_column_numbers[--j];

      // A predicate column that is not in the index leaves bit 1 clear.
      if (!found)
        return result;

    }

    result |= 1;

    return result;
  }

  /*
   * Find out if the index has a column.
   */
  boolean inIndex(String colname) {
    int count = _columns.count();

    for (int i = 0; i < count; i++)
      if (colname.equals((String)_columns.elementAt(i)))
        return true;

    return false;
  }

  /**
   * Split a non-root node: a preallocated node is added after the flow range
   * and the children of the range are spread evenly over the nodes.
   *
   * @param rowIndex position of the row in the index
   * @param level level of the node to split
   */

  private void insertSplitNonRoot(int rowIndex[], int level) throws ULjException {
    BTNode newNode1 = null;
    //Go the parent of the split node.

    BTNode curr_node = getFlowRange(rowIndex, level, false);

    newNode1 = (BTNode)_allocated_nodes[level];

    markNodeAsUpdated(newNode1);

    _allocated_nodes[level] = null;
    curr_node.setChild(newNode1, _rangeEndPosn + 1, this);

    int nonRootSize = _rangeEndPosn - _rangeBeginPosn + 1;
    // This is the total capacity of the range. With the new node added it is shared out evenly
    // from the right. Example: 5 full nodes with _miniDegree 511 hold 5110 entries, so the first
    // share is 5110 / 6 = 851.
    int specificAreaSize = nonRootSize * _miniDegree * 2;

    nonRootSize++;

    referencePage(newNode1);

    //Fill the nodes from the right, taking the children from the left neighbour.
    for (int i = _rangeEndPosn; i >= _rangeBeginPosn; i--) {
      BTNode rightNode = curr_node.getChild(i, this);
      referencePage(rightNode);
      //Compute the number of elements which needs to be set in the rightmost node.
      int share = specificAreaSize / nonRootSize;
      short maxColumns = newNode1.getNumChildren();
      int toSet = share - maxColumns;

      int leftNodeTotal = rightNode.getNumChildren();

      // Take the toSet rightmost children of the left node.
      int leftNodeStart = leftNodeTotal - toSet;
      //Move the specified number of elements.
      newNode1.shiftRight(toSet);

      adjustCoords(level, rowIndex, i + 1, 0, maxColumns, i + 1, toSet);

      newNode1.moveChildren(rightNode, leftNodeStart, 0, toSet);

      adjustCoords(level, rowIndex, i, leftNodeStart, toSet, i + 1, 0);

      markNodeAsUpdated(rightNode);

      newNode1 = rightNode;

      specificAreaSize -= share;

      nonRootSize--;

    }
  }

  /**
   * Split the root node into two preallocated nodes; the root keeps them as its
   * only children and the level of the tree increases.
   * The first miniDegree elements move to one of them and the last miniDegree elements to the other.
   */
  private void insertSplitRoot(int[] rowIndex) throws ULjException {
    BTNode currentRoot = (BTNode)_allocated_nodes[_level];
    _allocated_nodes[_level] = null;

    BTNode newLeaf = (BTNode)_allocated_nodes[0];
    _allocated_nodes[0] = null;

    // The root is full here, so the two halves hold exactly _miniDegree children each.
    currentRoot.moveChildren(_root, 0, 0, _miniDegree);
    newLeaf.moveChildren(_root, _miniDegree, 0, _miniDegree);

    if (_root.isLeaf()) {
      removeFromPageCache(_root);
      referencePage(currentRoot);
      referencePage(newLeaf);
    }

    _root.setLeaf(false);
    _root.setChild(currentRoot, 0, this);
    _root.setChild(newLeaf, 1, this);

    markNodeAsUpdated(currentRoot);
    markNodeAsUpdated(newLeaf);

    // Recalculate the position: it now points into one of the two new nodes.
    int currentPathElement = rowIndex[_level - 1];
    int currentPathLevel = 0; //By default suppose 0.

    // Positions at or beyond the middle now fall in the second half-node. Example: _miniDegree 511
    // and slot 700 give child 1, slot 189.
    if (currentPathElement >= _miniDegree) { // The node which starts from the middle of the old root.
      currentPathLevel = 1;
      currentPathElement -= _miniDegree;
    }

    rowIndex[_level - 1] = currentPathElement;
    rowIndex[_level] = currentPathLevel;

    _level++;
    markIndexAsChanged();

  }

  /*
   * Check whether the index contains no data.
   */
  private boolean isEmpty() {
    BTNode curr_node = accessRoot();
    // Only the two sentinels are present.
    return curr_node.isLeaf() && curr_node.getNumChildren() == 2;

  }

  /*
   * Check if this index has the persistence interface; return false.
   */
  protected boolean isPersistent() {
    return false;
  }

  /**
   * Return true if this is the primary key index
   */

  boolean isPrimaryIndex() {
    return (0 != (_flags & 8));
  }

  /**
   * isSuitableForRI() Verifies that this index is able to handle the referential integrety checks.
   * In particular the number of unique columns in this index must match the number of rinm columns.
   *
   * @param rinm columns from the RI def (to be matched against the index)
   * (modified on exit to accurately reflect the ordering as defined by this index.
   *         The order of RI columns is arbitrary at this point.
   */
  boolean isSuitableForRI(int rinm[], int n_rinm_cols) {
    boolean is_suitable = false;

    // If not a unique key, then done

    if (0 != (_flags & 1)) {
      int ri_columns = 0;
      int no_cols = _columns.count();

      while (no_cols > 0) {
        // Get the name of this column in the index
        String colname = (String)_columns.elementAt(--no_cols);

        // Resolve the column name to table column id
        int colid = _table.findColumn(colname).getColumnId();

        // Match the columnid with those in the rinm

        for (int i = ri_columns; i < n_rinm_cols; i++) {
          // Matched RI columns are swapped to the front of rinm, in this index's column order.
          // Only a match of all n_rinm_cols makes the index suitable.
          if (colid == rinm[i]) {
            // Move them first in the rinm array
            int sv = rinm[ri_columns];

            rinm[ri_columns++] = rinm[i];
            rinm[i] = sv;
          }
        }
      }

      // If a match is found then we have successfully located all n RIColumns.

      is_suitable = ri_columns == n_rinm_cols;

    }

    return is_suitable;

  }

  /**
   * Is the index unique?
   */
  protected boolean isUnique() {
    return (0 != (_flags & 2));

  }

  /**
   * Is the index a proper unique key?
   */
  protected boolean isUniqueKey() {
    return (0 != (_flags & 1));

  }

  /**
   * Look up a row in this index.
   * @param partialRow Row holding the key values to search for.
   * @param position Receives the position in the index where the find ended.
   * @param direction The direction for the find (1 or -1) if the find is for first one or end one.
   * @param numberOfColumns The number of columns to use for the comparison.
   * @return The row at the position found, or null if it is not a real row.
   */
  final JrRow lookUpRow(JrRow partialRow, int[] position, int direction, int numberOfColumns)
      throws ULjException {
    byte currentState = 0;
    int[] columnNumbers = createColumnNumberArray();

    if (direction == 1)
      currentState = findFirstRow(partialRow, columnNumbers, position, numberOfColumns);
    else
      currentState = findLastRow(partialRow, columnNumbers, position, numberOfColumns);

    if (currentState == 0)
      return getRow(position);
    else
      return null;

  }

  // Marks the index as having changed.
  protected void markIndexAsChanged() {
  }

  /**
   * Mark the node as updated within the database page cache (if tracked).
   */
  protected void markNodeAsUpdated(BTNode recentlyDirty) {
  }

  /**
   * Remove the cursor from this index.
   */

  final void removeCursor(JrTableUsage tu) {
    _cursors.delete(tu);
  }

  /**
   * set the id
   */
  void setId(int id) {
    _id = id;
  }

  /**
   * Set the name of the index.
   *
   * @param name Index name which will be set to the current JrIndex passed in.
   */
  void setName(String name) {
    _name = name;
  }

  /**
   * Method to rename all column names had by the index to a new name.
   */
  void renameColumn(String current, String wanted) {
    for (int i = _columns.count(); i > 0;) {
      if (((String)_columns.elementAt(--i)).equals(current)) {
        _columns.setElementAt(wanted, i);
      }
    }
  }

  /**
   * Internal method used in setting the columns of this index as the primary key of the table.
   */
  final void setPrimaryIndexColumns() throws ULjException {
    int no_cols = _columns.count();
    int[] column_numbers = new int[no_cols];

    // For every column, find the column number in the table.
    while (no_cols > 0) {
      String colname = (String)_columns.elementAt(--no_cols);
      column_numbers[no_cols] = _table.findColumnNumberRequired(colname);
    }

    _table.setPrimaryIndexColumns(column_numbers);

  }

  /**
   * 0x0B sets the unique-key, unique and primary bits.
   */
  void setPrimaryIndex() {
    // A primary index is also unique and a unique key.
    _flags |= 0x0B;
  }

  /**
   *  Set this index flag to indicate that it is intended as a temporary index.
   */
  final void setTemporaryIndex() {
    _flags |= 8;
  }

  /**
   * Make the index a unique key.
   */
  final void setUniqueKey() throws ULjException {
    setUnique();
    _flags |= 1;
  }

  /**
   * Set the operation to make sure that this index will reject any dups.
   */
  void setUnique() {
    _flags |= 2;
  }

  /**
   * Update a row in this index
   *
   * @param row2 The old instance of the row to be updated.
   * @param row1 The new instance of the row.
   * @param rowIndex the position in the index where this row is located.
   * @return The old row instance found in the index
   */
  JrRow update(JrRow row2, JrRow row1, int[] rowIndex) throws ULjException {
    JrRow old_row = null;

    int[] column_numbers = createColumnNumberArray();

    int no_cols = column_numbers.length;

    // Locate the target row before doing anything.

    findFirstRow(row2, column_numbers, rowIndex, no_cols);

    findEqualsRow(row2, column_numbers, rowIndex);

    // get that row and put it in old_row
    old_row = getRow(rowIndex);

    DbPersistence pers = _table.getPersistence();

    adjustCursorsBeforeChanging(row2);

    // If true, then this update had no impact on the index.

    if (compareRows(row2, row1, column_numbers, column_numbers.length) == 0) {
      // Optimized update without affecting the index.
      // Walk to the same row we were just at.
      BTNode curr_node = accessRoot();

      for (int i = _level; i > 0;) {
        int index = rowIndex[--i];

        if (i == 0) {
          // In place update.
          curr_node.replaceChild(row1, index, this);
          // Cursors keep their position.
          adjustCursorsAfterChanging(true);

          // No need to perform any other work at this time.
          return (old_row);

        } else
          curr_node = curr_node.getChild(index, this);

      }
    } // End of no impact on index portion of code.

    // Remove the old row, then insert the new one.
    delete(rowIndex, pers);

    // If inserting the new row fails, the old row is put back so the index still holds it. The
    // original exception is rethrown in either case.
    try {
      insertInternal(row1, rowIndex, false);
    } catch (ULjException ex) {
      try {// Put the old row back.
        insertInternal(row2, rowIndex, false);
      } catch (ULjException ex2) {
        throw ex;
      }

      throw ex;
    }

    // Fixup the cursors changing in the index
    adjustCursorsAfterChanging(false);

    return (old_row);
  }

  /**
   * Update a temporary table row; nothing to do for this index.
   */
  void updateTempTableRow(JrRow row1, int[] rowIndex) throws ULjException {
  }

  /*
   * Update operation rollback: update back from the second row to the first.
   */
  void updateRollback(JrRow row1, JrRow row2, int[] rowIndex) throws ULjException {
    update(row2, row1, rowIndex);
  }

  // Validate the specified log row; nothing to do for this index.
  void validateLogRow(JrRow logRow) {
  }

  /**
   * Validate that the index being created is defined properly
   */
  boolean validateNewIndex() throws ULjException {
    boolean done = false;
    int count = _columns.count();

    // Must have at least 1 column
    if (count == 0)
      JrException.throwException(-1274, _name);

    if (isPrimaryIndex()) {
      // Mark all columns of the primary key as unique key columns.
      for (int i = 0; i < count; i++) {
        String name = (String)_columns.elementAt(i);
        JrColumn col = _table.findColumn(name);

        col.setUniqueKey();
      }

      // Now update PK columns info into table object

      setPrimaryIndexColumns();

      done = true;
    }

    return done;
  }

  /*
   * Verify that no tables are bound to this index.
   */
  void verifyNoTableUses() throws ULjException {
    // An index that is still read by a table usage cannot be changed.
    if (_cursors.count() > 0)
      JrException.throwException(-214, _table.getName(), _name);

  }

  /**
   * Write the index definition into the system catalog.
   *
   * @param conn
   * @param tableId
   * @param indexId
   */
  void writeNewIndex(JrConnection conn, int tableId, int indexId) throws ULjException {
    PreparedStatement insertSysIndex = conn
        .prepareStatement(JrIndex.INSERT_INTO_SYSINDEXES);

    try {
      insertSysIndex.set(1, tableId);
      insertSysIndex.set(2, indexId);
      insertSysIndex.set(3, _name);
      // Only the persistent flag bits (0x0F) are stored, so WRITE_VOLATILE is never written.
      insertSysIndex.set(4, _flags
          & INDEX_PERSISTENT_FLAGS);

      insertSysIndex.set(5, getOffsetRootSchemaData());
      insertSysIndex.execute();
    } finally {
      insertSysIndex.close();
    }

    PreparedStatement insertSysIndexCol = conn
        .prepareStatement(JrIndex.INSERT_INTO_SYSINDEXCOLS);

    try {
      insertSysIndexCol.set(1, tableId);
      insertSysIndexCol.set(2, indexId);

      int count = _columns.count();

      // For every column, find the column number in the table.
      for (int i = 0; i < count; i++) {
        insertSysIndexCol.set(3, i);

        String colname = (String)_columns.elementAt(i);
        int colnumber = _table.findColumnNumber(colname);

        insertSysIndexCol.set(4, colnumber);

        boolean direction = _directions.elementAt(i).equals(FWD);
        // The catalog stores 1 for ascending, unlike addColumn(String, byte), where 1 means
        // descending.
        insertSysIndexCol.set(5, direction ? 1
            : 0);

        insertSysIndexCol.execute();
      }
    } finally {
      insertSysIndexCol.close();
    }

  }

  /**
   * Hook for indexes backed by a page cache; nothing to do here.
   */
  void consolidateIndexPageCache() throws ULjException {
  }

  /*
   * Reference a page within the JrIndex.
   */
  void referencePage(BTNode node) throws ULjException {
  }

  /**
   * Removes the BTNode from the page cache for this table.
   */
  void removeFromPageCache(BTNode node) throws ULjException {
  }

  protected static class BTNode extends BTNodeCommon {
    protected boolean _leaf;
    protected short _count;
    protected BTNode _parent;
    protected Object[] _children;

    // Constructor and public methods.
    BTNode(int modMiniDegree, boolean leaf, BTNode parent) {
      // A node holds up to 2 * modMiniDegree children. isFull compares _count with this capacity.
      _children = new Object[2 * modMiniDegree];
      _leaf = leaf;
      _count = 0;
      _parent = parent;

    }

    // Return the child node at the given position.
    BTNode getChild(int position, JrIndex index) throws ULjException {
      return (BTNode)_children[position];
    }

    // Return the maximum row below the child at the given position.
    JrRow getChildMaxRow(int child, JrIndex index) throws ULjException {
      // Follow the last child down to the leaf level; the last row is taken from it.
      BTNode neighbor = getChild(child, index);
      while (!neighbor.isLeaf())
        neighbor = neighbor.getChild(neighbor.getNumChildren() - 1, index);
      return neighbor.getMaxRow();

    }

    // Return the minimum row below the child at the given position.
    JrRow getChildMinRow(int child, JrIndex index) throws ULjException {
      // Follow the first child down to the leaf level; the first row is taken from it.
      BTNode neighbor = getChild(child, index);
      while (!neighbor.isLeaf())
        neighbor = (BTNode)neighbor._children[0];

      return neighbor.getMinRow();

    }

    final JrRow getMaxRow() throws ULjException {
      return getRow(getNumChildren() - 1);
    }

    final JrRow getMinRow() throws ULjException {
      return getRow(0); // Trivial but look at name for clarity.
    }

    final short getNumChildren() {
      return _count;
    }

    // Return the parent of the node.
    final BTNode getParent() {
      return _parent;
    }

    JrRow getRow(int child) throws ULjException {
      return getRowReference(child);
    }

    JrRow getRowReference(int child) {
      return (JrRow)_children[child];
    }

    // Is the node full? True or false.
    final boolean isFull() {
      return _count == _children.length;
    }

    // Is node a leaf?
    final boolean isLeaf() {
      return _leaf;
    }

    // Move a range of data to another node from a source node starting at a target offset.
    final short moveChildren(BTNode source, int index_from, int index_to, int nchild_move_count) {
      // Children moved into an inner node are re-parented to it.
      System.arraycopy(source._children, index_from, _children, index_to, nchild_move_count);

      //Clear the source of the data.
      for (int i = index_from + nchild_move_count; i > index_from;)
        source._children[--i] = null;

      resetParents(index_to, nchild_move_count);

      // Adjust the children count to compensate for what was transferred.
      _count += nchild_move_count;
      source._count -= nchild_move_count;

      return (short)nchild_move_count;
    }

    // Remove a child from a node
    final boolean removeChild(int index) {
      boolean newEndRowChanged = false;
      _count--;
      System.arraycopy(_children, index + 1, _children, index, _count - index);
      _children[_count] = null;

      //Patch to work with the AFTER_ROWS
      if (index == _count - 1 && _children[index] == JrIndex.AFTER_ROWS)
        newEndRowChanged = true;

      return newEndRowChanged;
    }

    // Replace a child in place.
    final void replaceChild(Object newChild, int index, JrIndex cookie) {
      _children[index] = newChild;
      if (cookie != null) // Cookie is the owning index, if one...
        cookie.markNodeAsUpdated(this);
      resetParent(newChild);

    }

    // Set this node as the parent of a child node.
    final void resetParent(Object childNode) {
      if (childNode instanceof BTNode)
        ((BTNode)childNode)._parent = this;

    }

    // Set this node as the parent of a range of children.
    final void resetParents(int index_to, int nchild_move_count) {
      if (!_leaf)
        for (int i = index_to + nchild_move_count; i > index_to;)
          resetParent(_children[--i]);

    }

    // Store a new child into the list of children.
    final void setChild(Object child, int child_index, JrIndex cookie) {
      // Open a gap at child_index by shifting the later children right by one.
      System.arraycopy(_children, child_index, _children, 1 + child_index, _count - child_index);
      ++_count;
      replaceChild(child, child_index, cookie);
    }

    /**
     * This function relocates the childrens at the left starting with "start" index to the 0 position
     * in the node.
     */
    void shiftLeft(int startIndex) {
      // Called after moveChildren has lowered _count, so _count is the number of remaining
      // children. They start at startIndex.
      System.arraycopy(_children, startIndex, _children, 0, _count);

      //Free the space at the right.
      for (int i = _count + startIndex; i > _count;)
        _children[--i] = null;

    }

    /**
     * This function creates free spaces at the left by shifting the _children
     * countToShift positions to the right.
     */
    void shiftRight(int countToShift) {
      // Assumes countToShift free slots remain at the end of the node.
      System.arraycopy(_children, 0, _children, countToShift, _count);

      //Free the space at the left.
      for (int i = countToShift; i > 0;)
        _children[--i] = null;

    }

    // Set nodes as leaf.
    final void setLeaf(boolean leaf) {
      _leaf = leaf;
    }

    // Set new parent.
    final void setParent(BTNode parent) {
      _parent = parent;
    }

    // Set the number of children for a node.
    final void setNumChildren(short num_children) {
      _count = num_children;
    }
  }

  protected static class BTNodeCommon {

    // Whether this node stands in for another one.
    boolean isProxy() {
      return false;
    }
  }
}
