package com.garrilin.step.ttoperator.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zaltafen.yt.ytlibs.MyApplication;

/**
 * The operator's parameter files, kept under the app's external files folder "step" (one folder
 * per group, one "name.txt" per parameter set, lines such as "F12=30;"). Paths given to these
 * methods are relative to that folder; TTProtocol checks that they stay inside it.
 */
public class FileUtils {

    /** getDirectoryList type: the folders of the base folder. */
    public static final int TYPE_DIRECTORY = 1;
    /** getDirectoryList type: the .txt files of a folder, names without ".txt". */
    public static final int TYPE_FILE = 2;

    public static File getBaseDir() {
        File dir = MyApplication.getInstance().getExternalFilesDir("step");
        if (dir == null) {
            dir = new File(MyApplication.getInstance().getFilesDir(), "step");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The lines of the file, without blank lines; an empty list when the file cannot be read.
     */
    public static List<String> readText(String relativePath) {
        List<String> lines = new ArrayList<>();
        File file = new File(getBaseDir(), relativePath);
        if (!file.isFile()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Sorted names under relativePath ("" is the base folder): the sub-folders for TYPE_DIRECTORY,
     * the .txt files (without ".txt") for TYPE_FILE. Names carry no "/", since TTProtocol joins
     * them with "/"; the board asks for a file back as "folder/name", opened as that + ".txt".
     */
    public static List<String> getDirectoryList(String relativePath, int type) {
        List<String> names = new ArrayList<>();
        File dir = relativePath == null || relativePath.isEmpty() ? getBaseDir() : new File(getBaseDir(), relativePath);
        File[] files = dir.listFiles();
        if (files == null) {
            return names;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (type == TYPE_DIRECTORY && f.isDirectory()) {
                names.add(f.getName());
            } else if (type == TYPE_FILE && f.isFile() && f.getName().endsWith(".txt")) {
                String name = f.getName().substring(0, f.getName().length() - 4);
                names.add(name);
            }
        }
        return names;
    }
}
