/*
 * Runs the example host once for the whole class, on a pack holding only a green leaf texture, and
 * captures everything it prints. The tests then parse the printed frame and text colours to check
 * that sentinels came out green while plain colours stayed as written.
 */
package host;

import static com.galroren.chromaticspectrum.TestClient.GREEN;
import static com.galroren.chromaticspectrum.TestClient.assertDominant;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galroren.chromaticspectrum.TestClient;

/** The late mixins applied as the example applies them, and a tooltip shown for a green item. */
public class ExampleTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    private static String[] lines;

    @BeforeClass
    public static void showATooltip() throws Exception {
        File pack = tmp.getRoot();
        new TestClient(pack).texture("textures/items/leaf", GREEN);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The example reports colours only by printing, so stdout is captured; the finally block
        // restores it even when main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Example.main(new String[]{pack.getPath(), "item:test:leaf"});
        } finally {
            System.setOut(out);
        }
        lines = printed.toString("UTF-8").split("\n");
    }

    /** The colours at the end of the first printed line that starts with the label. */
    private static int[] colours(String label) {
        for (String line : lines) {
            if (!line.trim().startsWith(label)) continue;
            String[] words = line.substring(line.lastIndexOf(": ") + 2).trim().split(" ");
            int[] colours = new int[words.length];
            // Parsing with Long.parseLong and then casting to int accepts words such as FF5000FF,
            // which Integer.parseInt would reject as out of range.
            for (int i = 0; i < words.length; i++) colours[i] = (int) Long.parseLong(words[i], 16);
            return colours;
        }
        throw new AssertionError(label + " not printed: " + String.join("\n", lines));
    }

    @Test
    public void theFrameColoursAreResolvedToTheHoveredItem() {
        int[] frame = colours("frame colours:");
        // Frame entries 1 and 2 were the sentinels 0xFF010206 and 0x50010207. Entry 3 was the
        // plain 0xFF5000FF and must come back unchanged.
        assertDominant(8, frame[1]);
        assertDominant(8, frame[2]);
        assertEquals(0xFF5000FF, frame[3]);
    }

    @Test
    public void theTextColoursAreResolvedToTheHoveredItem() {
        int[] pushed = colours("text colours:");
        assertDominant(8, pushed[0]);
        assertEquals(0xFFAAAAAA, pushed[2]);
        assertDominant(8, colours("getColor(1):")[0]);
        assertDominant(8, colours("text \"")[0]);
    }
}
