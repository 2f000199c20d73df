package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class Util {
	/** Reads the URL's content as UTF-8 text. */
	public static StringBuilder stringBuilder(URL url) throws IOException {
		try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			return new StringBuilder(StreamUtil.toString(reader));
		}
	}

	/** @return the epoch milliseconds of an HTTP date (RFC 2616), or null when it is not one */
	public static Long parseTimeRFC2616(String httpDate) {
		try {
			return Long.valueOf(ZonedDateTime.parse(httpDate.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli());
		} catch (DateTimeParseException e) {
			return null;
		}
	}
}
