package net.galbenia.ajax.internal.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** One filling of a {@link MasterTemplate}: each parameter's text is appended to its buffer. */
public class ParameterizedTemplate {
	private final MasterTemplate master;
	private final Map<String, StringBuilder> values = new LinkedHashMap<String, StringBuilder>();

	ParameterizedTemplate(MasterTemplate master) {
		this.master = master;
		for (String name : master.places) {
			values.put(name, new StringBuilder());
		}
	}

	/** The buffer of the parameter; text for a name the template lacks is dropped. */
	public StringBuilder getParameter(String name) {
		StringBuilder value = values.get(name);
		return value == null ? new StringBuilder() : value;
	}

	/** The names of the template's parameters. */
	public Iterable<String> getParameters() {
		return values.keySet();
	}

	public String getResult() {
		StringBuilder result = new StringBuilder(master.pieces.get(0));
		for (int i = 0; i < master.places.size(); i++) {
			result.append(values.get(master.places.get(i))).append(master.pieces.get(i + 1));
		}
		return result.toString();
	}
}
