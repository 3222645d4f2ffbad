package com.melvarex.utils;

import android.content.Context;
import android.util.Base64;

import com.melvarex.model.AppParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File helpers: plain and encrypted reads and writes in private and external storage, folder
 * deletion and moves, and zip extraction. Encrypted data is AES-256 (CBC, PKCS5 padding) under the
 * SHA-256 of the application id, with a random IV ahead of the cipher text, stored as Base64 text.
 */
public class GenericFileUtils {

    /**
     * CBC needs a fresh IV per encryption; init in encryptText passes none, so the provider picks
     * a random one.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    static {
        // Holds the token natives of WebserviceProxy, Utils and WebWidgetController; every start
        // reads its stored data through this class before the first web service call.
        System.loadLibrary("pdf_viewer");
    }

    private static SecretKeySpec getKey() throws GeneralSecurityException {
        // SHA-256 always gives 32 bytes, hence AES-256; changing APP_ID makes every stored file
        // decrypt to "".
        byte[] key = MessageDigest.getInstance("SHA-256").digest(AppParameters.APP_ID.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }

    private static String encryptText(String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        // The IV is 16 bytes, the AES block size, which is what decryptText reads back.
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Layout is IV then cipher text: 5 bytes of text pad to 16, so 32 bytes in all and 44
        // Base64 characters.
        byte[] data = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Decrypts text made by this class (IV and cipher text in Base64).
     *
     * @return The clear text, or an empty string when the text is null or cannot be decrypted
     */
    public static String decryptText(String text) {
        if (text == null) {
            return "";
        }
        try {
            // DEFAULT also decodes the NO_WRAP output of encryptText.
            byte[] data = Base64.decode(text, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 bytes are the IV and the rest the cipher text, matching the layout
            // written by encryptText.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Decodes and decrypts a paid article as the server delivers it, in the same Base64 form and
     * under the same key as decryptText.
     */
    public static String decodeAndDecryptText(String text) {
        return decryptText(text);
    }

    public static String readFileFromExternalStorage(String filePath) throws IOException {
        try (InputStream inputStream = new FileInputStream(filePath)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            copy(inputStream, outputStream);
            // UTF-8 matches the encoding the writes use.
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Synchronized with the writes, so a file is never read while it is half written.
     */
    public static synchronized String readEncryptedFileFromExternalStorage(String path, String fileName) throws IOException {
        // A missing file throws IOException, but a damaged one returns "".
        return decryptText(readFileFromExternalStorage(new File(path, fileName).getPath()));
    }

    /**
     * Creates the folder when needed; a failure is only logged.
     */
    public static synchronized void saveEncryptedDataInExternalStorage(String path, String fileName, String data) {
        // The result is ignored; if the folder cannot be made, the open below throws and that is
        // logged.
        new File(path).mkdirs();
        try (OutputStream outputStream = new FileOutputStream(new File(path, fileName))) {
            // Base64 output is ASCII, so UTF-8 writes it unchanged.
            outputStream.write(encryptText(data).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves in the background; executeOnCompletion, when not null, then runs on the main thread.
     */
    public static void saveEncryptedDataInExternalStorageAsynchronously(Context context, final String path, final String fileName,
                                                                        final String data, final Runnable executeOnCompletion) {
        Utils.executeTask(context, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                saveEncryptedDataInExternalStorage(path, fileName, data);
                return null;
            }

            @Override
            public void executeOnCompletion(String result) {
                if (executeOnCompletion != null) {
                    executeOnCompletion.run();
                }
            }
        });
    }

    /**
     * @return The content of the private file, or an empty string when it is missing or unreadable
     */
    public static String readEncryptedFileFromInternalStorage(Context context, String fileName) {
        try {
            // Goes through the external-storage reader, so private files share the same lock as
            // the writes.
            return readEncryptedFileFromExternalStorage(context.getFilesDir().getPath(), fileName);
        } catch (IOException e) {
            // A missing file reads as "", the same as empty content.
            return "";
        }
    }

    public static void readEncryptedFileFromInternalStorageAsynchronously(final Context context, final String fileName,
                                                                          final ReadFileCallback readFileCallback) {
        Utils.executeTask(context, new TaskDelegate() {
            @Override
            public String executeAsynchronously() {
                return readEncryptedFileFromInternalStorage(context, fileName);
            }

            @Override
            public void executeOnCompletion(String result) {
                // readFileCallback must not be null; it is called without a check.
                readFileCallback.onReturnData(result);
            }
        });
    }

    public static void saveEncryptedDataInPrivateStorage(Context context, String fileName, String data) {
        saveEncryptedDataInExternalStorage(context.getFilesDir().getPath(), fileName, data);
    }

    public static void saveEncryptedDataInPrivateStorageAsynchronously(Context context, String fileName, String data,
                                                                       Runnable executeOnCompletion) {
        saveEncryptedDataInExternalStorageAsynchronously(context, context.getFilesDir().getPath(), fileName, data, executeOnCompletion);
    }

    public static void deleteFileIfExists(String path, String fileName) {
        File file = new File(path, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes a folder with everything in it (or a single file); a missing path is ignored.
     */
    public static void deleteFolderRecursively(String path) {
        File folder = new File(path);
        // listFiles gives null for a plain file or a missing path, which ends the recursion there.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFolderRecursively(file.getPath());
            }
        }
        // Runs after the children are gone, since a folder that is not empty cannot be deleted; a
        // failure is silently ignored.
        folder.delete();
    }

    /**
     * Moves the content of a folder into another, merging with what is already there, then
     * removes the emptied source folder.
     */
    public static void moveDirectory(File sourceDirectory, File destinationDirectory) throws IOException {
        destinationDirectory.mkdirs();
        // Folders are merged by recursion rather than renamed, so an existing destination folder
        // keeps its own content.
        for (File file : sourceDirectory.listFiles()) {
            File destination = new File(destinationDirectory, file.getName());
            if (file.isDirectory()) {
                moveDirectory(file, destination);
            } else if (!file.renameTo(destination)) {
                throw new IOException("Unable to move " + file + " to " + destination);
            }
        }
        // The result is ignored; a source that still holds something stays.
        sourceDirectory.delete();
    }

    /**
     * Extracts every entry of the zip file, with its sub folders, into the target folder; a
     * failure is only logged and leaves what was extracted so far.
     */
    public static void unZipRecursive(File zipFile, File targetDirectory) {
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            // Canonical paths resolve "..", so an entry like "../x" is caught by the check below,
            // which ends the whole extraction.
            String targetPath = targetDirectory.getCanonicalPath();
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(targetDirectory, entry.getName());
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
                    throw new IOException("Zip entry outside of the target folder: " + entry.getName());
                }
                // Both "folder/" entries and ones listing only files work, since parents are also
                // made before each file.
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream outputStream = new FileOutputStream(file)) {
                    // Reads only up to the end of the current entry; the inner try closes the
                    // file, not the zip stream.
                    copy(zipInputStream, outputStream);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int readCount;
        // read may return fewer bytes than the buffer, so only readCount bytes are written.
        while ((readCount = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, readCount);
        }
    }
}
