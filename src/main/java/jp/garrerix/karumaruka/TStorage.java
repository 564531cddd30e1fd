/*
 * Keeps the program's data under the app's external files folder. That covers one downloaded item
 * cached in memory, files written by relative name, the downloadedFiles counter in
 * SharedPreferences, and a registry of packs. The constructor rebuilds the registry by scanning
 * the folder for headers. Entry lookups search every registered pack in HashMap order. openPack
 * seeks the data file to an entry's offset. setImportedFlagPack and deleteFilePack rewrite one
 * header byte in place, at the position recorded when the header was read.
 */
package jp.garrerix.karumaruka;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The storage folder, the content cache, the saved global data and the packs.
 *
 * A pack is a header NAME.mkh and its data NAME.mkp, NAME being a path under storagePath. The
 * header holds int version, int count, then for each entry the entry's name (writeUTF), int size
 * and byte imported (1 or 0). Entries lie in the .mkp one after another in header order.
 */
public class TStorage {

    /**
     * Name of the SharedPreferences file and the key inside it that hold downloadedFiles.
     */
    private static final String GlobalDataName = "globaldata";
    private static final String DownloadedFilesKey = "downloadedFiles";

    /**
     * Ends in '/', so relative names are appended directly, and initializePacks cuts this prefix
     * off to get them back.
     */
    public String storagePath;

    private Context context;
    /**
     * Only one item is cached at a time; each putCache replaces both the name and the data.
     */
    private String cacheName;
    private byte[] cacheData;
    /**
     * Keyed by pack name without extension, for example "pack1" for pack1.mkh; reading a header
     * again replaces the earlier Pack.
     */
    private Map<String, Pack> packs = new HashMap<String, Pack>();

    public TStorage(Context context) {
        this.context = context;
        storagePath = context.getExternalFilesDir(null).getPath() + "/";
        // 前回までに取得したパックを登録
        initializePacks(new File(storagePath));
    }

