package com.pribetec.scanner2018.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and loads a bitmap as a PNG file in a private app directory.
 */
public class ImageSaver {
    private Context context;
    private String directoryName;
    private String fileName;

    public ImageSaver(Context context) {
        this.context = context;
    }

    public ImageSaver setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public ImageSaver setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
        return this;
    }

    public void save(Bitmap bitmapImage) {
        try (FileOutputStream out = new FileOutputStream(getFile())) {
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the saved bitmap, or null when no file can be decoded.
     */
    public Bitmap load() {
        return BitmapFactory.decodeFile(getFile().getAbsolutePath());
    }

    private File getFile() {
        return new File(context.getDir(directoryName, Context.MODE_PRIVATE), fileName);
    }
}
