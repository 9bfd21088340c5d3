/*
 * Supplies the APE-specific steps of a LineChunkWriter: reading the tag is delegated to an
 * ApeItemReader and reading the header to an ApeHeaderReader, each handed the same open
 * RandomAccessFile.
 */
package fc;

import audio.AudioHeader;
import audio.AudioTag;

import ape.ApeHeaderReader;
import ape.ApeItemReader;

import java.io.IOException;
import java.io.RandomAccessFile;

import generic.LineChunkWriter;

import mediaextract.audioformats.exceptions.CannotReadException;

public class ApeFileReader extends LineChunkWriter
{
    /**
     * Both readers are created once per ApeFileReader and reused on every call.
     */
    private ApeHeaderReader apeHeaderReader = new ApeHeaderReader();
    private ApeItemReader apeItemReader = new ApeItemReader();

    @Override
    protected AudioTag readTag(RandomAccessFile raf) throws IOException, CannotReadException
    {
        return apeItemReader.read(raf);
    }

    @Override
    protected AudioHeader readHeader(RandomAccessFile raf) throws IOException, CannotReadException
    {
        return apeHeaderReader.read(raf);
    }
}
