/*
 * Reads a resource file made of three big-endian header ints, an index of entries and, if asked,
 * the entry data, then serves entries by name as images, text or raw bytes. The constructor parses
 * the index into parallel name, offset and length arrays. Lookups go through indexOf, and getData
 * passes entries that start with LZSS_MARKER through decompress. getImage, getString and getData
 * read archiveData, which is loaded only when useData is true.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceArchive {
	/**
	 * Start of each entry within archiveData, equal to the sum of the lengths of the entries
	 * before it.
	 */
	public int[]	entryOffsets;

	private int		dataLength;

	private int		indexLength;

	private int		entryCount;

	private byte[][] entryNames;

	private short[] entryLengths;

	private byte[]	archiveData;

	public static final byte[] LZSS_MARKER	= { 10, 11, 12, 33 };

	public static final byte[] PACKED_MARKER	= { 10, 11, 12, 46 };
	
	static ResourceArchive instance = null;

	public ResourceArchive( String fileName, boolean useData ) {
		try {
			final InputStream fileStream = "o".getClass().getResourceAsStream( fileName );
			byte[] buffer = new byte[4];
			fileStream.read( buffer, 0, buffer.length );
			// The header holds, in order, the total length, the index length and the entry count.
			this.dataLength = readInt( buffer );
			fileStream.read( buffer, 0, buffer.length );
			this.indexLength = readInt( buffer );
			fileStream.read( buffer, 0, buffer.length );
			this.entryCount = readInt( buffer );

			byte[] idx = new byte[this.indexLength];
			for ( int i = 0; i < this.indexLength; i++ ) {
				idx[i] = (byte) fileStream.read();
			}
			entryNames = new byte[this.entryCount][];
			this.entryOffsets = new int[this.entryCount];
			this.entryLengths = new short[this.entryCount];
			
			int start = 0;
			int k = 0;
			int offset = 0;
			int dLength = 0;
			for ( int i = 0; i < idx.length; i++ ) {
				// Index records are separated by 0x0D. Each holds a 4-byte big-endian length
				// followed by the name, and the last record ends at the end of the index with no
				// separator. A record counts only if it has at least one name byte.
				if ( ( idx[i] == 0x0D || i == idx.length - 1 ) && i - start - 4 > 0 ) {
						entryLengths[k] = (short) ( ( idx[start] << 24 ) | ( idx[start + 1] << 16 ) | ( idx[start + 2] << 8 ) | ( idx[start + 3] & 255 ) );
						this.entryOffsets[k] = offset;
						offset += this.entryLengths[k];
						// For example, start 0 and a separator at i = 6 give a 2-byte name at
						// idx[4..5]. For the final record the byte at i belongs to the name, hence
						// the extra 1.
						dLength = i - start - 4;
						if ( idx[i] != 0x0D ) {
							dLength++;
						}
						this.entryNames[k] = new byte[dLength];
						for ( int d = 0; d < dLength; d++ ) {
							this.entryNames[k][d] = idx[start + 4 + d];
						}
						start = i + 1;
						k++;
				}
			}
			if ( useData ) {
				// The data size leaves out the index and the 12 header bytes.
				archiveData = new byte[dataLength - indexLength - 12];

				for ( int i = 0; i < dataLength - indexLength - 12; i++ ) {
					archiveData[i] = (byte) fileStream.read();
				}
			}
			fileStream.close();
			System.gc();
		} catch ( IOException e ) {
		}
	}

	private int readInt( byte[] bytes ) {
		// The first byte needs no mask, because shifting it by 24 drops its sign extension.
		return ( bytes[0] << 24 ) | ( ( bytes[1] & 255 ) << 16 ) | ( ( bytes[2] & 255 ) << 8 ) | ( bytes[3] & 255 );
	}

	public Image getImage( String name ) {
		Image image = null;
		int idx = this.indexOf( name );
		if ( idx == -1 ) {
			return null;
		}
		try {
			image = Image.createImage( this.archiveData, this.entryOffsets[idx], this.entryLengths[idx] );
		} catch ( Exception e ) {
		}
		return image;
	}

	public String getString( String name ) {
		int idx = this.indexOf( name ), offset = this.entryOffsets[idx], dataLength = this.entryLengths[idx];
		char[] str = new char[dataLength * 2];
		int k = 0;
		char ch;
		// Decodes UTF-8 style sequences of one, two or three bytes per character; each character
		// uses at least one byte, so k never exceeds dataLength.
		for ( int i = 0; i < dataLength; ) {
			if ( ( this.archiveData[i + offset] & 128 ) != 0 ) {
				if ( ( this.archiveData[i + offset] & 32 ) != 0 ) {
					ch = '\0';
					ch += (char) ( ( this.archiveData[i + offset] & 15 ) << 12 );
					ch += (char) ( ( this.archiveData[1 + i + offset] & 63 ) << 6 );
					ch += (char) ( this.archiveData[2 + i + offset] & 63 );
					i += 3;
				} else {
					ch = '\0';
					ch += (char) ( ( this.archiveData[i + offset] & 31 ) << 6 );
					ch += (char) ( this.archiveData[1 + i + offset] & 63 );
					i += 2;
				}
			} else {
				ch = (char) this.archiveData[i + offset];
				i++;
			}
			str[k++] = ch;
		}
		// The first decoded character is left out of the returned string.
		return new String( str, 1, k - 1 );
	}

	public byte[] getData( String name ) {
		int length;
		int index = indexOf( name );
		length = this.entryLengths[index];
		byte[] buff = new byte[length];
		System.arraycopy( this.archiveData, this.entryOffsets[index], buff, 0, buff.length );
		int format = 0;
		ByteArrayInputStream src = new ByteArrayInputStream( buff );
		ByteArrayOutputStream dest = new ByteArrayOutputStream();
		try {
			byte[] headerMarker = new byte[4];
			src.read( headerMarker, 0, headerMarker.length );
			// Only entries starting with all four LZSS_MARKER bytes are decoded. Any other
			// marker, including PACKED_MARKER, returns the stored bytes unchanged.
			for ( int i = 2; i >= 0; --i ) {
				if ( headerMarker[i] != LZSS_MARKER[i] ) {
					format = 1;
				}
			}
			if ( format == 0 && headerMarker[3] != LZSS_MARKER[3] ) {
				if ( headerMarker[3] == PACKED_MARKER[3] ) {
					format = 2;
				} else {
					format = 1;
				}
			}
			if ( format == 0 ) {
				// src has already consumed the 4 marker bytes, so decompress reads only the
				// payload.
				decompress( src, dest, 0, 1 );
				buff = dest.toByteArray();
			}

		} catch ( Exception e ) {
		}
		// If any exception is thrown, the stored bytes are returned undecoded.
		return buff;
	}

	public int indexOf( String name ) {
		if ( name == null )
			return -1;

		byte[] byName = name.getBytes();
		for ( int i = 0; i < this.entryOffsets.length; ++i ) {
			if ( this.matchesEntry( i, byName ) ) return i;
		}
		return -1;
	}

	private boolean matchesEntry( int index, byte[] byName ) {
		// The first byte of the requested name is skipped, so the name must be one byte longer
		// than the stored one; e.g. "/a.png" matches a stored "a.png".
		if ( this.entryNames[index].length != byName.length - 1 )
			return false;
		for ( int j = 1; j < byName.length; ++j ) {
			if ( this.entryNames[index][j - 1] != byName[j] ) return false;
		}
		return true;
	}

	// LZSS decoder: 4096-byte ring buffer, 8 flag bits per control byte
	public final int decompress( final ByteArrayInputStream data, final ByteArrayOutputStream inflated, int n, int submode ) {
		final int        N = 4096;
		final int        F = 18;
		final int        THRESHOLD = 2;
		final byte[]     textBuffer = new byte[N + F - 1];
		int              mode = 0;
		int              flagMask = 0;
		int              d = 0;
		int              matchLen = 0;
		int              matchOfs = 0;
		int              wp = 0;
		
		int procLen = 0;
		if( mode == 0 )
		{
			// Writing starts at N - F = 4078 in a zero-filled buffer, so matches pointing at
			// positions not yet written copy zeros.
			wp = N - F;
			flagMask = 0;
		}

		do {
			// A pending match copies matchLen + 1 bytes, one at a time, from the ring buffer to
			// both the buffer and the output; positions wrap with & (N - 1).
			while ( mode == 2 && d <= matchLen ) {
				byte b = textBuffer[matchOfs + d & N - 1];
				textBuffer[wp++] = b;
				inflated.write( b );
				++n;
				wp = wp & N - 1;
				++d;
				++procLen;
	        }
			
			// flagMask shifts right once per item. OR-ing 65280 into a new flag byte puts eight 1
			// bits above it, so bit 8 stays set for eight shifts and a new flag byte is read after
			// every eighth item.
			if(((flagMask >>>= 1) & 256) == 0) {
		        int flags;
		        if((flags = data.read()) == -1) {
		            break;
		        }
		        flagMask = (flags | 65280);
		    }
		 	
			// A set flag bit means the next byte is a literal, copied straight to the output and
			// the ring buffer.
			if((flagMask & 1) == 1) {
				int literal;
				if((literal = data.read()) == -1) {
					break;
				}
				textBuffer[wp++] = (byte) literal;
				wp = wp & N - 1;
				inflated.write(literal);
				++n;
				++procLen;
				mode = 1;
				continue;
			}
			
			int low;
			int high;
			if(((low = data.read()) == -1) || ((high = data.read()) == -1)) {
				// The loop ends only when input runs out, including in the middle of a two-byte
				// reference.
				break;
			}
			// A clear flag bit means a two-byte reference with a 12-bit offset and a 4-bit length.
			// For example, low 0x34 and high 0x5A give offset 0x534 and matchLen 10 + 2 = 12, so
			// 13 bytes are copied.
			matchOfs = (low | (high & 240) << 4);
			matchLen = (high & 15) + THRESHOLD;
			d = 0;
			mode = 2;	
		}while(true);
		// Returns the number of bytes produced, or -1 when nothing was produced.
		if(procLen != 0) {
	        return procLen;
		}
		return -1;
	}
}
