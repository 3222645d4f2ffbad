/*
 * Writes small files to a temporary folder and opens each one with PDFCore by path. The checks
 * cover page count, per-page sizes, the password check on an encrypted trailer, and the error
 * raised for a file that is not a PDF. Content is written as ISO-8859-1, so each character becomes
 * exactly one byte.
 */
package com.melvarex.viewer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.PointF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The PDF core on the native renderer: what it reads from a file, and what it refuses. */
@RunWith(RobolectricTestRunner.class)
public class PDFCoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsPageCountAndSizesFromTheFile() throws Exception {
        // The second page has its own MediaBox; the first inherits the one of its Pages node.
        File pdf = write("issue.pdf", "%PDF-1.4\n"
                + "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 600 800] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
                + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 620 780] >> endobj\n"
                + "trailer << /Root 1 0 R /Encrypt << /Filter /Standard >> >>\n%%EOF\n");
        PDFCore core = new PDFCore(pdf.getPath());
        // The Encrypt entry in the trailer is what makes this file report that it needs a
        // password.
        assertTrue(core.needsPassword());
        // The test authenticates before reading the page count and sizes.
        assertTrue(core.authenticatePassword("key-issue"));
        assertEquals(2, core.getPageCount());
        // Page index 0 has no MediaBox of its own, so its size comes from the parent Pages node:
        // 600 × 800.
        assertEquals(new PointF(600, 800), core.getPageSize(0));
        // Page index 1 declares its own MediaBox, 620 × 780, which takes precedence over the
        // parent's.
        assertEquals(new PointF(620, 780), core.getPageSize(1));
        // Releases the core once the checks are done.
        core.onDestroy();
    }

    @Test
    public void refusesAFileThatIsNotAPdf() throws Exception {
        File text = write("notes.txt", "just some text");
        try {
            new PDFCore(text.getPath());
            // Reached only if the constructor accepted the text file.
            fail("a text file opened as a PDF");
        } catch (Exception expected) {
            // Any exception type is accepted, but its message must begin with "Cannot open file".
            assertTrue(expected.getMessage().startsWith("Cannot open file"));
        }
    }

    private File write(String name, String content) throws Exception {
        File file = folder.newFile(name);
        // ISO-8859-1 maps each character to one byte, so the bytes on disk match the text exactly.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }
}
