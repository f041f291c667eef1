/*
 * Thin wrappers over java.io.File for building paths, making directories, renaming, deleting and
 * listing files; LogFileHandler does its disk work through them. Most methods return true without
 * reporting whether the disk operation took effect, and none of them create an empty file.
 */
package com.lorrofen.quavovik;

import java.io.File;
import java.io.FileFilter;

public class FileHandler {

    public boolean createDirectory(String dirPath){

        File f = new File(dirPath);

        // if directory is not exist create
        if(!f.exists()&&!f.isDirectory()){
            f.mkdirs();
        }

        // Returns true whatever mkdirs did, including when the path already exists as a plain
        // file.
        return true;
    }

    public boolean createFile(String path, String fileName){
        boolean isCreatedDir = createDirectory(path);

        // only the directory is made on disk; the file itself is not created here
        if(isCreatedDir){
            new File(path,fileName);

            return true;
        }else
            return false;
    }

    /**
     * Both createFile calls only make sure the two parent directories exist, so the rename has a
     * target folder. The result is that of File.renameTo, which is false when the rename fails.
     */
    public boolean move(String srcPath,String srcName, String dstPath, String dstName){
        boolean result = false;


        if(createFile(srcPath,srcName)&&createFile(dstPath,dstName)){

            File srcFile = getFile(srcPath,srcName);
            File dstFile = getFile(dstPath, dstName);

            result = srcFile.renameTo(dstFile);
        }

        return result;
    }

    public boolean remove(String path, String fileName){

        File f = getFile(path,fileName);

        // if file is exist then delete
        if(f.exists()){
            f.delete();
        }
         return true;
    }

    public String[] getFileNames(String path){
        File f = getDirector(path);

        return f.list();
    }

    public File[] getFiles(String path){
        File f = getDirector(path);

        return f.listFiles();
    }

    public File[] getFiles(String path, FileFilter filter){

        File f = getDirector(path);
        if(f!=null)
            return f.listFiles(filter);
        else
            return null;
    }

    public File getFile(String path, String fileName){
        return new File(path, fileName);
    }

    public File getDirector(String path){
        return new File(path);
    }
}
