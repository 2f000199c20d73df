package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A text with parameters written %{name}; each {@link #newInstance()} is filled in separately. */
public class MasterTemplate {
	private static final Pattern PARAMETER = Pattern.compile("%\\{([A-Za-z0-9_.]+)\\}"); //$NON-NLS-1$

	/** The text between the parameters; one more piece than there are parameter places. */
	final List<String> pieces = new ArrayList<String>();
	final List<String> places = new ArrayList<String>();

	public MasterTemplate(String text) {
		Matcher matcher = PARAMETER.matcher(text);
		int last = 0;
		while (matcher.find()) {
			pieces.add(text.substring(last, matcher.start()));
			places.add(matcher.group(1));
			last = matcher.end();
		}
		pieces.add(text.substring(last));
	}

	/** Reads the template as UTF-8 and closes the stream. */
	public MasterTemplate(InputStream input) {
		this(read(input));
	}

	private static String read(InputStream input) {
		if (input == null) {
			throw new IllegalArgumentException("template not found"); //$NON-NLS-1$
		}
		try {
			return StreamUtil.toString(new InputStreamReader(input, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public ParameterizedTemplate newInstance() {
		return new ParameterizedTemplate(this);
	}
}
