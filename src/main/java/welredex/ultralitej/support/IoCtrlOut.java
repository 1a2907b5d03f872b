package welredex.ultralitej.support;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * I/O Controller for write operations on a file
 */
public class IoCtrlOut extends IoCtrl
{
    FileWriter writer;

    BufferedWriter toFile;


    /**
     * Constructs output controller
     * @param fileName the name of the file in issue for I/O
     * @exception IOException thrown if any I/O error occures
     */
    public IoCtrlOut(String fileName) throws IOException
    {
        // The base constructor only stores the name.
        super(fileName);
        try
        {
            String name = "output";
            // FileWriter creates or truncates the file. If opening fails the error is printed and
            // passed on to the caller.
            writer = new FileWriter(fileName);
            toFile = new BufferedWriter(writer);

        }
        catch(IOException e)
        {
            System.out.println("ERROR");
            e.getMessage();
            throw e;
        }

    }

    /**
     * Writes a single character to the file buffer
     * @param a character to output
     * @exception IOException thrown if any I/O error occures
     */
    public void put(int a) throws IOException
        {
            // Writes go to the buffer and reach the file only on flush or on release.
            toFile.write(a);
        }

     public void putLine(char a) throws IOException
        {
            put(a);
            // newLine uses the platform line separator, not a fixed "\n".
            toFile.newLine();
        }

    public void put(String a) throws IOException
        {
            toFile.write(a);
        }

    public void putLine(String a) throws IOException
        {
            put(a);
            toFile.newLine();
        }

    public void putTab() throws IOException
        {
            toFile.write("\t");
        }

    public void release() throws IOException
    {
        // Closing the buffered writer flushes it and also closes the underlying FileWriter.
        toFile.close();
    }

}
