package net.galbenia.ajax.internal.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** A named log channel; trace output is built only while the channel is at debug level. */
public class TraceSupport {
	private final Log log;

	private TraceSupport(String name) {
		this.log = LogFactory.getLog(name);
	}

	public static TraceSupport create(String name) {
		return new TraceSupport(name);
	}

	public boolean isTracing() {
		return log.isDebugEnabled();
	}

	/** Logs the parts, joined, at debug level. */
	public void trace(Object... parts) {
		if (isTracing()) {
			log.debug(join(parts));
		}
	}

	public void warn(Throwable t) {
		log.warn(t.getMessage(), t);
	}

	public void warn(Throwable t, Object... parts) {
		log.warn(join(parts), t);
	}

	public void error(String message) {
		log.error(message);
	}

	public void error(Throwable t, Object... parts) {
		log.error(join(parts), t);
	}

	/** @return a token for {@link #endBenchmark(Object)}, or null when not tracing */
	public Object startBenchmark(String category, String name) {
		return isTracing() ? new Object[] { category + ' ' + name, Long.valueOf(System.nanoTime()) } : null;
	}

	/** Traces how long the benchmark the token stands for took. */
	public void endBenchmark(Object token) {
		if (token != null) {
			Object[] started = (Object[]) token;
			trace(started[0], ": ", Long.valueOf((System.nanoTime() - ((Long) started[1]).longValue()) / 1000000L), " ms"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static String join(Object... parts) {
		StringBuilder result = new StringBuilder();
		for (Object part : parts) {
			result.append(part);
		}
		return result.toString();
	}
}
