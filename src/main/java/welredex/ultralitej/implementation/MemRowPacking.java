package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

class MemRowPacking {

	private byte[] _row_pack_page;
	private int _row_pack_length;

	
	static MemRowPacking ensureAllocated(MemRowPacking packing) {
		if (packing == null) {
			packing = new MemRowPacking();
		}
		return packing;
	}

	
	/**
	 * Packing is done into a single buffer, so the row and page arguments are ignored.
	 */
	int packedRowLength(JrRow row, int page) {
		return _row_pack_length;
	}


	int packedRowOffset(JrRow row, int page) {
		return 0;
	}


	byte[] packedRowPage(int page) {
		return _row_pack_page;
	}

	//This function is to be called to prepare an in-memory packed row.  The
	//packed row is packed in the _row_pack buffer, to be obtained by subsequent calls
	//to packedRowPage() and packedRowOffset().  The in-memory version of this
	//function is simple, only supporting one packing operation.
	//We also don't need to acquire any kind of locks.
	//
	//Returns 0. 
	int packedRowPageLock(JrRow row, JrTable table) throws ULjException {
		// The first pack call, with a null buffer, only measures the length; the buffer grows when
		// that is too small and is reused otherwise.
		_row_pack_length = row.pack(null, 0, table);
		if (_row_pack_page == null || _row_pack_length > _row_pack_page.length) {
			_row_pack_page = new byte[_row_pack_length]; 
		}
		row.pack(_row_pack_page, 0, table);
		return 0;
	}

	void packedRowPageUnlock(int offset) {
	}
}
