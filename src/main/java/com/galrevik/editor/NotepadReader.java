package com.galrevik.editor;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a text file in pages and keeps a window of a few consecutive pages. A page holds at most
 * PAGE_SIZE bytes and ends at a line end where there is one, always on a character boundary of
 * the encoding, so that each page decodes alone.
 */
public class NotepadReader {
    private static final String TAG = NotepadReader.class.getSimpleName();
    private static final int PAGE_SIZE = 4096;
    private static final int WINDOW_PAGES = 3;
    private static final int DETECT_SIZE = 64 * 1024;

    private String mPath;
    private RandomAccessFile mFile;
    private long mLength;
    private String mEncodeType = "UTF-8";
    private Charset mCharset = Charset.forName("UTF-8");
    /** Bytes of the byte-order mark at the start of the file. */
    private int mBomLength;
    /** The start offset of each page of the file found so far. */
    private final List<Long> mPageStarts = new ArrayList<Long>();
    private int mFirstPage;
    private final List<String> mTexts = new ArrayList<String>();
    private final List<Integer> mHeights = new ArrayList<Integer>();

    public NotepadReader(Context context) {
    }

    /** Opens the file for reading and detects its encoding. */
    public void onLoad(String path) {
        close();
        mPath = path;
        try {
            mFile = new RandomAccessFile(path, "r");
            mLength = mFile.length();
        } catch (IOException e) {
            Log.e(TAG, "open failed: " + path, e);
        }
        applyEncoding(detect());
    }

    /** Fills the window with pages from the page that holds the byte offset. */
    public void pageInit(long offset) {
        int page = 0;
        while (pageExists(page + 1) && pageStart(page + 1) <= offset) {
            page++;
        }
        fill(page);
    }

