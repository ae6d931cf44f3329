package com.calralia.osgi.data;

import java.io.File;
import java.io.IOException;

/**
 * This class is the parent of all modules that represent a directory source.
 *
 */
public abstract class DirModule extends AbstractModule {

    public DirModule(File file) {
        super(file);
    }
    
    /**
     * This method should retrieve all default information from the locally used resource.
     * @throws IOException 
     */
    public abstract void readLocalFiles() throws IOException;

}
