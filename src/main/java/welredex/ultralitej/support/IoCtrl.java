package welredex.ultralitej.support;

import java.io.IOException;

/**
 * Base class for the I/O Controller
 */

public class IoCtrl
{
    private String _fileName;

    /**
     * Constructs the controller
     * @param fileName the name of the file in issue for I/O
     * @exception IOException thrown if any I/O error occures
     */
    public IoCtrl(String fileName) throws java.io.IOException
    {
        // The file name is stored for subclasses' context; this class itself does no I/O.
        _fileName = fileName;
    }

    /**
     * Handles I/O errors. This implementation only reads the message
     * of the exception.
     * @param e the Java Exception constructed by I/O operation
     */
    public void IoError(Exception e)
    {
        // The message is read and discarded, so the error has no visible effect here.
        e.getMessage();
    }
}
