package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class StreamUtil {
	/** Copies the reader to the writer, then closes both. */
	public static void pipe(Reader reader, Writer writer) throws IOException {
		try {
			char[] buffer = new char[8192];
			for (int n; (n = reader.read(buffer)) != -1;) {
				writer.write(buffer, 0, n);
			}
		} finally {
			reader.close();
			writer.close();
		}
	}

	/** Copies the input to the output, closes the input and flushes the output. */
	public static void pipe(InputStream input, OutputStream output) throws IOException {
		try {
			input.transferTo(output);
			output.flush();
		} finally {
			input.close();
		}
	}

	/** Reads the reader to its end and closes it. */
	public static String toString(Reader reader) throws IOException {
		StringWriter result = new StringWriter();
		try {
			reader.transferTo(result);
		} finally {
			reader.close();
		}
		return result.toString();
	}
}
