/*
 * Lets an image reader reopen its source once for each read.
 */
package de.solralor.fun.backend.FSBackend.inputentities;

import java.io.IOException;
import java.io.InputStream;

/**
 * Something that an image can be read from, opened anew for each read.
 */
public interface InputSource {

    InputStream openInputStream() throws IOException;

}
