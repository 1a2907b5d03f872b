package welredex.ultralitej.support;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
* UtMsgs is a class that returns translated messages.
*
**/

public class UtMsgs
{
    static UtResourceBundle _resources;

    public static String getText(int code)
    {
        // Lazy loading is not synchronized, so concurrent first calls may each load the bundle;
        // the result is the same either way.
        if (_resources == null)
        {
            // The cast fails with ClassCastException if the named bundle is not a
            // UtResourceBundle; getErrorMessage turns that into the fallback text.
            _resources = (UtResourceBundle)ResourceBundle.getBundle( "welredex.ultralitej.support.UtMsgsBundle");
        }
        return _resources.getString(code);
    }

    /**
    * Gets an error message and replaces any parameters in the message
    * with the values passed in as the function parameters.
    * @param code specifies the message to return
    * @param arg0 specifies a parameter value to substitute for the first
    * parameter in the message
    * @param arg1 specifies a parameter value to substitute for the second
    * parameter in the message
    * @return returns a translated string
    **/
    public static String getErrorMessage(int code, String arg0, String arg1)
    {
        try
        {
            String oStr = getText(code);

            // Substitue the parameters in the string.
            if(  oStr != null )
                return MessageFormat.format( oStr, Integer.toString(code), arg0, arg1 );

            return "ERROR " + code;
        }
        catch(Exception e)
        {
            return "ERROR " + code;
        }
    }

    /**
    * Gets a message and replaces any parameters in the message
    * with the values passed in as the function parameters.
    * @param code specifies the message to return
    * @param arg0 specifies a parameter value to substitute for the first
    * parameter in the message
    * @param arg1 specifies a parameter value to substitute for the second
    * parameter in the message
    * @return returns a translated string
    **/
    public static String getMessage(int code, String arg0, String arg1)
    {
        try
        {
            String oStr = getText(code);

            // Substitue the parameters in the string.
            if (oStr != null)
                return MessageFormat.format( oStr, arg0, arg1 );

            return "ERROR NO STRING FOR " + code;
        }
        catch(Exception e)
        {
            // A failure here returns null, not a fallback string, so callers printing the result
            // may print "null".
            return null;
        }
    }
}