    /**
     * Recurses into subfolders and works out names relative to storagePath. For example, with
     * storagePath "/x/files/", the file "/x/files/sub/pack1.mkh" gives the name "sub/pack1.mkh"
     * and the pack "sub/pack1".
     */
    private void initializePacks(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null for a folder that is missing or unreadable, and then nothing is
        // registered from it.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getPath().substring(storagePath.length());
            if (file.isDirectory()) {
                initializePacks(file);
            } else if (name.endsWith(".mkh")) {
                // Cuts the 4 characters of ".mkh" off the name.
                initializePack(newPack(), name.substring(0, name.length() - 4));
            }
        }
    }

    //==========================
    // コンテンツキャッシュ
    //==========================
    public void putCache(String name, byte[] data) {
        cacheName = name;
        cacheData = data;
    }

    public List<String> loadTextCache(String name) {
        // Any name other than the last one put gives an empty list rather than an error.
        if (!name.equals(cacheName)) {
            return new ArrayList<String>();
        }
        // The pattern "\r?\n" splits both CRLF and LF lines, and String.split drops trailing empty
        // strings. For example, "a\r\nb\n" gives [a, b], and a body with no newline gives a single
        // line. Arrays.asList returns a fixed-size list.
        return Arrays.asList(new String(cacheData, StandardCharsets.UTF_8).split("\r?\n"));
    }

    //==========================
    // 保存フォルダ
    //==========================
    public void putStorage(String name, byte[] data) {
        String path = storagePath + name;
        // The parent folders are created first, so a name such as "text/start.txt" can be written
        // on a fresh storage.
        mkdir(new File(path).getParent());
        try {
            FileOutputStream output = new FileOutputStream(path);
            try {
                output.write(data);
            } finally {
                output.close();
            }
        } catch (IOException e) {
            // A failure is only printed, and the caller gets no sign of it.
            e.printStackTrace();
        }
    }

    public void rm(String name) {
        new File(storagePath + name).delete();
    }

    public void mkdir(String path) {
        // Takes a full path, unlike rm and putStorage, which take names relative to storagePath;
        // mkdirs also creates missing parents.
        new File(path).mkdirs();
    }

    //==========================
    // システム情報
    //==========================
    public void saveGlobalData() {
        // commit writes the value synchronously before it returns.
        preferences().edit()
                .putInt(DownloadedFilesKey, ((Avg)context).globaldata.environment.getDownloadedFiles())
                .commit();
    }

    /**
     * A missing key reads as 0, the state before any run.
     */
    public void loadGlobalData() {
        ((Avg)context).globaldata.environment.setDownloadedFiles(preferences().getInt(DownloadedFilesKey, 0));
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(GlobalDataName, Context.MODE_PRIVATE);
    }

    //==========================
    // パック
    //==========================
    public Pack newPack() {
        return new Pack();
    }

    /**
     * Reads NAME.mkh into the pack and registers it in place of an earlier pack of that name.
     */
    public void initializePack(Pack pack, String name) {
        try {
            RandomAccessFile header = new RandomAccessFile(storagePath + name + ".mkh", "r");
            try {
                // name and version are set before the entries are read; the pack is registered
                // only once the whole header has been read.
                pack.name = name;
                pack.version = header.readInt();
                int count = header.readInt();
                // Offsets add up the sizes in header order. For example, entries of 20 and 30
                // bytes lie at offsets 0 and 20 in the .mkp.
                long offset = 0;
                for (int i = 0; i < count; i++) {
                    Pack.Entry entry = new Pack.Entry();
                    entry.name = header.readUTF();
                    int size = header.readInt();
                    entry.offset = offset;
                    // The file pointer is taken before readByte, so it marks the imported byte
                    // itself. In the test pack's 44-byte header, the last entry's imported byte
                    // sits at 43.
                    entry.importedPosition = header.getFilePointer();
                    // Only the value 1 counts as imported; any other byte reads as false.
                    entry.imported = header.readByte() == 1;
                    offset += size;
                    pack.entries.add(entry);
                }
            } finally {
                header.close();
            }
            // Replaces any earlier pack of this name.
            packs.put(name, pack);
        } catch (IOException e) {
            // Any read failure, including a header shorter than its count says, is only logged,
            // and this pack is left unregistered.
            LogUtil.log("initializePack:" + name + ":" + e);
        }
    }

    /**
     * The version inside the header file headerName, read from disk.
     */
    public String getVersionPack2(String headerName) {
        try {
            RandomAccessFile header = new RandomAccessFile(storagePath + headerName, "r");
            try {
                return String.valueOf(header.readInt());
            } finally {
                header.close();
            }
        } catch (IOException e) {
            // A missing header, or one shorter than 4 bytes, gives "".
            return "";
        }
    }

    /**
     * The version of the registered pack whose header is filename or that holds an entry of that
     * name; "" when none does.
     */
    public String getVersionPack(String filename) {
        // If two packs hold the same entry name, the one HashMap iteration reaches first wins.
        for (Pack pack : packs.values()) {
            // Matches a header name such as "pack1.mkh" for the pack "pack1", or any entry name.
            if (filename.equals(pack.name + ".mkh") || pack.getEntry(filename) != null) {
                return String.valueOf(pack.version);
            }
        }
        return "";
    }

    /**
     * The .mkp of the pack holding the entry, positioned at the entry.
     */
    public RandomAccessFile openPack(String filename) throws IOException {
        // Looks the entry up by its name only; the name of a header finds no pack here.
        Pack pack = findPack(filename);
        if (pack == null) {
            throw new IOException("no pack holds " + filename);
        }
        // Mode "rw" creates the .mkp if it is absent, and seeking past its end is allowed, so a
        // later write lengthens the file. The caller must close the returned file.
        RandomAccessFile data = new RandomAccessFile(storagePath + pack.name + ".mkp", "rw");
        data.seek(pack.getEntry(filename).offset);
        return data;
    }

    public void setImportedFlagPack(String filename) throws IOException {
        writeImported(filename, true);
    }

    public void deleteFilePack(String filename) throws IOException {
        writeImported(filename, false);
    }

    /**
     * A name in no pack does nothing. The in-memory flag changes before the header write, so a
     * failed write leaves memory and disk out of step.
     */
    private void writeImported(String filename, boolean imported) throws IOException {
        Pack pack = findPack(filename);
        if (pack == null) {
            return;
        }
        Pack.Entry entry = pack.getEntry(filename);
        entry.imported = imported;
        RandomAccessFile header = new RandomAccessFile(storagePath + pack.name + ".mkh", "rw");
        try {
            // Overwrites just the one imported byte; the rest of the header is left untouched.
            header.seek(entry.importedPosition);
            header.writeByte(imported ? 1 : 0);
        } finally {
            header.close();
        }
    }

    private Pack findPack(String filename) {
        for (Pack pack : packs.values()) {
            if (pack.getEntry(filename) != null) {
                return pack;
            }
        }
        return null;
    }

    public static class Pack {

        public String name;
        public int version;
        public List<Entry> entries = new ArrayList<Entry>();

        /**
         * Linear search in header order; the first entry with an equal name is returned.
         */
        public Entry getEntry(String filename) {
            for (Entry entry : entries) {
                if (entry.name.equals(filename)) {
                    return entry;
                }
            }
            return null;
        }

        public static class Entry {
            public String name;
            /** The entry's place in the .mkp. */
            public long offset;
            /** The place of its imported byte in the .mkh. */
            public long importedPosition;
            public boolean imported;
        }
    }
}
