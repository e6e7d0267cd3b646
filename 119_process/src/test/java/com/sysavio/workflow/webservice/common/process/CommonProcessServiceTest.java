/*
 * Exercises CommonProcessService.getInstance() with real system tools (cp, touch, sh, seq, true,
 * sleep), so the tests need a Unix-like host. Each command list mixes literal arguments with
 * placeholders such as "$1-i" and "$2-o", which the service fills from the argument list by index.
 * The tests check the returned output text, the rewritten command list, the files written, and the
 * exceptions for a missing output, a failed tool and a timeout.
 */
package com.sysavio.workflow.webservice.common.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysavio.workflow.webservice.common.exception.FileNotGenerateException;
import com.sysavio.workflow.webservice.common.exception.OperationRunTimeException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs command-line tools through the process runner, with argument placeholders resolved.
 */
public class CommonProcessServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One shared instance for all tests; each call gets its own fresh, mutable command list
     * because the service rewrites it.
     */
    private final CommonProcessService service = CommonProcessService.getInstance();

    @Test
    public void runsAToolOnInputAndOutputPlaceholders() throws Exception {
        File in = tmp.newFile("in.txt");
        Files.write(in.toPath(), "media".getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out.txt");
        // After the call this list reads [cp, in, out]: "$1-i" became the first argument path,
        // "$2-o" the second, and the blank element was removed, so the list must be mutable.
        List<String> commands = new ArrayList<>(Arrays.asList("cp", "$1-i", "$2-o", " "));

        String result = service.executeCommand(commands, Arrays.asList(in.getPath(), out.getPath()), 10, true);

        assertEquals("", result);
        assertEquals(Arrays.asList("cp", in.getPath(), out.getPath()), commands);
        assertEquals("media", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void acceptsAnOutputNamedWithoutAFolder() {
        // A bare relative name has no parent folder; the file lands in the working directory,
        // hence the delete in finally.
        File out = new File("process-output-" + System.nanoTime() + ".txt");
        try {
            service.executeCommand(new ArrayList<>(Arrays.asList("touch", "$1-o")), Arrays.asList(out.getName()), 10, true);
            assertTrue(out.exists());
        } finally {
            out.delete();
        }
    }

    @Test
    public void findsASequenceOutputNamedWithAWidthPaddedCounter() {
        File first = new File(tmp.getRoot(), "frame_001.png");
        // With %03d the counter 1 is written as 001, so the frame_001.png that the shell creates
        // satisfies the output check for this pattern.
        File pattern = new File(tmp.getRoot(), "frame_%03d.png");

        service.executeCommand(new ArrayList<>(Arrays.asList("sh", "-c", "touch '" + first.getPath() + "'", "$1-o")),
                Arrays.asList(pattern.getPath()), 10, true);

        assertTrue(first.exists());
    }

    @Test
    public void returnsAnOutputLargerThanThePipeHolds() {
        // seq 100000 prints close to 600 KB, far more than a pipe buffers, so this passes only if
        // the output is read while the process is still running.
        String result = service.executeCommand(new ArrayList<>(Arrays.asList("seq", "100000")), new ArrayList<>(), 10, true);

        assertTrue(result.startsWith("1\n2\n"));
        assertTrue(result.endsWith("\n100000\n"));
    }

    @Test
    public void reportsAMissingOutputAFailedToolAndATimeout() {
        File out = new File(tmp.getRoot(), "never.txt");
        try {
            // true exits 0 and writes nothing, which the service reports as
            // FileNotGenerateException.
            service.executeCommand(new ArrayList<>(Arrays.asList("true", "$1-o")), Arrays.asList(out.getPath()), 10, true);
            fail("no output was written");
        } catch (FileNotGenerateException expected) {
            // the tool wrote nothing under the output path
        }
        try {
            // Exit code 3 with text on stderr: the expected exception message carries that stderr
            // text.
            service.executeCommand(new ArrayList<>(Arrays.asList("sh", "-c", "echo broken >&2; exit 3")),
                    new ArrayList<>(), 10, false);
            fail("the tool failed");
        } catch (OperationRunTimeException expected) {
            assertTrue(expected.getMessage().contains("broken"));
        }
        try {
            // A timeout of 1 against a five-second sleep; the unchecked exception wraps the
            // ProcessExecutionException as its cause.
            service.executeCommand(new ArrayList<>(Arrays.asList("sleep", "5")), new ArrayList<>(), 1, true);
            fail("the tool outlived its timeout");
        } catch (OperationRunTimeException expected) {
            assertTrue(expected.getCause() instanceof ProcessExecutionException);
        }
    }
}
