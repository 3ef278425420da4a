package com.wily.util.io;

import java.io.File;

/**
 * Stand-in for the agent's ExtendedFile: a plain file path.
 */
public class ExtendedFile extends File {

    public ExtendedFile(String path) {
        super(path);
    }
}
