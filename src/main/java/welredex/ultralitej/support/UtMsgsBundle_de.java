/*
 * Supplies the German text for the UltraLiteJ command-line utilities by filling the inherited
 * message table when load runs. The table holds error patterns, utility titles, usage lines,
 * option help, database-information labels and progress lines for unloading and loading, each at a
 * fixed array index. Null entries keep empty positions so that every group starts at the same
 * index as in the French bundle, which has the same 130-entry layout. Placeholders such as {0} and
 * {1} mark where arguments go.
 */
package welredex.ultralitej.support;

/**
 * Declared final, so this language variant is a leaf of UtResourceBundle; it adds no fields and
 * keeps its data only in the two inherited ones that load sets.
 */
final public class UtMsgsBundle_de extends UtResourceBundle {
    
    /**
     * Replaces the whole inherited _msgs array on each call rather than appending to it, then sets
     * _infoOffset, so the array and its offset always come from the same call.
     */
    @Override
    protected void load() {
        // Index layout, counted from the entries below: 0 to 12 are error patterns, 13 to 15
        // utility titles, 16 and 17 usage text, 18 the options heading, 28 to 41 option help, 76
        // to 98 database information, 112 to 118 unload progress and 122 to 128 load progress. The
        // -f entry appears twice, at 32 for unloading and at 41 for loading. Adding or removing
        // any entry, null or not, shifts every later index. The offset of 12 is the index of the
        // last error entry, so the titles begin at offset plus one.
        _msgs = new String[] {
            "UltraLiteJ-Fehler[{0}]: Kein Speicher mehr",
            "UltraLiteJ-Fehler[{0}]: Unzulässiger Parameter: {1}",
            "UltraLiteJ-Fehler[{0}]: Kein Wert für Parameter: {1}",
            "UltraLiteJ-Fehler[{0}]: Unerwarteter Wert für Parameter: {1}",
            "UltraLiteJ-Fehler[{0}]: Wert erforderlich für Parameter: {1}",
            "UltraLiteJ-Fehler[{0}]: Erforderlicher Parameter fehlt: {1}",
            "UltraLiteJ-Fehler[{0}]: Fehlende Ausgabedatei",
            "UltraLiteJ-Fehler[{0}]: Parameter in Konflikt: {1}",
            "UltraLiteJ-Fehler[{0}]: Unzulässiger Wert: {1}",
            "UltraLiteJ-Fehler[{0}]: Würde ''{1}'' überschreiben",
            "UltraLiteJ-Fehler[{0}]: Typ ''{1}'' existiert nicht",
            "UltraLiteJ-Fehler[{0}]: Eingabedatei ''{1}'' nicht vorhanden",
            "UltraLiteJ-Fehler[{0}]: Eingabedatei fehlt",
            "SQL Anywhere UltraLiteJ-Dienstprogramm zum Laden von Datenbanken",
            "SQL Anywhere UltraLiteJ-Dienstprogramm zum Entladen von Datenbanken",
            "SQL Anywhere UltraLiteJ-Dienstprogramm für Datenbankinformationen",
            "Syntax: uljload [Optionen] <XML-Datei>\n"
            +"\tNeue UltraLiteJ-Datenbank erstellen und Daten aus <XML-Datei> laden.",
            "Syntax: uljunload [Optionen] <XML-Datei>\n"
            +"\tUltraLiteJ-Datenbank in <XML-Datei> entladen.",
            "Optionen:",
            // unused slots
            null, null, null, null, null, null, null, null, null,
            "\t-b <Max. Blobgröße>\n"
            +"\t\tMaximale Größe der Blob-/Zeichendatenausgabe in XML.",
            "\t-c <Datei> Datenbankdatei.",
            "\t-d\tNur Daten - Schema ignorieren.",
            "\t-e Tabelle,...\n"
            +"\t\tDaten der Tabelle in der Liste ausschließen.",
            "\t-f <Verzeichnis>\n"
            +"\t\tVerzeichnis zum Speichern von Spalten, die größer sind als"
            +" <Max. Blobgröße>.",
            "\t-n\tNur Schema - Daten ignorieren.",
            "\t-p\tKennwort für die Verbindung mit der Datenbank.",
            "\t-q\tStiller Modus: Keine Meldungen ausgeben.",
            "\t-t Tabelle,...\n"
            +"\t\tNur Daten für die Tabellen in der Liste ausgeben.",
            "\t-v\tMeldungen ausführlich ausgeben.",
            "\t-y\tDatei überschreiben, wenn bereits vorhanden.",
            "\t-i\tZeilen für die Upload-Synchronisation einfügen.",
            "\t-a\tZu einer bestehenden Datenbank hinzufügen.",
            "\t-f <Verzeichnis>\n"
            +"\t\tVerzeichnis zum Laden der .File-Pfade.",
            // unused slots
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null,
            "Datenbankname: {0}",
            "Datei auf der Festplatte: ''{0}''",
            "Datenbank-ID: {0}",
            "Seitengröße: {0}",
            "{0} Zeilen für den nächsten Upload",
            "Datumsformat: {0}",
            "Datumsreihenfolge: {0}",
            "Nächstes Jahrhundert: {0}",
            "Gesamtstellenzahl: {0}",
            "Dezimalstellen: {0}",
            "Zeitformat: {0}",
            "Zeitstempelformat: {0}",
            "Zeitstempel-Inkrementierung: {0}",
            "Anzahl von Tabellen: {0}",
            "Anzahl von Spalten: {0}",
            "Anzahl von Publikationen: {0}",
            "Anzahl von Tabellen, für die immer ein Upload erfolgt: {0}",
            "Anzahl von Tabellen, die nie synchronisiert werden: {0}",
            "Anzahl von Primärschlüsseln: {0}",
            "Anzahl von Fremdschlüsseln: {0}",
            "Anzahl von Indizes: {0}",
            "Letzter Download: {0}",
            "Upload OK: {0}",
            // unused slots
            null, null, null, null, null, null, null, null, null, null,
            null, null, null,
            "UltraLite J-Datenbank wird entladen.",
            "Schema wird entladen.",
            "Tabelle ''{0}'' wird gespeichert.",
            "{0} Tabellen wurden gespeichert.",
            "Daten für Tabelle ''{0}'' werden entladen.",
            "{0} Zeilen in Tabelle ''{1}'' entladen.",
            "Entladevorgang abgeschlossen",
            // unused slots
            null, null, null,
            "UltraLite J-Datenbank wird geladen.",
            "Schema wird geladen.",
            "Tabelle ''{0}'' wird erstellt.",
            "{0} Tabellen wurden erstellt.",
            "Daten für Tabelle ''{0}'' werden geladen.",
            "{0} Zeilen in Tabelle ''{1}'' geladen.",
            "Laden abgeschlossen.",
            // unused slot
            null
        };
        // informational messages are indexed relative to this offset
        _infoOffset = 12;
    }
}
