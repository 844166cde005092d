package com.ibm.jsse2;

/**
 * Marks an output record that writes records to the connection's output stream.
 */
interface RecordWriter {
}
