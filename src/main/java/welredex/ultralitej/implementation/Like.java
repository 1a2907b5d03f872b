/*
 * Matches SQL LIKE patterns by compiling the pattern into a compact byte-coded automaton and
 * running it as a nondeterministic state machine over the text. compile fills an NFA's byte buffer
 * and state count, and regularExprMatch walks that buffer, so the two must agree on one encoding:
 * each code byte keeps its type in the low three bits and a run length above them, and each
 * character takes two bytes, low byte first. like tests a whole string, patIndex finds the 1-based
 * position where a match starts, and setLikeValue copies the literal prefix before the first
 * wildcard or bracket. Characters compared inside the automaton ignore case.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.ULjException;

final class Like {
	/**
	 * Type codes sit in the low three bits of a code byte (getType masks with 0x7), so the seven
	 * values 0 to 6 all fit.
	 */
	private static byte NFA_CONSTANT = 0;
	private static byte NFA_ARBCHAR = 1;
	private static byte NFA_ARBSTRING = 2;
	private static byte NFA_SET = 3;
	private static byte NFA_NEGATIVE_SET = 4;
	private static byte NFA_RANGE = 5;
	private static byte NFA_END_SET = 6;
	/**
	 * Five bits remain above the type bits, so a run length is at most 31; a count of 31 with
	 * NFA_SET gives 3 + 248 = 251, still one unsigned byte.
	 */
	private static int NFA_COUNT_BITS = 5;
	private static int NFA_MAX_COUNT = (1 << NFA_COUNT_BITS) - 1;
	private static char DEFAULT_ESC = '\0';
	static char ARBCHAR = '_';
	static char ARBSTRING = '%';
	static char OPEN_BRACKET = '[';
	static char CLOSE_BRACKET = ']';

	/**
	 * Holds one compiled pattern: _automata is the code buffer, _size the bytes written so far,
	 * and _no_states a bound on how many states can be live at once, which sizes the matcher's
	 * state arrays.
	 */
	static class NFA {
		short _no_states;
		short _size; 
		byte[] _automata;


		void initialize() {
			_no_states = 0;
			_size = 0;
		}
		
		
		/**
		 * The buffer is fixed at 512 bytes and never grows; a pattern that needs more makes append
		 * fail and compile return false.
		 */
		static NFA allocate() {
			NFA m = new NFA();
			m._automata = new byte[512];
			return m;
		}
		
		
		/**
		 * Returns false instead of throwing when the buffer is full; every caller in compile
		 * passes that on as a failed compile.
		 */
		boolean append(byte b) {
			boolean retcode;
			if (_size < _automata.length) {
				_automata[_size++] = b;
				retcode = true;
			} else {
				retcode = false;
			}
			return retcode;
		}
		
		
		/**
		 * Packs the run length above the three type bits; count must stay within NFA_MAX_COUNT for
		 * getCount to read it back.
		 */
		boolean append(byte b, int count) {
			return append((byte) (b + (count << 3)));
		}

		
		/**
		 * Stores each char as two bytes, low byte first, the layout getChar reads back; on a full
		 * buffer it stops with false and may leave part of a character written.
		 */
		boolean append(char[] chars, int offset, int len) {
			boolean retcode = false;
			int end = offset + len;
			for (int i = offset; i < end; ++i) {
				char ch = chars[i];
				if (!append((byte)ch) || !append((byte)(ch >> 8))) {
					return retcode;
				}
			}
			retcode = true;
			return retcode;
		}

		
		/**
		 * Equal chars compare as 0 at once; only differing chars are lowered, so 'A' and 'a'
		 * compare equal while 'a' against 'B' gives -1.
		 */
		private int compare(char a, char b) {
			int order = 0;
			if (a != b) {
				a = Character.toLowerCase(a);
				b = Character.toLowerCase(b);
				if (a != b) {
					order = a > b ? 1 : -1;
				}
			}
			return order;
		}
		
		
		/**
		 * Masking each byte with 0xFF stops sign extension for bytes above 0x7F before the high
		 * byte is shifted into place.
		 */
		char getChar(int offset) {
			return (char) ((0xFF & _automata[offset]) + ((0xFF & _automata[offset+1]) << 8));
		}


		/**
		 * The 0xFF mask makes the byte unsigned first, so a count of 31 stored in the upper five
		 * bits comes back as 31, not negative.
		 */
		private final int getCount(int offset) {
			int count = 0xFF & _automata[offset];
			count = count >> 3;
			return count;
		}
		
		
		private final int getType(int offset) {
			int type = (int) _automata[offset];
			type = 0x7 & type;
			return type;
		}
		

		static final boolean isSpecial(char cc, char escape) {
			boolean retcode = false;
			if (cc == ARBCHAR || cc == ARBSTRING || cc == OPEN_BRACKET || (cc == escape && escape != DEFAULT_ESC)) {
				retcode = true;
			}
			return retcode;
		}

		
		/**
		 * Simulates the automaton over sentence[first, fin): current holds the code offsets of
		 * live states and next collects their successors for the following character, then the
		 * arrays swap. One extra pass runs after the last character with is_end set. Trace "a%" on
		 * "ab": state 0 matches 'a' and moves to offset 3, the % code; on 'b' that % finds nothing
		 * after it and returns true.
		 */
		boolean regularExprMatch(char[] sentence, int first, int fin) {
			int n;
			int index;
			boolean retval;

			if (_size == 0) {
				retval = false;
			} else if (_no_states == 0) {
				retval = false;
			} else {
				// Sized from the compiled state count; compile counts each % twice because a %
				// state puts both itself and its successor into next.
				int[] current = new int[_no_states + 1];
				int[] next = new int[_no_states + 1];

				current[index = 0] = 0;
				n = 1;

				for (;;) {
					boolean is_end = true;
					char ch = 0;

					if (first < fin) {
						is_end = false;
						ch = sentence[first++];
					}

					int m = 0;

					for (index = 0; index < n; ++index) {
						int stateIndex = current[index];

						// An offset at or past _size means the whole pattern was consumed: a match
						// if the text is used up too, otherwise this path dies.
						if (stateIndex >= _size) {
							if (is_end) {
								return true;
							}
							continue;
						}
						// A % stays live for the next character (not added twice in a row) and is
						// also stepped over so the following code is tried on the same character;
						// a % ending the pattern matches any remainder at once.
						if (NFA_ARBSTRING == getType(stateIndex)) {
							if (m == 0 || next[m - 1] != stateIndex) {
								next[m++] = stateIndex;
							}
							if (++stateIndex >= _size) {
								return true;
							}
						}
						int type = getType(stateIndex);
						// On the end pass only finished states and a trailing % can succeed, so
						// every other state is dropped.
						if (is_end) {
							continue;
						}
						if (type == NFA_ARBCHAR) {
							next[m++] = stateIndex + 1;
							continue;
						}
						// A set is a header code, then entries up to NFA_END_SET: a NFA_SET entry
						// lists characters (count 0 means the real length is in the next byte) and
						// a NFA_RANGE entry, with count 2, holds a low and high bound. The scan
						// runs on past a hit so stateIndex ends on the END_SET byte, and the
						// successor is the byte after it.
						if (type == NFA_SET || type == NFA_NEGATIVE_SET) {
							boolean found = false;
							boolean negated_set = type == NFA_NEGATIVE_SET ? true : false;
							stateIndex++;
							for (;;) {
								int jj = getType(stateIndex);
								if (jj == NFA_END_SET) {
									break;
								}
								int lenstr = getCount(stateIndex);
								stateIndex++;
								if (jj == NFA_SET && lenstr == 0) {
									lenstr = _automata[stateIndex++];
								}
								if (!found) {
									if (jj == NFA_SET) {
										for (int jx = 0; jx < lenstr; ++jx) {
											if (0 == compare(getChar(stateIndex+jx*2), ch)) {
												found = true;
												break;
											}
										}
									} else {
										if (compare(ch, getChar(stateIndex)) >= 0 && compare(ch, getChar(stateIndex+2)) <= 0) {
											found = true;
										}
									}
								}
								// Steps over the entry's characters, two bytes each; a range's
								// count of 2 skips both bounds.
								stateIndex += lenstr * 2;
							}
							if ((!negated_set && found) || (negated_set && !found)) {
								next[m++] = stateIndex + 1;
							}
							continue;
						}
						/*
						 * Constant strings are run length compressed, i.e. the
						 * count of characters is held in the upper bits of the
						 * NFA code that precedes the string.
						 */
						int lenst = getCount(stateIndex++);
						// A hit moves to the offset just past the run's lenst two-byte characters.
						if (0 == compare(getChar(stateIndex), ch)) {
							next[m++] = stateIndex + lenst * 2;
						}
					}/* end of for */

					if (is_end) {
						return false;
					}
					// With no live states no continuation can match, so the scan stops early with
					// false.
					if (m == 0) {
						break;
					}
					int [] tmp = current;
					current = next;
					next = tmp;
					n = m;
				}/* end of for */

				retval = false;
			}

			return retval;
		}

	}
	
	
	/* compile successfully sets _no_states and returns true; otherwise, false is returned */
	private static boolean compile(char[] like, char escape, NFA m, boolean skip_like) {
		short no_states = 0;
		int i = 0, len = like.length;

		int count;
		int starts;
		char ch;

		if (skip_like) {
			while ((i < len) && (like[i] == ARBSTRING)) {
				i++;
			}
		}
		m.initialize();

		for(;;) {
			if (i >= len) {
				break;
			}

			ch = like[i++];
			if (ch == ARBCHAR || ch == ARBSTRING) {
				boolean string = false;
				/* handle ARBCHAR, ARBSTRING */
				for (count = 0;;) {
					if (ch == ARBCHAR) {
						++count;
					} else if (ch == ARBSTRING) {
						string = true;
					} else {
						--i;
						break;
					}
					if (i >= len) {
						break;
					}
					ch = like[i++];
				}
				while (count > 0) {
					if (!m.append(NFA_ARBCHAR)) {
						return false;
					}
					no_states++;
					--count;
				}
				if (string) {
					if (!m.append(NFA_ARBSTRING)) {
						return false;
					}
					no_states++;
					no_states++;
				}
				continue;
			}
			// A single plain character such as "[a]" compiles as an ordinary one-character
			// constant, while several characters, a range or a leading ^ emit a set header,
			// entries and NFA_END_SET; "[a-c]" becomes a set header, a range entry holding 'a' and
			// 'c', and the end code.
			if (ch == OPEN_BRACKET)  {
				if (i >= len) {
					return false;
				}

				ch = like[i++];
				if (ch == CLOSE_BRACKET) {
					return true;
				}
				boolean in_range = false;
				boolean is_set = false;
				byte code = NFA_SET;
				if (ch == '^') {
					in_range = true;		/* In range until found otherwise */
					if (i >= len) {
						return false;
					}
					ch = like[i++];
					code = NFA_NEGATIVE_SET;
				}

				// starts marks the first character not yet written; first and last trail through
				// the set so that first - starts counts the plain characters ready to emit before
				// a range or the close bracket.
				starts = i - 1;

				/*
				 * At this point: starts points the first character in the
				 * set.
				 */
				for (;;) {
					int first = starts;
					int last = starts;
					boolean is_range = false;
					for (;;) {
						if (ch == CLOSE_BRACKET) {
							first = last;
							break;
						}
						/* handle ranges within the set, e.g. a-z with brackets  */
						if (ch == '-') {
							if (i >= len) {
								return false;
							}
							in_range = true;
							ch = like[i++];
							if (ch == CLOSE_BRACKET) {
								/* handle {abc-]} */
								first = last;
							} else {
								is_range = true;
							}
							break;
						}
						if (i >= len) {
							return false;
						}

						/* More than one character in the set makes it a real set */
						if (first != last) {
							in_range = true;
						}
						first = last;
						last = i;
						ch = like[i++];
					}
					/* at this point ch is CLOSE_BRACKET or the end of a range */
					if (!is_set && in_range) {
						if (!m.append(code)) {
							return false;
						}
						++no_states;
						is_set = true;
					}

					count = first - starts;
					if (count > 0) {
						int run_length = count;
						code = NFA_SET;
						if (in_range) {
							/* count is the number of character in the set */

							/*
							 * Sets with more than the maximum run length store
							 * their length in a separate byte.
							 */
							if (count > NFA_MAX_COUNT) {
								// More than 31 characters store run length 0 and put the real
								// count in the next byte, the case regularExprMatch reads when it
								// sees a count of 0.
								run_length = 0;
							}
						} else {
							/* count represents a string of count characters */
							code = NFA_CONSTANT;
							++no_states;
						}
						if (count > 0 && !m.append(code, run_length)) {
							return false;
						}
						if (run_length == 0 && !m.append((byte) count)) {
							return false;
						}
						if (!m.append(like, starts, count)) {
							return false;
						}
						starts += count;
					}

					if (!is_range) {
						break;
					}
					// The bounds are the characters on either side of the '-', at starts and
					// starts+2.
					if (!m.append(NFA_RANGE, 2)) {
						return false;
					}
					if (!m.append(like, starts, 1)) {
						return false;
					}
					if (!m.append(like, starts+2, 1)) {
						return false;
					}
					if (i >= len) {
						return false;
					}
					starts = i;
				}

				if (is_set) {
					if (!m.append(NFA_END_SET)) {
						return false;
					}
					no_states++;
				}

				continue;
			}

			/* handle ESCAPE character */
			if (ch == escape && '\0' != escape) {
				if (i >= len) {
					return false;
				}

				ch = like[i++];
				if (ch != ARBSTRING && ch != ARBCHAR && ch != OPEN_BRACKET && ch != escape) {
					return false;
				}
			}

			/* handle general Like characters */
			if (!m.append(NFA_CONSTANT, 1)) {
				return false;
			}
			// Each ordinary character becomes its own one-character constant; like[i - 1] is the
			// character just read, or the escaped one.
			if (!m.append(like, i - 1, 1)) {
				return false;
			}
			++no_states;
		}

		m._no_states = no_states;
		return true;
	}
	
	
	/**
	 * Tests the whole of sentence, case-insensitively and with no escape character; a pattern that
	 * fails to compile gives false.
	 */
	public static boolean like(char[] sentence, char[] like) {
		NFA m = NFA.allocate();
		m.initialize();

		boolean retcode = false;
		if (compile(like, '\0', m, false)) {
			retcode = m.regularExprMatch(sentence, 0, sentence.length);
		}
		return retcode;
	}
	
	
	/**
	 * Sets rc to the 1-based position where the pattern first matches in param2, or 0 when nothing
	 * matches, the sentence is empty or the pattern fails to compile. A null argument returns true
	 * at once and leaves rc unset; otherwise the result is false. With leading % dropped, "%b%" on
	 * "abc" fails at start 0 and matches at 1, so rc is 2.
	 */
	public static boolean patIndex(JrValue rc, JrValue param1, JrValue param2) throws ULjException {
		if (param1.isNull() || param2.isNull()) {
			return true;
		}
		char ch;
		int i, lensent, lenlike;
		char[] sentence = null, like = null;
		i = 0;
		lensent = 0;
		String sentenceStr;
		String likeStr;
		NFA nfa = NFA.allocate();
		nfa.initialize();

		end_exec: {
			if (!compile(param1.getString().toCharArray(), '\0', nfa, true)) {
				break end_exec;
			}
			if ((lensent = (sentenceStr = param2.getString()).length()) == 0) {
				break end_exec;
			}
			lenlike = (likeStr = param1.getString()).length();
			sentence = sentenceStr.toCharArray();
			like = likeStr.toCharArray();
			int like_pos = 0;
			int sentence_pos = 0;
			// With a literal prefix the match can only start at position 0, so the prefix is
			// checked directly and the automaton runs once. Because the prefix is compiled too,
			// this matches the whole pattern from position 0, and i is set to 1.
			if (lenlike != 0 && ((ch = like[like_pos++]) != ARBSTRING)) {
				// the leading constant characters must match the start of the sentence
				while (!NFA.isSpecial(ch, DEFAULT_ESC)) {
					// A differing or missing character ends the search with i still 0; this
					// comparison is exact.
					if (sentence_pos >= lensent || sentence[sentence_pos++] != ch) {
						break end_exec;
					}
					if (like_pos >= lenlike) {
						break;
					}
					ch = like[like_pos++];
				}
				if (nfa.regularExprMatch(sentence, 0, lensent)) {
					i = 1;
				}
			} else {
				// Tries each start position in order and stops at the first match; i + 1 turns the
				// 0-based start into the 1-based result.
				do {
					if (nfa.regularExprMatch(sentence, i, lensent)) {
						i = i + 1;
						break end_exec;
					}
				} while (++i < lensent);
				// No start matched, so the result is 0.
				i = 0;
			}
		}
		rc.set(i);
		return false;
	}
	
	
	/**
	 * Copies into string the characters of value before the first %, _ or [ and returns true, or
	 * returns false when value is empty or begins with one of them; escapes are not considered.
	 * Both arguments must be CharValue instances. For "ab%c" the copy is "ab".
	 */
	static boolean setLikeValue(JrValue string, JrValue value) {
		// scan for the first special character
		char[] chars = ((CharValue) value).getData(); 
		int len = chars.length;
		int i;
		for (i = 0; i < len; ++i) {
			char c = chars[i];
			if (c == Like.ARBSTRING || c == Like.ARBCHAR || c == Like.OPEN_BRACKET) {
				break;
			}
		}
		boolean retcode = false;
		if (i > 0) {
			// found at least one non-special character
			CharValue like = (CharValue) string;
			// One char more than the prefix is allocated; setSize then records the prefix length
			// i.
			like.allocate(i + 1);
			System.arraycopy(chars, 0, like.getData(), 0, i);
			like.setSize(i);
			retcode = true;
		}
		return retcode;
	}
}
