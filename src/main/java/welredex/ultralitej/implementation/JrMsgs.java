package welredex.ultralitej.implementation;

import java.util.Locale;

/**
 * Class JrMsgs
 * Provides the text of UltraLiteJ error messages and the day and month names
 * 
*/
 
public class JrMsgs {
    
    static int[] _codes;

    static String[] _msgs;

    public static final int LANG_CODE_UNSET        = 0;
    public static final int LANG_CODE_EN           = 1;
    public static final int LANG_CODE_FR           = 2;
    public static final int LANG_CODE_DE           = 3;
    public static final int LANG_CODE_JA           = 4;
    public static final int LANG_CODE_ZH           = 5;

    static int _specified_lang = LANG_CODE_UNSET;
    static int _loaded_lang    = LANG_CODE_UNSET;
      
    static String[] _day_names  =
        {
        "Sunday",
        "Monday",
        "Tuesday",
        "Wednesday",
        "Thursday",
        "Friday",
        "Saturday"
        };
    
    static String[] _short_day_names =
        {
        "Sun",
        "Mon",
        "Tue",
        "Wed",
        "Thu",
        "Fri",
        "Sat"
        };
    
    static String[] _month_names  =
        {
        "January",
        "February",
        "March",
        "April",
        "May",
        "June",
        "July",
        "August",
        "September",
        "October",
        "November",
        "December"
        };
    
    static String[] _short_month_names =
        {
        "Jan",
        "Feb",
        "Mar",
        "Apr",
        "May",
        "Jun",
        "Jul",
        "Aug",
        "Sep",
        "Oct",
        "Nov",
        "Dec"
        };

    
    /**
     * Returns the error string prefix for the given code
     */

    static String getDefaultText(int code) {
        StringBuffer err_string_buf = new StringBuffer("UltraLiteJ Error[");
        err_string_buf.append(code);
        err_string_buf.append("]: ");
    
        return err_string_buf.toString();
    }

    static String getText(int code)
    throws JrException {
        // Load the messages for the selected language if not loaded
        if (_msgs == null) {
            switch (selectLanguage()) {
                case LANG_CODE_EN:
                    JrMsgsEN.loadErrMsgs();    
                    break;
                case LANG_CODE_FR:
                    JrMsgsFR.loadErrMsgs();    
                    break;
                case LANG_CODE_DE:
                    JrMsgsDE.loadErrMsgs();    
                    break;
                case LANG_CODE_JA:
                    JrMsgsJA.loadErrMsgs();    
                    break;
                case LANG_CODE_ZH:
                    JrMsgsZH.loadErrMsgs();    
                    break;
                // A language code outside the known set loads nothing, leaving _msgs null.
                default:
                    break;
            }
        }
        
        StringBuffer err_string_buf = new StringBuffer(getDefaultText(code));

        // _codes must be sorted for the binary search; its indexes match _msgs.
        int msg_index = Utility.binarySearch(_codes, code);
    
        String msg;
        if (msg_index >= 0) 
            msg = _msgs[msg_index];
        else 
            msg = "<SQLCODE UNDEFINED>";
        err_string_buf.append(msg);
    
        return err_string_buf.toString();
    }
    
    static void loadDayNames() throws JrException {
        DateValue._day_names = _day_names;
    }
    
    static void loadShortDayNames() throws JrException {
        DateValue._short_day_names = _short_day_names;
    }
    
    static void loadMonthNames() throws JrException {
        DateValue._month_names = _month_names;
    }
    
    static void loadShortMonthNames() throws JrException {
        DateValue._short_month_names = _short_month_names;
    }

    static boolean isLetter(char ch) {
        if (Character.isUpperCase(ch) ||
            Character.isLowerCase(ch)) {
            return true;
        }

        return false;
    }

    /**
     * Determine which language to use
     * If a language was explicitly set, then use it
     * If not, look to the system default locale
     *    If can correctly determine, then use that language
     *    Else default to English
     *    
     * @return language code from JrMsgs
     */
    private static int selectLanguage()
    {
        if (_specified_lang != LANG_CODE_UNSET)
            return _specified_lang; 
        
        Locale currentLocale = Locale.getDefault();
        
        // Only the language part of the locale is compared, so any region maps to the same
        // messages.
        if ( currentLocale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
            _specified_lang = LANG_CODE_FR;
        }
        else if ( currentLocale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
            _specified_lang = LANG_CODE_DE;
        }
        else if ( currentLocale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            _specified_lang = LANG_CODE_JA;
        }
        else if ( currentLocale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            _specified_lang = LANG_CODE_ZH;
        }
        else _specified_lang = LANG_CODE_EN;
        return _specified_lang;
    }

    /**
     * This method is used to set the language used for error messages
     * The langCode parameter is based on following definitions:
     * LANG_CODE_UNSET        = automatically select local (locale) language
     * LANG_CODE_EN           = English
     * LANG_CODE_FR           = French
     * LANG_CODE_DE           = German
     * LANG_CODE_JA           = Japanese
     * LANG_CODE_ZH           = Chinese
     *
     * @param langCode
     *         Specified language code (see JrMsgs for definitions) 
     * @product+
     */
    public static void setLanguage(int langCode) {
        // Setting the same code again keeps the loaded messages.
        if (langCode != _specified_lang) {
            _specified_lang = langCode;
            _msgs           = null;
            // Clearing both tables keeps codes and messages from different languages from mixing.
            _codes          = null;
        }
    }

}
