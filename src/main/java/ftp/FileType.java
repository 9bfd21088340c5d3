package ftp;

/**
 * How files travel over the data connection: as bytes, or as text with line ends converted.
 */
public enum FileType {
    ASCII, BINARY
}
