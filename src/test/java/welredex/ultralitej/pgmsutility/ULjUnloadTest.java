package welredex.ultralitej.pgmsutility;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ULjUnloadTest {

    private static String run(String... l_args) {
        PrintStream l_out = System.out;
        ByteArrayOutputStream l_buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(l_buf, true));
        try {
            ULjUnload.main(l_args);
        } finally {
            System.setOut(l_out);
        }
        return l_buf.toString();
    }

    @Test
    public void usagePrintsTheOptions() {
        String l_text = run("-?");
        assertTrue(l_text, l_text.contains("Usage: uljunload [options] <XML file>"));
        assertTrue(l_text, l_text.contains("-y"));
    }
}
