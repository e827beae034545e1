package jp.calvarix.storageutils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Key/value store in which each key is one file, key + ".dat", under the external storage root in
 * the applicationName directory.
 */
public class StorageController {

    private final String applicationName;

    /**
     * Instantiate access to external storage
     * @param applicationName Name of the directory on external storage
     */
    public StorageController(String applicationName) {
        this.applicationName = applicationName;
    }

    /* Checks if external storage is available to at least read */
    private boolean getExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||                               // Read / write possible
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);                      // Read only
    }

    /* Checks if external storage is available for read and write */
    private boolean getExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Get File
     * @param key target filename
     */
    private String getExternalStorageFile(String key){
        // The key is appended as given, so a key containing '/' points into a subdirectory.
        return Environment.getExternalStorageDirectory().getPath()
                +"/"+applicationName+"/"+key;
    }

    /**
     * Get values corresponding to keys from memory
     * Saved keys are saved as ".dat" files and are searched using them.
     *
     * @param key key to get the value
     * @return Value at the time of saving
     */
    public String Read(String key) {
        Log.d("Read", key);
        FileInputStream fileInput = null;
        InputStreamReader isReader = null;
        BufferedReader reader = null;
        // An empty string comes back for a missing file, unmounted storage or any read error. A
        // stored empty value looks the same.
        String ret = "";

        // Reading works with storage mounted read-only or read-write. Write requires read-write.
        if(getExternalStorageAvailable()){
            String SDFile = getExternalStorageFile(key+".dat");
            File file = new File(SDFile);
            if(file.exists()) {
                try {
                    fileInput = new FileInputStream(file);
                    isReader = new InputStreamReader(fileInput, "UTF-8");
                    reader = new BufferedReader(isReader);

                    // Only the first line is returned, so a value saved with a newline comes back
                    // cut at the newline.
                    String data = reader.readLine();
                    if (data != null) {
                        ret = data;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Closes run outermost first. Closing the reader also closes the wrapped
                    // streams, and the later closes find them already closed.
                    if(reader != null){
                        try{
                            reader.close();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    if(isReader != null){
                        try{
                            isReader.close();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    if(fileInput != null){
                        try{
                            fileInput.close();
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Set the value corresponding to the key.
     * Saved keys are saved as ".dat" files and are searched using them.
     *
     * @param key Key to store value
     * @param value value to save
     * @return True if saved
     */
    public boolean Write(String key, String value) {
        Log.d("Write" + key, value);
        FileOutputStream fileOutput = null;
        OutputStreamWriter osWriter = null;
        PrintWriter writer = null;
        boolean ret = false;

        if (getExternalStorageWritable()) {
            String SDFile = getExternalStorageFile(key + ".dat");
            File file = new File(SDFile);
            // mkdir creates only the immediate parent, so a key with '/' whose intermediate
            // directory doesn't exist cannot be opened.
            file.getParentFile().mkdir();
            try {
                // Append is false, so the file is truncated and each write replaces the previous
                // value.
                fileOutput = new FileOutputStream(file, false);
                osWriter = new OutputStreamWriter(fileOutput, "UTF-8");
                writer = new PrintWriter(osWriter);

                writer.append(value);
                // PrintWriter does not throw on write errors, so true means the file was opened
                // and the append was issued. The data is flushed at close below.
                ret = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if(writer != null){
                    try{
                        writer.close();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                if(osWriter != null){
                    try{
                        osWriter.close();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
                if(fileOutput != null){
                    try{
                        fileOutput.close();
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Delete the value corresponding to the key.
     * Saved keys are saved as ".dat" files and are searched using them.
     *
     * @param key Key to delete
     * @return True if the deletion is successful
     */
    public boolean Delete(String key) {
        // Storage state is not checked here. The result is false when the file is absent or cannot
        // be removed.
        Log.d("Delete", key);
        boolean ret = false;
        try {
            String SDFile = getExternalStorageFile(key + ".dat");
            File file = new File(SDFile);
            ret = file.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }
}
