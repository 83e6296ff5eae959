/*
 * Downloads one or more zip archives in the background and unpacks them into a target directory.
 * onHandleWork reads the target directory and a comma separated URL list from the intent. For each
 * URL it calls startDownload, which streams the archive into a tmp subdirectory through
 * downloadAssets, then onDownloadComplete, which extracts it with unpackZip and moves the files
 * into the target directory. The shared stopDownload flag is set by a "cancel" item and checked
 * before each archive. A lockfile whose first line is "inFront" also blocks downloads.
 */
package com.belrato.hd.gold;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.TpgJobIntentService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadService extends TpgJobIntentService {

    /**
     * The value "urlpath" is the extra key for the target directory; the archive URLs come from
     * the "path" extra.
     */
    public static final String URL = "urlpath";
    static final  int JOB_ID = Constants.DOWNLOAD_SERVICE_JOB_ID;


    public static final String executed = "Executed";
    public static final String nExecuted = "NExec";

    /**
     * Once a cancel item sets this to true, later items handled by this service instance return
     * before startDownload could reset it.
     */
    boolean stopDownload = false;


    /**
     * Queues the intent under JOB_ID. The intent carries an "action" extra, a "urlpath" target
     * directory and a "path" URL list.
     */
    static void enqueueWork(Context context, Intent intent) {

        enqueueWork(context, DownloadService.class, JOB_ID, intent);
    }

    public DownloadService() {

    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onHandleWork( Intent intent)
    {

        if(intent == null)
        {
            return;
        }

        // A "cancel" action sets the stop flag and stops the service without reading the other
        // extras.
        String action  = intent.getStringExtra("action");

        if(action.equals("cancel")) {
            stopDownload = true;
            stopSelf();
            return;
        }


        // Both directories end in a slash because later paths are built by plain concatenation;
        // for example, urlpath "/data/a" gives "/data/a/" and "/data/a/tmp/".
        String path = intent.getStringExtra("urlpath")+"/";
        String tmpDirPath = intent.getStringExtra("urlpath") + "/tmp/";
        String url = intent.getStringExtra("path");

        if(TextUtils.isEmpty(url)) {
            return;
        }

        // "path" holds a comma separated list of archive URLs
        List<String> urlItems = Arrays.asList(url.split("\\s*,\\s*"));
        if(!urlItems.isEmpty()) {
            // The split trims spaces around commas, so "x.zip , y.zip" gives two items. Each item
            // is downloaded and unpacked before the next one starts.
            for (String item : urlItems){
                if(stopDownload) {
                    return;
                }
                Wrapper finished = startDownload(path, item, action, tmpDirPath);
                onDownloadComplete(finished);
            }
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Arguments are positional: 0 is the target directory, 1 the archive URL, 2 the action and 3
     * the tmp directory. downloadAssets takes them in the order target, tmp, URL.
     */
    protected Wrapper startDownload(String ... paths) {
        if(paths[2]  != null && paths[2].equals("cancel")) {
            stopDownload = true;
        }
        else {
            stopDownload = false;
        }

        String response = downloadAssets(paths[0], paths[3], paths[1]);
        // Returns null on any failure, and onDownloadComplete then skips the unpack.
        if (response.equals(executed)) {
            Wrapper downloaded = new Wrapper();
            downloaded.targetDir = paths[0];
            downloaded.tmpDir = paths[3];
            downloaded.archiveUrl = paths[1];
            return downloaded;
        }

        return null;
    }

    protected void onDownloadComplete (Wrapper downloaded) {
        if(downloaded  != null) {
            if (   unpackZip(downloaded.targetDir, downloaded.tmpDir, getFileName(downloaded.archiveUrl))  ) {
                stopSelf();
            }
        }
    }



    /**
     * Reads only the first line of targetDir + "checkFile.txt"; a missing or unreadable file
     * leaves the contents empty, and the download goes ahead. Returns executed only after the
     * whole response body has been copied to tmpDir plus the URL's file name.
     */
    protected String downloadAssets(String targetDir, String tmpDir, String archiveUrl) {

        String lockfileContents = "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(targetDir +  "checkFile.txt"));

            try {
                StringBuilder sb = new StringBuilder();
                String line = br.readLine();

                while (line != null) {
                    sb.append(line);
                    break;
                }
                lockfileContents = sb.toString();
            } finally {
                br.close();
            }
        } catch (Exception e) {

        }

        if(lockfileContents.equals("inFront"))
            return nExecuted;


        if(stopDownload)
            return nExecuted;


        HttpURLConnection connection = null;
        FileOutputStream fileOutput = null;
        InputStream is = null;
        try {

            URL uri = new URL(archiveUrl);
            connection = (HttpURLConnection) uri.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();



            File file = new File(tmpDir);
            if(!file.exists()){
                file.mkdirs();
            }


            File archiveFile = new File(tmpDir + getFileName(archiveUrl));

            fileOutput = new FileOutputStream(archiveFile);


            is = connection.getInputStream();

            byte[] buffer = new byte[1024];
            int bufferLength;



            // Copies in 1 KB chunks until read reports the end of the stream.
            while ((bufferLength = is.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);

            }
            fileOutput.close();
            return executed;
        } catch (Exception e) {
            // A partial archive is not left behind.
            FileUtil.fileDelete(tmpDir + getFileName(archiveUrl));
        } finally {
            try {
                if (fileOutput != null) fileOutput.close();
                if (is != null) is.close();
            } catch (IOException e) {
            }
            if (connection != null) connection.disconnect();
        }

        return nExecuted;

    }

    /**
     * Extracts path + zipname into path, the tmp directory, then moves each entry into dirPath. An
     * exception during extraction returns false at once, leaving extracted files and the archive
     * in place. If a move fails, moving stops, files already moved into dirPath are deleted, and
     * false is returned. Once extraction has finished, the archive is deleted from both
     * directories either way.
     */
    protected boolean unpackZip(String dirPath, String path, String zipname)
    {
        InputStream is;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        List<String> files = new ArrayList<>();

        boolean result = false;
        try {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // Each name is checked against both directories because it is written under path
                // and later moved under dirPath. A name like "../x" is rejected before anything is
                // written for it.
                if(!isInsideDir(path, filename) || !isInsideDir(dirPath, filename)) {
                    throw new IOException("Zip entry outside target directory: " + filename);
                }

                if(ze.isDirectory()) {
                    File directory = new File(path + filename);
                    // Directory entries are recorded too, so the move phase can recreate them in
                    // dirPath.
                    files.add(filename);
                    directory.mkdirs();
                    continue;
                }

                // An archive may list nested files without their folders.
                new File(path + filename).getParentFile().mkdirs();
                fout = new FileOutputStream(path + filename);
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }
                fout.close();
                fout = null;
                zis.closeEntry();

                files.add(filename);

            }
            zis.close();
        } catch (Exception e) {
            try {
                if (fout != null) fout.close();
                if (zis != null) zis.close();
            } catch (IOException ignored) {
            }
            return  result;
        }

        // Holds only the files actually renamed; these are what get deleted if a later move fails.
        List<String> moved = new ArrayList<>();
        try {
            boolean allMoved = true;

            for(String file : files)
            {
                File fh = new File(dirPath + file);
                // A directory entry is only created in dirPath, never renamed, so existing content
                // there is kept.
                if(new File(path + file).isDirectory())
                {
                    if(!fh.exists()) {
                        fh.mkdirs();
                        if(!fh.isDirectory())
                        {
                            fh.mkdirs();
                        }
                    }

                    continue;

                }

                fh.getParentFile().mkdirs();
                if(!FileUtil.fileRename(path + file, dirPath + file))
                {
                    allMoved = false;
                    break;
                }
                moved.add(file);
            }

            result = allMoved;
        } catch (Exception e) {

        }

        try
        {
            FileUtil.fileDelete(path + zipname);
            FileUtil.fileDelete(dirPath + zipname);

            if(!result)
            {
                for(String purgePath : moved)
                {
                    FileUtil.fileDelete(dirPath + purgePath);
                }
            }
        }
        catch (RuntimeException e)
        {

        }

        return  result;
    }

    /**
     * Canonical paths resolve ".." and symlinks before the comparison. For example, base "/d/t"
     * with name "../u" resolves to "/d/u" and is rejected. The separator suffix stops "/d/tx" from
     * passing as inside "/d/t".
     */
    private static boolean isInsideDir(String baseDir, String name) throws IOException
    {
        String basePath = new File(baseDir).getCanonicalPath();
        String targetPath = new File(baseDir, name).getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Returns the text after the last '/', so "a/b/assets.zip" gives "assets.zip". A string with
     * no '/' is returned whole, since lastIndexOf gives -1.
     */
    protected String getFileName(String url)
    {

        return url.substring(url.lastIndexOf('/') + 1, url.length());

    }

    /**
     * Carries the three strings of a finished download from startDownload to onDownloadComplete.
     */
    private class Wrapper {

        public String archiveUrl;
        public String targetDir;
        public String tmpDir;

    }
}
