package com.share.ftp.utils;

import java.io.File;
import java.net.URI;

/**
 * extends File 本地文件的名字相同时，添加序号
 */
public class MyFile extends File {
    private static final long serialVersionUID = 1L;
    private int index;
    /**
     * Constructs a new {@code File} using the specified directory and name.
     *
     * @param dir  the directory where the file is stored.
     * @param name the file's name.
     * @throws NullPointerException if {@code name == null}.
     */
    public MyFile(File dir, String name) {
        super(dir, name);
    }

    /**
     * Constructs a new {@code File} using the specified path.
     *
     * @param path the path to be used for the file.
     */
    public MyFile(String path) {
        super(path);
    }

    public MyFile(String path, int index) {
        this(path);
        this.index = index;
    }

    /**
     * Constructs a new {@code File} using the specified directory path and file
     * name, placing a path separator between the two.
     *
     * @param dirPath  the path to the directory where the file is stored.
     * @param fileName the file's name.
     * @throws NullPointerException if {@code name == null}.
     */
    public MyFile(String dirPath, String fileName) {
        super(dirPath, fileName);
    }

    /**
     * Constructs a new {@code File} using the specified {@code URI}.
     *
     * @param uri the {@code URI} to represent the file.
     * @throws IllegalArgumentException if the {@code URI} is not a valid
     *                                  file URI.
     */
    public MyFile(URI uri) {
        super(uri);
    }

    @Override
    public String getName() {
        String name = super.getName();
        if(index == 0) {
            return name;
        }
        if(name.lastIndexOf(".") >= 0) {
            String tail = name.substring(name.lastIndexOf("."), name.length());
            return name.substring(0, name.lastIndexOf(".")) + "("+index+")" +tail;
        }
        return name + "(" + index + ")";
    }
}
