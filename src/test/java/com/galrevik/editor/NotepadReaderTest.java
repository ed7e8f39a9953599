/*
 * Checks NotepadReader, which decodes a file into a sliding window of pages: encoding detection,
 * moving the window along the file, saving an edited window back into the middle of the file, and
 * the pixel heights kept for the window's pages. pageUp moves the window toward the end of the
 * file and pageDown back toward its start, and the tests use their false result to find each end.
 * Each test calls load, which writes a new temporary file, calls onLoad and then pageInit(0L); the
 * reader is closed after every test.
 */
package com.galrevik.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotepadReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so each test starts with a fresh reader, though a
     * test that calls load twice reuses it.
     */
    private final NotepadReader reader = new NotepadReader(RuntimeEnvironment.getApplication());
    private File file;

    private void load(byte[] content) throws Exception {
        file = tmp.newFile();
        Files.write(file.toPath(), content);
        reader.onLoad(file.getPath());
        // The tests treat 0 as the start of the file: right after load, pageDown must return
        // false.
        reader.pageInit(0L);
    }

    @After
    public void close() {
        reader.close();
    }

    private static String lines(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append("line ").append(i).append('\n');
        }
        return sb.toString();
    }

    /** Every page of the file, read by moving the window to the end. */
    private List<String> allPages() {
        // First takes every page already in the window, then each successful pageUp adds the
        // window's new last page; this lists pages in file order only if each move adds exactly
        // one page.
        List<String> pages = new ArrayList<String>();
        for (int i = 0; i < reader.getPages(); i++) {
            pages.add(reader.getText(i));
        }
        while (reader.pageUp()) {
            pages.add(reader.getText(reader.getPages() - 1));
        }
        return pages;
    }

    @Test
    public void windowMovesStopsAtBothEndsAndComesBack() throws Exception {
        String content = lines(5000);
        load(content.getBytes("UTF-8"));
        String first = reader.getText();
        assertFalse(reader.pageDown());
        List<String> pages = allPages();
        // The pages joined must give the file back exactly, with nothing lost or repeated at page
        // edges.
        assertEquals(content, String.join("", pages));
        assertTrue(content.endsWith(reader.getText()));
        // The current page is the index of the window's first page: e.g. 12 pages in all with 3 in
        // the window gives 9.
        assertEquals(pages.size() - reader.getPages(), reader.getCurrentPage());
        while (reader.pageDown()) {
            // Moving back, the window's first page must match the page recorded on the way
            // forward.
            assertEquals(pages.get(reader.getCurrentPage()), reader.getText(0));
        }
        assertEquals(first, reader.getText());
        for (String page : pages) {
            // A page must end at a line break.
            assertTrue(page.endsWith("\n"));
        }
    }

    @Test
    public void pagesNeverSplitACharacter() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            // Each unit is two CJK characters, one surrogate pair and an ASCII letter, so page
            // edges fall among units of one, two and four bytes.
            sb.append("中文\uD83D\uDE00a");
        }
        String text = sb.toString();
        // GBK cannot encode the surrogate pair, so it is removed for the GBK run.
        load(text.replace("\uD83D\uDE00", "").getBytes(Charset.forName("GBK")));
        assertEquals("GBK", reader.getEncodeType());
        assertEquals(text.replace("\uD83D\uDE00", ""), String.join("", allPages()));

        load(text.getBytes(Charset.forName("UTF-16BE")));
        // UTF-16BE without a byte order mark is set by hand; this test does not expect it to be
        // detected.
        reader.setEncode("UTF-16BE");
        List<String> pages = allPages();
        assertTrue(pages.size() > 3);
        for (String page : pages) {
            // U+FFFD would mean a page edge split a two-byte unit or a surrogate pair.
            assertFalse(page.contains("\uFFFD"));
        }
        assertEquals(text, String.join("", pages));
    }

    @Test
    public void detectsEncodingWithAndWithoutMark() throws Exception {
        // The UTF-8 byte order mark must be recognised and left out of the text.
        load(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', 'i'});
        assertEquals("UTF-8", reader.getEncodeType());
        assertEquals("hi", reader.getText());
        // The little-endian UTF-16 byte order mark is reported as "Unicode", and the mark is
        // dropped from the text.
        load(new byte[] {(byte) 0xFF, (byte) 0xFE, 'h', 0, 'i', 0});
        assertEquals("Unicode", reader.getEncodeType());
        assertEquals("hi", reader.getText());
        load("größe".getBytes("UTF-8"));
        assertEquals("UTF-8", reader.getEncodeType());
        load("你好".getBytes("GBK"));
        assertEquals("GBK", reader.getEncodeType());
        assertEquals("你好", reader.getText());
        // setEncode overrides detection until setAuto switches detection back on.
        reader.setEncode("UTF-8");
        assertFalse(reader.getText().equals("你好"));
        reader.setAuto();
        assertEquals("你好", reader.getText());
    }

    @Test
    public void saveInMiddleKeepsBytesAroundWindow() throws Exception {
        String content = lines(5000);
        load(content.getBytes("UTF-8"));
        // Two moves bring the window to start at page 2, checked again after the save.
        reader.pageUp();
        reader.pageUp();
        String window = reader.getText();
        // The content is ASCII, so this character offset is also the byte offset used to build the
        // expected file.
        int start = content.indexOf(window);
        // Saving must replace only the window's bytes, keeping every byte before and after it.
        reader.saveEdit("edited\n");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(content.substring(0, start).getBytes("UTF-8"));
        expected.write("edited\n".getBytes("UTF-8"));
        expected.write(content.substring(start + window.length()).getBytes("UTF-8"));
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(file.toPath()));
        assertEquals(2, reader.getCurrentPage());
        assertTrue(reader.getText(0).startsWith("edited\n"));
    }

    @Test
    public void heightsMoveWithTheirPages() throws Exception {
        load(lines(5000).getBytes("UTF-8"));
        // The assertions read these heights as running totals: with 100, 250 and 330 the whole
        // window scrolls 330, and after pageUp drops the first page the 100 it held comes off,
        // leaving 230.
        reader.setTextHeight(0, 100);
        reader.setTextHeight(1, 250);
        reader.setTextHeight(2, 330);
        assertEquals(330, reader.getTextAllScroll());
        reader.pageUp();
        assertEquals(230, reader.getTextAllScroll());
        reader.setLastTextHeight(300);
        reader.pageDown();
        reader.setFirstTextHeight(310);
        assertEquals(80, reader.getFirstScroll());
    }
}
