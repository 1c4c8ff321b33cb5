package svc.common.largecrl.io;

import java.io.InputStream;

/**
 * Flux de lecture sur une zone d'un tableau d'octets, lu en place (sans copie).
 * getPosition() donne l'index absolu dans le tableau renvoye par getBuffer(), ce qui permet
 * d'ouvrir une autre vue sur une partie du meme tableau.
 */
public class MemoryInputStream extends InputStream {

	private final byte[] buffer;
	private final int offset;
	private final int end;
	private int position;
	private int markPosition;

	public MemoryInputStream(byte[] buf) {
		this(buf, 0, buf.length);
	}

	/**
	 * Vue sur buf de offset a offset + length (bornee a la fin du tableau).
	 */
	public MemoryInputStream(byte[] buf, int offset, int length) {
		this.buffer = buf;
		this.offset = offset;
		this.end = Math.min(offset + length, buf.length);
		this.position = offset;
		this.markPosition = offset;
	}

	/** le tableau complet (pas seulement la vue) */
	public byte[] getBuffer() {
		return buffer;
	}

	/** index absolu de la prochaine lecture dans getBuffer() */
	public int getPosition() {
		return position;
	}

	public int available() {
		return end - position;
	}

	public int read() {
		return (position < end) ? (buffer[position++] & 0xff) : -1;
	}

	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		if (position >= end) {
			return -1;
		}
		int n = Math.min(len, end - position);
		System.arraycopy(buffer, position, b, off, n);
		position += n;
		return n;
	}

	public long skip(long n) {
		long k = Math.max(0, Math.min(n, end - position));
		position += (int) k;
		return k;
	}

	public boolean markSupported() {
		return true;
	}

	public void mark(int readlimit) {
		markPosition = position;
	}

	public void reset() {
		position = markPosition;
	}

	/** retour au debut de la vue */
	public void reInit() {
		position = offset;
		markPosition = offset;
	}

	/** rien a liberer: le tableau appartient a l'appelant (comme ByteArrayInputStream) */
	public void close() {
	}
}
