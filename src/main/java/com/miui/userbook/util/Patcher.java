package com.miui.userbook.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import io.sigpipe.jbsdiff.Patch;

public class Patcher {

    /**
     * Writes newPath from the file oldPath and the bsdiff patch patchPath. Throws when a file
     * can't be read or the patch does not apply.
     */
    public static void patch(String oldPath, String newPath, String patchPath) throws Exception {
        byte[] oldBytes = Files.readAllBytes(new File(oldPath).toPath());
        byte[] patchBytes = Files.readAllBytes(new File(patchPath).toPath());
        OutputStream out = new FileOutputStream(newPath);
        try {
            Patch.patch(oldBytes, patchBytes, out);
        } finally {
            out.close();
        }
    }
}
