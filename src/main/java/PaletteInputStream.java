/*
 * Reads a whole PNG into memory, overwrites the colours of its first PLTE chunk with a given
 * palette, recomputes that chunk's CRC and serves the bytes as an in-memory stream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// A PNG whose PLTE colours are replaced by the given 0xRRGGBB palette, with the chunk's CRC written anew.
final class PaletteInputStream extends ByteArrayInputStream {
    
    PaletteInputStream(InputStream png, int[] palette) throws IOException {
        
        super(recolour(png, palette));
    }
    
    private static byte[] recolour(InputStream png, int[] palette) throws IOException {
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        
        while ((n = png.read(buffer, 0, buffer.length)) > 0)
            
            out.write(buffer, 0, n);
        
        // The source stream is closed here, so the caller must not use it afterwards.
        png.close();
        
        byte[] data = out.toByteArray();
        
        // chunks follow the 8-byte signature: length, type, data, CRC of type and data
        for (int at = 8; at + 8 <= data.length; at += 12 + readInt(data, at)) {
            
            // Each chunk takes 12 bytes plus its data: an IHDR of length 13 spans bytes 8-32, so
            // the next chunk starts at 33.
            int length = readInt(data, at);
            
            if ("PLTE".equals(new String(data, at + 4, 4))) {
                
                // A 16-entry PLTE (length 48) takes at most 16 colours; extra palette entries are
                // ignored.
                for (int k = 0; k < palette.length && 3 * k + 2 < length; k++) {
                    
                    data[at + 8 + 3 * k] = (byte) (palette[k] >> 16);
                    data[at + 9 + 3 * k] = (byte) (palette[k] >> 8);
                    data[at + 10 + 3 * k] = (byte) palette[k];
                }
                
                // The CRC covers type and data, length + 4 bytes, and is stored big-endian right
                // after the data.
                int crc = crc32(data, at + 4, length + 4);
                
                for (int k = 0; k < 4; k++)
                    
                    data[at + 8 + length + k] = (byte) (crc >> (24 - 8 * k));
                
                break;
            }
        }
        
        return data;
    }
    
    private static int readInt(byte[] data, int at) {
        
        return (data[at] & 255) << 24 | (data[at + 1] & 255) << 16 | (data[at + 2] & 255) << 8 | data[at + 3] & 255;
    }
    
    private static int crc32(byte[] data, int offset, int length) {
        
        // Reflected CRC-32 with polynomial 0xEDB88320, starting from all ones and inverted at the
        // end, as PNG uses; -(c & 1) is all ones only when the low bit is set.
        int c = -1;
        
        for (int i = offset; i < offset + length; i++) {
            
            c ^= data[i] & 255;
            
            for (int k = 0; k < 8; k++)
                
                c = (c >>> 1) ^ (0xEDB88320 & -(c & 1));
        }
        
        return ~c;
    }
}