    public void close() {
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFile = null;
        }
    }

    public int getPages() {
        return mTexts.size();
    }

    public String getText(int i) {
        return mTexts.get(i);
    }

    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (String text : mTexts) {
            sb.append(text);
        }
        return sb.toString();
    }

    public int getCurrentPage() {
        return mFirstPage;
    }

    /** Moves the window one page toward the end of the file; false at the end. */
    public boolean pageUp() {
        int next = mFirstPage + mTexts.size();
        if (mTexts.isEmpty() || !pageExists(next)) {
            return false;
        }
        mTexts.remove(0);
        mHeights.remove(0);
        mTexts.add(decode(readPage(pageStart(next))));
        mHeights.add(0);
        mFirstPage++;
        return true;
    }

    /** Moves the window one page toward the start of the file; false at the start. */
    public boolean pageDown() {
        if (mFirstPage == 0 || mTexts.isEmpty()) {
            return false;
        }
        mFirstPage--;
        mTexts.remove(mTexts.size() - 1);
        mHeights.remove(mHeights.size() - 1);
        mTexts.add(0, decode(readPage(pageStart(mFirstPage))));
        mHeights.add(0, 0);
        return true;
    }

    /** Records page i's height from h, the text view's height once page i is drawn. */
    public void setTextHeight(int i, int h) {
        if (i < mHeights.size()) {
            mHeights.set(i, h - sumHeights(0, i));
        }
    }

    public void setLastTextHeight(int h) {
        int last = mHeights.size() - 1;
        if (last >= 0) {
            mHeights.set(last, h - sumHeights(0, last));
        }
    }

    public void setFirstTextHeight(int h) {
        if (!mHeights.isEmpty()) {
            mHeights.set(0, h - sumHeights(1, mHeights.size()));
        }
    }

    public int getTextAllScroll() {
        return sumHeights(0, mHeights.size());
    }

    public int getFirstScroll() {
        return mHeights.isEmpty() ? 0 : mHeights.get(0);
    }

    public String getEncodeType() {
        return mEncodeType;
    }

    public void setEncode(String encodeType) {
        applyEncoding(encodeType);
        fill(0);
    }

    public void setAuto() {
        applyEncoding(detect());
        fill(0);
    }

    /**
     * Writes text in the encoding in use in place of the window's bytes, keeping the bytes before
     * and after the window, then fills the window again from the same place.
     */
    public void saveEdit(String text) throws IOException {
        long start = pageStart(mFirstPage);
        long end = pageStart(mFirstPage + mTexts.size());
        byte[] tail = new byte[(int) (mLength - end)];
        mFile.seek(end);
        mFile.readFully(tail);
        byte[] body = text.getBytes(mCharset);
        RandomAccessFile out = new RandomAccessFile(mPath, "rw");
        try {
            out.seek(start);
            out.write(body);
            out.write(tail);
            out.setLength(start + body.length + tail.length);
        } finally {
            out.close();
        }
        mLength = mFile.length();
        mPageStarts.subList(mFirstPage + 1, mPageStarts.size()).clear();
        fill(mFirstPage);
    }

    private int sumHeights(int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += mHeights.get(i);
        }
        return sum;
    }

    private void fill(int first) {
        mFirstPage = first;
        mTexts.clear();
        mHeights.clear();
        for (int page = first; page < first + WINDOW_PAGES && pageExists(page); page++) {
            mTexts.add(decode(readPage(pageStart(page))));
            mHeights.add(0);
        }
    }

    private boolean pageExists(int page) {
        return page == 0 || pageStart(page) < mLength;
    }

    /** The start of a page, reading the pages before it as needed; the file's length past the end. */
    private long pageStart(int page) {
        while (mPageStarts.size() <= page) {
            long last = mPageStarts.get(mPageStarts.size() - 1);
            int length = last < mLength ? readPage(last).length : 0;
            if (length == 0) {
                return mLength;
            }
            mPageStarts.add(last + length);
        }
        return mPageStarts.get(page);
    }

    private byte[] readPage(long start) {
        byte[] buf = new byte[(int) Math.min(PAGE_SIZE, mLength - start)];
        try {
            mFile.seek(start);
            mFile.readFully(buf);
        } catch (IOException e) {
            Log.e(TAG, "read failed", e);
            return new byte[0];
        }
        if (start + buf.length < mLength) {
            int cut = cutPoint(buf);
            if (cut > 0) {
                return Arrays.copyOf(buf, cut);
            }
        }
        return buf;
    }

    /** Where a full page ends: after its last line end, else at its last character boundary. */
    private int cutPoint(byte[] buf) {
        String name = mCharset.name();
        if (name.startsWith("UTF-16")) {
            int lowByte = name.equals("UTF-16LE") ? 0 : 1;
            for (int i = (buf.length & ~1) - 2; i >= 0; i -= 2) {
                if (buf[i + lowByte] == '\n' && buf[i + 1 - lowByte] == 0) {
                    return i + 2;
                }
            }
            int cut = buf.length & ~1;
            int highByte = buf[cut - 2 + 1 - lowByte] & 0xFC;
            return highByte == 0xD8 ? cut - 2 : cut;
        }
        for (int i = buf.length - 1; i >= 0; i--) {
            if (buf[i] == '\n') {
                return i + 1;
            }
        }
        boolean gbk = name.equals("GBK");
        int i = 0;
        int last = 0;
        while (i < buf.length) {
            last = i;
            int b = buf[i] & 0xFF;
            if (gbk) {
                i += (b >= 0x81 && b <= 0xFE) ? 2 : 1;
            } else {
                i += b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
            }
        }
        return i == buf.length ? i : last;
    }

    private String decode(byte[] bytes) {
        return new String(bytes, mCharset);
    }

    /** A byte-order mark names UTF-8 or UTF-16; else text that decodes as UTF-8 is UTF-8; else GBK. */
    private String detect() {
        byte[] head = readHead(DETECT_SIZE);
        if (startsWith(head, 0xEF, 0xBB, 0xBF)) {
            return "UTF-8";
        }
        if (startsWith(head, 0xFF, 0xFE) || startsWith(head, 0xFE, 0xFF)) {
            return "Unicode";
        }
        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        boolean utf8 = !decoder.decode(ByteBuffer.wrap(head), CharBuffer.allocate(head.length), false).isError();
        return utf8 ? "UTF-8" : "GBK";
    }

    private void applyEncoding(String encodeType) {
        byte[] head = readHead(3);
        mEncodeType = encodeType;
        mBomLength = 0;
        if ("Unicode".equals(encodeType) || "UTF-16BE".equals(encodeType)) {
            boolean littleEndian = "Unicode".equals(encodeType) && startsWith(head, 0xFF, 0xFE);
            mCharset = Charset.forName(littleEndian ? "UTF-16LE" : "UTF-16BE");
            if (littleEndian || startsWith(head, 0xFE, 0xFF)) {
                mBomLength = 2;
            }
        } else {
            mCharset = Charset.forName(encodeType);
            if ("UTF-8".equals(encodeType) && startsWith(head, 0xEF, 0xBB, 0xBF)) {
                mBomLength = 3;
            }
        }
        mPageStarts.clear();
        mPageStarts.add((long) Math.min(mBomLength, mLength));
    }

    private byte[] readHead(int size) {
        byte[] head = new byte[(int) Math.min(size, mLength)];
        try {
            mFile.seek(0);
            mFile.readFully(head);
        } catch (IOException e) {
            Log.e(TAG, "read failed", e);
        }
        return head;
    }

    private static boolean startsWith(byte[] bytes, int... prefix) {
        if (bytes.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if ((bytes[i] & 0xFF) != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
