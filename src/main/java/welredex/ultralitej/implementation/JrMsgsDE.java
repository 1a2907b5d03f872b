/*
 * Loads German text for 97 SQL error codes into the shared lookup tables JrMsgs._codes and
 * JrMsgs._msgs. loadErrMsgs allocates an int array and a String array of the same length and
 * installs both in JrMsgs. It then writes one code and one message into the same slot per entry,
 * so the code at index i of _codes is the one whose message sits at index i of _msgs. The arrays
 * are installed before they are filled, so every later write lands in the tables JrMsgs already
 * holds. Each call replaces the tables JrMsgs held before, so of this loader and the English one,
 * the one called last decides the text.
 */
package welredex.ultralitej.implementation;

import welredex.ultralitej.SQLCode;

/**
* German
*/
final public class JrMsgsDE implements SQLCode {

    /**
    * This is not part of the JDBC API.
    * <b>INTERNAL USE ONLY</b>
    */
    static void loadErrMsgs() throws JrException {
        // Next free slot in both arrays. It starts at 0 and advances only in each message
        // assignment, after that slot's code has been written. It reaches 97 after the last pair.
        int idx = 0;
        // home-grown memory safety
        String[] _msgs_local = null;
        // Both locals start as null because the compiler needs them definitely assigned after the
        // try block, and the allocations inside it may not complete.
        int[] _codes_local = null;
        // An OutOfMemoryError from either allocation is caught here and passed to
        // JrException.outOfMemory rather than rethrown as it is.
        try { 
            // 97 is exactly the number of code and message pairs written below. Adding a pair
            // without raising both lengths makes its write throw ArrayIndexOutOfBoundsException.
            // Removing one leaves the last slot with the int default 0 and a null message.
            _msgs_local = new String[97];
            // Must match the String array's length, since every index stands for one code together
            // with one message.
            _codes_local = new int[97];
        } catch (OutOfMemoryError e) {
            JrException.outOfMemory();
        } // catch

        // Publishes the local arrays before any entry is written. JrMsgs gets these same array
        // objects, so the writes below fill the shared tables directly, and whatever table JrMsgs
        // held before is dropped.
        JrMsgs._msgs = _msgs_local;
        // Installed in the same call as _msgs, so the two shared tables come from one loader run
        // and line up slot for slot.
        JrMsgs._codes = _codes_local;

        // JR
        _codes_local [idx] = -1281 /* SQLCODE_ERR_ROW_LOCKED */; 
        // Worked slot: the code above was stored at idx 0. The post-increment here stores this
        // message at slot 0 and only then moves idx to 1, so code -1281 and its message share slot
        // 0.
        _msgs_local[idx++] = "Eine andere Verbindung hat die Zeile in \'%1\' gesperrt"; 
        // Every pair follows the same order: code at idx, then message at idx++. Putting the
        // increment on the code line instead would move each message one slot past its code and
        // misalign the whole table.
        _codes_local [idx] = -1280 /* SQLCODE_ERR_UNDERFLOW */; 
        _msgs_local[idx++] = "Unterlauf beim Konvertieren von \'%1\'"; 
        _codes_local [idx] = -1279 /* SQLCODE_PARAM_ERROR */; 
        // This text takes two placeholders, %1 and %2, matching the English entry for the same
        // code.
        _msgs_local[idx++] = "Vorgang \'%1\' aus folgendem Grund fehlgeschlagen: \'%2\'"; 
        _codes_local [idx] = -1278 /* SQLCODE_INVALID_OPERATION */; 
        _msgs_local[idx++] = "Vorgang ist nicht zulässig"; 
        _codes_local [idx] = -1277 /* SQLCODE_NO_NULLS */; 
        _msgs_local[idx++] = "Parameter \'%1\' kann nicht Null sein"; 
        _codes_local [idx] = -1276 /* SQLCODE_CONFIG_FROZEN */; 
        _msgs_local[idx++] = "Konfiguration kann nicht verändert werden, während sie benutzt wird"; 
        _codes_local [idx] = -1275 /* SQLCODE_INVALID_DOMAIN */; 
        _msgs_local[idx++] = "Ungültige Domäne \'%1\'"; 
        _codes_local [idx] = -1274 /* SQLCODE_NO_INDEX_COLUMNS */; 
        _msgs_local[idx++] = "Index \'%1\' hat keine Spalten"; 
        _codes_local [idx] = -1273 /* SQLCODE_NO_TABLE_COLUMNS */; 
        _msgs_local[idx++] = "Tabelle \'%1\' hat keine Spalten"; 
        _codes_local [idx] = -1272 /* SQLCODE_SYNC_IN_PROGRESS */; 
        _msgs_local[idx++] = "Synchronisation läuft bereits"; 
        _codes_local [idx] = -1271 /* SQLCODE_DOWNLOAD_FAILED */; 
        // Last JR entry. idx is 11 afterwards, so the RS code -1226 that follows goes into slot
        // 11.
        _msgs_local[idx++] = "Synchronisations-Download konnte nicht abgeschlossen werden"; 

        // RS
        _codes_local [idx] = -1226 /* SQLCODE_BAD_REFERENCES */; 
        // The literal uses \" to put double quotes around %1, while other messages quote with \',
        // which inside a Java string literal is just a plain single quote.
        _msgs_local[idx++] = "Fremdschlüsselspalten stimmen nicht mit Primärschlüssel oder Eindeutigkeits-Integritätsregel in \"%1\" überein"; 

        // JSD
        _codes_local [idx] = -1132 /* SQLCODE_DATABASE_FULL */; 
        _msgs_local[idx++] = "Maximale Zeilengröße für Tabelle \'%1\' würde überschritten"; 
        // The name in the inline comment is only a comment. The stored value is the literal -1106,
        // so a change to the matching SQLCode constant would not reach this table.
        _codes_local [idx] = -1106 /* SQLCODE_ERR_TOO_MANY_PUBLICATIONS */; 
        _msgs_local[idx++] = "Zu viele Publikationen für Vorgang angegeben"; 
        _codes_local [idx] = -1100 /* SQLCODE_UNSUPPORTED_DATA_STREAM */; 
        _msgs_local[idx++] = "Vorgang fehlgeschlagen, weil Typ von Spalte \'%1\' Datenströme nicht unterstützt"; 

        // MSQL
        _codes_local [idx] = -1050 /* SQLCODE_NULL_RESULT */; 
        _msgs_local[idx++] = "Zurückgabe von NULL-Ergebnis als angefordertem Datentyp nicht möglich"; 
        // Codes are written in ascending numeric order across all groups, from -1281 in slot 0 up
        // to 145 in slot 96. Placing a new pair by its value keeps that order.
        _codes_local [idx] = -1006 /* SQLCODE_BAD_DATABASE_FILE */; 
        _msgs_local[idx++] = "Angegebene Datenbank konnte nicht gestartet werden: \'%1\' ist keine gültige Datenbankdatei"; 
        _codes_local [idx] = -1005 /* SQLCODE_BAD_DATABASE_VERSION */; 
        _msgs_local[idx++] = "Angegebene Datenbank konnte nicht gestartet werden: \'%1\' wurde mit einer anderen Softwareversion erstellt"; 

        // DY
        _codes_local [idx] = -974 /* SQLCODE_FILE_IO_FAILED */; 
        // The DY entries take slots 18 and 19.
        _msgs_local[idx++] = "Datei-I/O für \'%1\' fehlgeschlagen"; 
        _codes_local [idx] = -972 /* SQLCODE_DY_PAGE_SIZE_TOO_SMALL */; 
        _msgs_local[idx++] = "Datenbankseite zu klein: %1"; 

        // RL
        _codes_local [idx] = -956 /* SQLCODE_INVALID_SYNC_INFO */; 
        // The RL group spans slots 20 to 23, starting with -956 here.
        _msgs_local[idx++] = "Informationen für Synchronisation sind unvollständig oder ungültig, prüfen Sie \'%1\'"; 
        _codes_local [idx] = -954 /* SQLCODE_DATABASE_NOT_FOUND */; 
        _msgs_local[idx++] = "Die Datenbank \'%1\' wurde nicht gefunden"; 
        _codes_local [idx] = -953 /* SQLCODE_UPGRADE_NOT_ALLOWED */; 
        _msgs_local[idx++] = "Ein Schema-Upgrade ist derzeit nicht gestattet"; 
        _codes_local [idx] = -952 /* SQLCODE_UNKNOWN_UPLOAD_STATUS */; 
        _msgs_local[idx++] = "Status des letzten Synchronisations-Uploads ist unbekannt"; 

        // SY
        _codes_local [idx] = -937 /* SQLCODE_INVALID_CONSTRAINT_REFERENCE */; 
        // The SY group occupies slots 24 and 25.
        _msgs_local[idx++] = "Ungültige Referenz oder Operationen im Zusammenhang mit Integritätsregel \'%1\'"; 
        _codes_local [idx] = -908 /* SQLCODE_OBJECT_CLOSED */; 
        _msgs_local[idx++] = "Ungültiger Vorgang für ein geschlossenes Objekt"; 

        // TY
        _codes_local [idx] = -876 /* SQLCODE_OUT_OF_MEMORY */; 
        // The TY group starts at slot 26 with -876 and runs through slot 31.
        _msgs_local[idx++] = "Client hat keinen Speicher mehr"; 
        _codes_local [idx] = -873 /* SQLCODE_TOO_MANY_RESULT_SETS */; 
        _msgs_local[idx++] = "%1 gab mehrere Ergebnismengen zurück"; 
        _codes_local [idx] = -863 /* SQLCODE_INVALID_DISTINCT_AGGREGATES */; 
        _msgs_local[idx++] = "Gruppierte Abfrage enthält mehr als eine unterschiedliche Aggregatfunktion"; 
        _codes_local [idx] = -862 /* SQLCODE_AGG_TO_SUBQ */; 
        _msgs_local[idx++] = "Der Aggregatausdruck \'%1\' muss in der Auswahlliste oder einer HAVING-Unterabfrage erscheinen"; 
        _codes_local [idx] = -861 /* SQLCODE_MULTIPLE_AGG_COLUMNS */; 
        _msgs_local[idx++] = "Aggregatausdruck \'%1\' enthält mehrere Spalten, von denen eine oder mehrere äußere Referenzen darstellen"; 
        _codes_local [idx] = -857 /* SQLCODE_SYNC_FAILED_WITH_ERROR */; 
        // -857 sits in slot 31, closing the TY group, with %1 placed unquoted after the colon.
        _msgs_local[idx++] = "Synchronisation aufgrund eines Fehlers auf dem Server fehlgeschlagen: %1"; 

        // SJ
        _codes_local [idx] = -839 /* SQLCODE_DOWNLOAD_CONFLICTS */; 
        // The single SJ entry fills slot 32.
        _msgs_local[idx++] = "Download wegen Konflikt mit bestehenden Zeilen fehlgeschlagen"; 

        // C
        _codes_local [idx] = -831 /* SQLCODE_FORWARD_REFERENCE */; 
        _msgs_local[idx++] = "Definition für Alias \'%1\' muss vor seiner ersten Referenz stehen"; 
        _codes_local [idx] = -830 /* SQLCODE_ALIAS_NOT_UNIQUE */; 
        _msgs_local[idx++] = "Alias \'%1\' ist nicht eindeutig"; 
        _codes_local [idx] = -822 /* SQLCODE_TBL_ALREADY_INCLUD */; 
        _msgs_local[idx++] = "Tabelle \'%1\' ist bereits einbezogen"; 
        _codes_local [idx] = -812 /* SQLCODE_NO_SUCH_COLUMN2 */; 
        // -812 lands in slot 36, the last of the C group. Its text holds two placeholders: %1 for
        // the derived table and %2 for the expression that found no match.
        _msgs_local[idx++] = "Die Auswahlliste für die abgeleitete Tabelle \'%1\' hat keine Ausdrücke, die auf \'%2\' passen"; 

        // X
        _codes_local [idx] = -794 /* SQLCODE_COMMIT_FAILED */; 
        // The X group uses slots 37 and 38.
        _msgs_local[idx++] = "Synchronisationsserver konnte das Einlesen der Daten nicht festschreiben"; 
        _codes_local [idx] = -755 /* SQLCODE_UPLOAD_FOR_UNCOMMITTED */; 
        _msgs_local[idx++] = "Eine Synchronisation oder ein Upgrade mit nicht-festgeschriebenen Transaktionen ist nicht zulässig"; 

        // OS 
        _codes_local [idx] = -735 /* SQLCODE_INVALID_PARAMETER */; 
        _msgs_local[idx++] = "Ungültiger Parameter"; 
        _codes_local [idx] = -710 /* SQLCODE_BAD_COMPARISON */; 
        _msgs_local[idx++] = "Ungültiger Vergleich"; 
        _codes_local [idx] = -685 /* SQLCODE_SC_RLIMIT */; 
        // The OS group ends here at slot 41.
        _msgs_local[idx++] = "Ressource-Governor für \'%1\' überschritten"; 

        //ZC
        _codes_local [idx] = -678 /* SQLCODE_DUPLICATE_INDEX_NAME */; 
        // The ZC group begins at slot 42 with -678 and runs through slot 49.
        _msgs_local[idx++] = "Indexname \'%1\' ist mehrdeutig"; 
        _codes_local [idx] = -664 /* SQLCODE_DATABASE_ACTIVE */; 
        _msgs_local[idx++] = "Datenbank ist aktiv"; 
        _codes_local [idx] = -650 /* SQLCODE_INVALID_INDEX_TYPE */; 
        _msgs_local[idx++] = "Indextyp-Angabe von \'%1\' ist ungültig"; 
        _codes_local [idx] = -628 /* SQLCODE_DIVIDE_BY_ZERO */; 
        _msgs_local[idx++] = "Nullteilungsfehler"; 
        _codes_local [idx] = -300 /* SQLCODE_RUNTIME_ERROR */; 
        // -300 is stored in slot 46.
        _msgs_local[idx++] = "Laufzeit-SQL-Fehler - %1"; 
        _codes_local [idx] = -299 /* SQLCODE_INTERRUPTED */; 
        _msgs_local[idx++] = "Anweisung vom Benutzer unterbrochen"; 
        _codes_local [idx] = -281 /* SQLCODE_TABLE_HAS_PUBLICATIONS */; 
        _msgs_local[idx++] = "Tabelle \'%1\' hat Publikationen"; 
        _codes_local [idx] = -280 /* SQLCODE_PUBLICATION_NOT_FOUND */; 
        _msgs_local[idx++] = "Publikation \'%1\' nicht gefunden"; 

        // The entries from here on have no group heading and fill slots 50 through 96, with -251
        // in slot 50.
        _codes_local [idx] = -251 /* SQLCODE_DYNFK_DUPLICATES_EXISTING */; 
        _msgs_local[idx++] = "Fremdschlüssel \'%1\' für Tabelle \'%2\' dupliziert einen bestehenden Fremdschlüssel"; 
        _codes_local [idx] = -250 /* SQLCODE_DYNAMIC_ID_LENGTH_ERROR */; 
        _msgs_local[idx++] = "Bezeichner \'%1\' ist zu lang"; 
        _codes_local [idx] = -218 /* SQLCODE_INVALID_PASSWORD */; 
        _msgs_local[idx++] = "Authentifizierung fehlgeschlagen"; 
        _codes_local [idx] = -214 /* SQLCODE_TABLE_IN_USE */; 
        _msgs_local[idx++] = "Tabelle wird benutzt"; 
        _codes_local [idx] = -211 /* SQLCODE_OBJECT_IN_USE */; 
        _msgs_local[idx++] = "Nicht zulässig, während \'%1\' die Datenbank benutzt"; 
        _codes_local [idx] = -210 /* SQLCODE_TABLE_LOCKED */; 
        _msgs_local[idx++] = "Benutzer \'%1\' hat die Zeile in \'%2\' gesperrt"; 
        _codes_local [idx] = -207 /* SQLCODE_CAT_WRONGNUM */; 
        _msgs_local[idx++] = "Falsche Anzahl von Werten für INSERT"; 
        _codes_local [idx] = -201 /* SQLCODE_INVALID_ARGUMENT */; 
        _msgs_local[idx++] = "Ungültige Einstellung für Option \'%1\'"; 
        _codes_local [idx] = -200 /* SQLCODE_INVALID_OPTION */; 
        _msgs_local[idx++] = "Ungültige Option \'%1\' - keine PUBLIC-Einstellung vorhanden"; 
        _codes_local [idx] = -197 /* SQLCODE_NOTCURRENT */; 
        _msgs_local[idx++] = "Keine aktuelle Cursorzeile"; 
        _codes_local [idx] = -196 /* SQLCODE_CAT_INDEXNOTUNIQUE */; 
        _msgs_local[idx++] = "Index \'%1\' für Tabelle \'%2\' würde nicht eindeutig sein"; 
        _codes_local [idx] = -195 /* SQLCODE_CAT_CANTBENULL */; 
        _msgs_local[idx++] = "Spalte \'%1\' in Tabelle \'%2\' kann nicht NULL sein"; 
        _codes_local [idx] = -193 /* SQLCODE_CAT_NOTUNIQUE */; 
        // Two placeholders here: %1 for the table and %2, inside parentheses and quotes, for the
        // key value.
        _msgs_local[idx++] = "Primärschlüssel für Tabelle \'%1\' ist nicht eindeutig : Primärschlüsselwert (\'%2\')"; 
        _codes_local [idx] = -186 /* SQLCODE_SUBQ1 */; 
        _msgs_local[idx++] = "Unterabfrage kann nicht mehr als eine Zeile zurückgeben"; 
        _codes_local [idx] = -183 /* SQLCODE_CAT_INDEXNOTFOUND */; 
        _msgs_local[idx++] = "Index \'%1\' kann nicht gefunden werden"; 
        _codes_local [idx] = -163 /* SQLCODE_DERTAB_NO_COL_NAME */; 
        _msgs_local[idx++] = "Abgeleitete Tabelle \'%1\' hat keinen Namen für die Spalte %2"; 
        _codes_local [idx] = -158 /* SQLCODE_OUT_OF_RANGE */; 
        _msgs_local[idx++] = "Wert %1 für Ziel außerhalb des Bereichs"; 
        _codes_local [idx] = -157 /* SQLCODE_CONV_FAIL */; 
        _msgs_local[idx++] = "Umwandeln von %1 auf %2 nicht möglich"; 
        _codes_local [idx] = -156 /* SQLCODE_BAD_EXPR_AT */; 
        _msgs_local[idx++] = "Ungültiger Ausdruck bei \'%1\'"; 
        _codes_local [idx] = -155 /* SQLCODE_INVALID_SQL_NUMBER */; 
        _msgs_local[idx++] = "Ungültige Hostvariable"; 
        _codes_local [idx] = -154 /* SQLCODE_DFNM_WRONGNUM */; 
        _msgs_local[idx++] = "Falsche Anzahl von Parametern für Funktion \'%1\'"; 
        _codes_local [idx] = -153 /* SQLCODE_UNION_SELECT_LIST_LEN */; 
        _msgs_local[idx++] = "SELECT-Listen in UNION, INTERSECT oder EXCEPT passen längenmäßig nicht zueinander"; 
        _codes_local [idx] = -152 /* SQLCODE_INV_ORDER_BY */; 
        _msgs_local[idx++] = "Ungültige ORDER BY-Angabe"; 
        _codes_local [idx] = -151 /* SQLCODE_SUBQ_WRONGNUM */; 
        _msgs_local[idx++] = "Unterabfrage nur in einem Element der Auswahlliste zulässig"; 
        _codes_local [idx] = -150 /* SQLCODE_NO_AGGFN_ALLOWED */; 
        _msgs_local[idx++] = "Ungültiger Gebrauch einer Aggregatfunktion"; 
        _codes_local [idx] = -149 /* SQLCODE_AGG_TO_GROUP_ONLY */; 
        _msgs_local[idx++] = "Funktion oder Spaltenreferenz auf \'%1\' muss auch in einer GROUP BY-Klausel erscheinen"; 
        _codes_local [idx] = -148 /* SQLCODE_DFNM_NOTAFUNCTION */; 
        _msgs_local[idx++] = "Unbekannte Funktion \'%1\'"; 
        _codes_local [idx] = -145 /* SQLCODE_NO_SUCH_FK */; 
        _msgs_local[idx++] = "Fremdschlüsselname \'%1\' nicht gefunden"; 
        _codes_local [idx] = -144 /* SQLCODE_CAT_AMBIGREF2 */; 
        _msgs_local[idx++] = "Spalte \'%1\' in mehr als einer Tabelle gefunden - Korrelationsname erforderlich"; 
        _codes_local [idx] = -143 /* SQLCODE_CAT_CNOTFOUND */; 
        _msgs_local[idx++] = "Spalte \'%1\' nicht gefunden"; 
        _codes_local [idx] = -141 /* SQLCODE_CAT_TABNOTFOUND */; 
        _msgs_local[idx++] = "Tabelle \'%1\' nicht gefunden"; 
        _codes_local [idx] = -134 /* SQLCODE_NOTSUPPORTED */; 
        _msgs_local[idx++] = "Funktion \'%1\' ist nicht eingerichtet"; 
        _codes_local [idx] = -131 /* SQLCODE_SYNTAX_ERROR2 */; 
        _msgs_local[idx++] = "Syntaxfehler bei \'%1\' %2"; 
        _codes_local [idx] = -127 /* SQLCODE_PK_ALTER */; 
        _msgs_local[idx++] = "Änderung der Spalte in einem Index nicht möglich"; 
        _codes_local [idx] = -121 /* SQLCODE_PERMISSION_DENIED */; 
        _msgs_local[idx++] = "Berechtigung verweigert: %1"; 
        _codes_local [idx] = -118 /* SQLCODE_NO_PKEY */; 
        _msgs_local[idx++] = "Tabelle \'%1\' hat keinen Primärschlüssel"; 
        _codes_local [idx] = -113 /* SQLCODE_PK_FK_DOM_MISMATCH */; 
        _msgs_local[idx++] = "Spalte \'%1\' im Fremdschlüssel hat eine andere Definition als der Primärschlüssel"; 
        _codes_local [idx] = -112 /* SQLCODE_DUPLICATE_PKEY */; 
        _msgs_local[idx++] = "Tabelle hat bereits einen Primärschlüssel"; 
        _codes_local [idx] = -110 /* SQLCODE_CAT_NAMEEXISTS */; 
        _msgs_local[idx++] = "Element \'%1\' ist bereits vorhanden"; 
        _codes_local [idx] = -105 /* SQLCODE_BAD_DATABASE */; 
        _msgs_local[idx++] = "Datenbank kann nicht gestartet werden - %1"; 
        _codes_local [idx] = -103 /* SQLCODE_LOGON_REQUIRED */; 
        _msgs_local[idx++] = "Ungültige Benutzer-ID bzw. ungültiges Kennwort"; 
        _codes_local [idx] = -102 /* SQLCODE_CONNECTION_LIMIT */; 
        _msgs_local[idx++] = "Grenzwert für Anzahl der Verbindungen zum Datenbankserver überschritten"; 
        _codes_local [idx] = -97 /* SQLCODE_DY_PAGE_SIZE_TOO_BIG */; 
        _msgs_local[idx++] = "Datenbankseite zu groß: %1"; 
        _codes_local [idx] = -85 /* SQLCODE_COMMUNICATION_ERROR */; 
        _msgs_local[idx++] = "Verbindungsfehler"; 
        _codes_local [idx] = -84 /* SQLCODE_INVALID_DATABASE */; 
        _msgs_local[idx++] = "Angegebene Datenbank ist ungültig"; 
        // 111 and 145 are the only non-negative codes. They come last, in slots 95 and 96, which
        // keeps the ascending order.
        _codes_local [idx] = 111 /* SQLCODE_BAD_COMMAND */; 
        _msgs_local[idx++] = "Anweisung kann nicht ausgeführt werden"; 
        _codes_local [idx] = 145 /* SQLCODE_DUPLICATE_PKEY_ROW */; 
        // Final pair: code 145 in slot 96. idx then equals 97, the array length, so no slot is
        // left at its default.
        _msgs_local[idx++] = "Download von zwei Zeilen mit demselben Primärschlüssel für Tabelle \'%1\'"; 
    }

} // JrMsgsDE class
