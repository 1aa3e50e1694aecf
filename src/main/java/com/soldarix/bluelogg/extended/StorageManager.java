/*
 * Chooses the app's storage root, the external app files folder when external storage is mounted
 * and an internal DEVICES folder otherwise, and places the working, reports, logo and
 * migration-flag paths under it. Each instance creates its named working folder and a reports
 * folder under that root, then empties the cache folder. Static helpers list stored files as text
 * lines and move old data from a company-named folder on shared storage into the root.
 * isDataMigrationNeeded checks that the flag file is absent, and migrateData copies the data and
 * then writes the flag.
 */
package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.soldarix.bluelogg.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class StorageManager {
    public static final String TAG = "StorageManager";
    private final File tempDir;
    private final File fileDir;
    private final File mReportsDir;
    private static final String REPORTS_DIR_NAME = "reports";
    private static final String MIGRATED_FLAG = "dataMigrated.cfg";

    /**
     * A folder that cannot be created only triggers an alert, and the fields are still set, so
     * callers may get a File that does not exist. mkdir makes one level, so any parent folders
     * named in path must already exist.
     */
    public StorageManager(Activity context, String path) {

        this.tempDir = context.getCacheDir();
        this.fileDir = new File(getRootDir(context), path);
        if (!fileDir.exists()) {
            if (!fileDir.mkdir())
                new Dialogs(context, null).alert(R.string.error_make_folder);
        }

        this.mReportsDir = new File(getRootDir(context), REPORTS_DIR_NAME);
        if (!mReportsDir.exists()) {
            if (!mReportsDir.mkdir())
                new Dialogs(context, null).alert(R.string.error_make_folder);
        }

        // Runs after both folders are set up; it deletes the files in the cache but keeps its
        // subfolders.
        clearCache(tempDir);

    }

    /**
     * Builds a text listing of database names, then the storage root up to four folder levels
     * deep, then the cache up to two levels. Each entry is one CRLF-terminated string marked with
     * ʪ and indented two spaces per level, e.g. root/devices/a/b.txt gives "ʪ devices", "  ʪ a", "
     * ʪ b.txt".
     */
    public static ArrayList<String> getFilesList(Context context) {
        ArrayList<String> result = new ArrayList<>();
        result.add("DATABASE:\r\n");
        for (String str : context.databaseList()) {
            // SQLite rollback journals sit beside each database and are left out of the list.
            if (!str.endsWith(".db-journal"))
                result.add("ʪ " + str + "\r\n");
        }

        result.add("FILES:\r\n");
        File sd = StorageManager.getRootDir(context);
        // A null, absent or unreadable root yields just the FILES: header.
        if (sd != null && sd.exists() && sd.listFiles() != null) {
            for (File f : sd.listFiles()){
                result.add("ʪ " + f.getName() + "\r\n");
                // listFiles returns null for plain files, so this check limits descent to folders
                // at this level.
                if (f.listFiles() != null) {
                    for (File f2 : f.listFiles()){
                        result.add("  ʪ " + f2.getName() + "\r\n");
                        if (f2.isDirectory() && f2.listFiles() != null) {
                            for (File f3 : f2.listFiles()){
                                result.add("    ʪ " + f3.getName() + "\r\n");
                                if (f3.isDirectory() && f3.listFiles() != null) {
                                    File[] list4 = f3.listFiles();
                                    for (File f4 : list4){
                                        result.add("      ʪ " + f4.getName() + "\r\n");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        result.add("CACHE:\r\n");
        File dir = context.getCacheDir();
        for (File f : dir.listFiles()){
            result.add("ʪ " + f.getName() + "\r\n");
            if (f.listFiles() != null) {
                File[] list2 = f.listFiles();
                for (File f2 : list2){
                    result.add("  ʪ " + f2.getName() + "\r\n");
                }
            }
        }
        return result;
    }

    public File getReportsDir(){
        return mReportsDir;
    }

    public File getFileDir(){
        return fileDir;
    }

    public File getTempDir(){ return tempDir; }

    /**
     * Returns true only when the flag file is absent from the root and the old company-named
     * folder exists on shared storage. Once migrateData has written the flag, it returns false.
     */
    public static boolean isDataMigrationNeeded(Context context){
        File externalDir = null;
        File sdCard = Environment.getExternalStorageDirectory();
        if (sdCard != null && sdCard.exists()){
            externalDir = new File(sdCard, context.getResources().getString(R.string.company));
        }
        return !new File(getRootDir(context), MIGRATED_FLAG).exists() && externalDir != null && externalDir.exists();
    }

    /**
     * Writes the flag file whose presence isDataMigrationNeeded checks; its text content is not
     * read there. A write failure is only logged, so migration would be offered again next time.
     */
    public static void writeMigratedFlag(Context context){
        try {
            OutputStream os = new FileOutputStream(new File(getRootDir(context), MIGRATED_FLAG));
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write("dataMigrated=true;");
            osw.close();
            os.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Copies the old folder tree into the root and then writes the flag. The flag is written
     * whenever shared storage exists, even if the copy logged errors or the source folder is
     * absent, because copyDirToDir catches its own exceptions.
     */
    public static void migrateData(Context context) {
        File externalDir = null;
        File sdCard = Environment.getExternalStorageDirectory();
        if (sdCard != null && sdCard.exists()){
            externalDir = new File(sdCard, context.getResources().getString(R.string.company));
        }
        if (externalDir != null) {
            copyDirToDir(externalDir, getRootDir(context));
            writeMigratedFlag(context);
        }
    }

    // Recursive copy that skips anything under "temp" and any PDF file
    private static void copyDirToDir(File dir, File toDir) {
        try {
            if (dir.isDirectory()){
                // Folders whose own name contains temp are skipped together with their contents.
                if (!dir.getName().contains("temp")) {
                    // If the target folder cannot be made, this subtree is skipped without
                    // logging.
                    if (!toDir.exists()) {
                        if (!toDir.mkdir()) {
                            return;
                        }
                    }
                    if (dir.listFiles() != null) {
                        // Each child is copied by its own call, which catches its own errors, so
                        // one failed file does not stop its siblings.
                        for (File f : dir.listFiles()){
                            copyDirToDir(f, new File(toDir, f.getName()));
                        }
                    }
                }
            } else {
                // Files are tested on the full path, so a file is skipped if any parent folder
                // name or the file name contains temp or .pdf. For example, logs/report.pdf.bak is
                // skipped.
                if (!dir.getAbsolutePath().contains("temp") && !dir.getAbsolutePath().contains(".pdf")) {
                    try (InputStream in = new FileInputStream(dir);
                         OutputStream out = new FileOutputStream(toDir)) {
                        // Copies in 1 KB chunks; read returns -1 at end of file, which ends the
                        // loop, and try-with-resources closes both streams.
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "copyDirToDir: " + e.getMessage());
        }
    }


    /**
     * Walks the tree depth first and deletes only files; folders, including f itself, are kept.
     */
    private void clearCache(File f) {
        if (f.isDirectory()){
            for (File file : f.listFiles()){
                clearCache(file);
            }
        } else {
            f.delete();
        }
    }

    /**
     * The choice depends on the media state at each call, so the root, and every path built on it,
     * can differ between calls if external storage is mounted or unmounted.
     */
    public static File getRootDir(Context context) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return context.getExternalFilesDir(null);
        } else {
            File path = new File(context.getFilesDir(), "DEVICES");
            if (!path.exists()) {
                path.mkdir();
            }
            return path;
        }

    }
    /**
     * Only builds the path; the file may not exist.
     */
    public static File getLogo(Context context) {
        return new File(getRootDir(context), "logo_image");
    }


    /**
     * Same folder the constructor stores as mReportsDir, but reachable without an instance; a
     * failed mkdir is ignored.
     */
    public static File getGeneralReportDir(Context context) {
        File result = new File(getRootDir(context), REPORTS_DIR_NAME);
        if (!result.exists()) {
            result.mkdir();
        }
        return result;
    }


}
