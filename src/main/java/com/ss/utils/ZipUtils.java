package com.ss.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Util for working zip files and folders
 */
@SuppressWarnings("unused")
public class ZipUtils {
    /**
     * Deflate level, in the range 0 to 9.
     */
    private static final int COMPRESSION_LEVEL = 8;
    private static final int BUFFER_SIZE = 1024 * 2;

    public interface FileTaskListener {
        boolean onProcessing(File file);
    }

    /**
     * @param inputFilePath This is either the file or directory to zip
     * @param outFilePath   path of the zip file to write
     * @return true on success
     */
    public static boolean zip(String inputFilePath, String outFilePath, boolean encrypt, FileTaskListener listener) {
        try {
            // The overload below closes this stream.
            return zip(inputFilePath, new FileOutputStream(outFilePath), encrypt, listener);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @param inputFilePath This is either the file or directory to zip
     * @param out           zip output stream
     * @return true on success
     */
    public static boolean zip(String inputFilePath, OutputStream out, boolean encrypt, FileTaskListener listener) {
        File inFile = new File(inputFilePath).getAbsoluteFile();
        // Paths that are neither a file nor a directory return false, and out is closed as below.
        if (!inFile.isFile() && !inFile.isDirectory()) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            return false;
        }
        ZipOutputStream zos = null;
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(out);
            zos = new ZipOutputStream(bos);
            zos.setLevel(COMPRESSION_LEVEL);

            // Entry names are cut from the folder's normalized path, or from a lone file's parent.
            boolean success = zipEntry(inFile, inFile.isDirectory() ? inFile.getPath() : inFile.getParent(), zos, encrypt, listener);

            // Writes the central directory. Without it the archive is unreadable. The streams are
            // then closed in the order zos, bos, out.
            zos.finish();
            return success;

        } catch (Exception e) {
            return false;

        } finally {
            if (zos != null)
                try {
                    zos.close();
                } catch (IOException ignored) {
                }

            if (bos != null)
                try {
                    bos.close();
                } catch (IOException ignored) {
                }

            if (out != null)
                try {
                    out.close();
                } catch (IOException ignored) {
                }
        }
    }

    /**
     * @param inFile  file or directory to add
     * @param outPath root path that is cut from the entry names
     * @param zos     ZipOutputStream
     * @return true on success
     */
    private static boolean zipEntry(File inFile, String outPath, ZipOutputStream zos, boolean encrypt, FileTaskListener listener) {
        if (inFile.isDirectory()) {
            // A directory named ".metadata", in any case, makes the whole zip fail rather than
            // being skipped.
            if (inFile.getName().equalsIgnoreCase(".metadata"))
                return false;

            File[] files = inFile.listFiles();

            for (int i = 0; i < files.length; i++) {
                // The first failing child stops the walk, and the result is false.
                if (!zipEntry(files[i], outPath, zos, encrypt, listener))
                    return false;
            }
            return true;

        } else {
            BufferedInputStream in = null;
            try {
                // The listener can cancel per file by returning false.
                if (listener != null && !listener.onProcessing(inFile))
                    return false;

                String filePath = inFile.getPath();
                // Entry names are relative to the root. Example: root "/sd/a" and file
                // "/sd/a/b/c.txt" give "b/c.txt".
                filePath = filePath.substring(outPath.length() + 1,
                        filePath.length());

                // URL-encodes the name but keeps the separators. Example: "my file.txt" becomes
                // "my+file.txt". unzip decodes every name, matching this.
                if (encrypt)
                    filePath = URLEncoder.encode(filePath, "UTF-8").replaceAll("%2F", "/");

                in = new BufferedInputStream(new FileInputStream(inFile));

                ZipEntry entry = new ZipEntry(filePath);
                entry.setTime(inFile.lastModified());

                zos.putNextEntry(entry);

                byte[] buffer = new byte[BUFFER_SIZE];
                int len = -1;
                while ((len = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    zos.write(buffer, 0, len);
                }
                zos.closeEntry();

            } catch (Exception e) {
                return false;
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException ignore) {
                    }
            }
            return true;
        }
    }

    /**
     * @param zipFile      input zip file
     * @param outputFolder zip file output folder
     * @param listener     listener
     * @return true on success
     */
    public static boolean unzip(File zipFile, File outputFolder, FileTaskListener listener) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(zipFile);
            // The inner unzip also closes this stream.
            return unzip(in, outputFolder, listener);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException ignore) {
                }
        }
    }

    /**
     * @param zipIn        zip file
     * @param outputFolder zip file output folder
     * @param listener     listener
     * @return true on success
     */
    public static boolean unzip(InputStream zipIn, File outputFolder, FileTaskListener listener) {
        ZipInputStream in = null;

        try {
            in = new ZipInputStream(zipIn);

            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Every name is URL-decoded, whether or not it was encoded. In a plain name a '+'
                // becomes a space; one with a stray '%' cannot be decoded and is kept as it is.
                String relPath;
                try {
                    relPath = URLDecoder.decode(entry.getName(), "UTF-8");
                } catch (IllegalArgumentException e) {
                    relPath = entry.getName();
                }

                File file = new File(outputFolder, relPath);

                // reject entries that would be written outside the output folder
                if (outputFolder != null) {
                    // Comparison uses canonical paths. Adding the separator keeps "/out2" from
                    // matching root "/out".
                    String rootPath = outputFolder.getCanonicalPath();
                    String filePath = file.getCanonicalPath();
                    if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator))
                        return false;
                }

                // The listener gets the destination file. If it returns false, extraction stops
                // with false and files already written are kept.
                if (listener != null && !listener.onProcessing(file))
                    return false;

                if (entry.isDirectory()) {
                    File outFile = new File(file.getAbsolutePath());
                    if (!outFile.exists()) {
                        outFile.mkdirs();
                    }
                } else {
                    // Creates the parents of files even when the archive has no directory entries.
                    File parent = new File(file.getParent());
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    unzipEntry(in, file, listener);
                }
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException ignore) {
                }
        }
    }

    /***
     * write the current zip entry into the given file
     *
     * @param zipIn   zip input stream positioned at the entry
     * @param zipFile target file
     * @return the target file
     * @throws Exception on read or write failure
     */
    protected static File unzipEntry(ZipInputStream zipIn, File zipFile, FileTaskListener listener) throws Exception {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(zipFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read = 0;
            // -1 marks the end of the current entry, not the end of the archive.
            while ((read = zipIn.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return zipFile;

        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
