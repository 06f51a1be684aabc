/*
 * Formats each log record as one line: time of day, level, message and any parameters. When a
 * throwable is attached, it adds either the full stack trace or one toString line for the
 * throwable and each of its causes.
 */
package com.midadex.forge.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * A Compact LogRecordFormatter.  Write only a one line log message, but when we have an Exception in the LogRecord,
 * write the long stack trace.
 * @see #backTrace
 */

public class BriefLogRecordFormatter extends Formatter {
	DateFormat timeFormat = new SimpleDateFormat("kk:mm:ss");
	boolean backTrace = true;
	public BriefLogRecordFormatter() {
		// The BackTrace property, keyed by the runtime class name, picks the short cause chain
		// when set to anything other than "true" (case-insensitive).
		String bt = LogManager.getLogManager().getProperty(this.getClass().getName() + ".BackTrace");
		if(bt != null)
			backTrace = Boolean.valueOf(bt).booleanValue();
	}

	public String format(LogRecord r) {
		// The timestamp is taken when formatting happens, not from the record, and "kk" gives
		// hours 1 to 24.
		StringBuffer msg = new StringBuffer(timeFormat.format(new Date()));
		msg.append(" ");
		msg.append(r.getLevel().toString());
		msg.append(": ");
		msg.append(formatMessage(r));
		Object params[] = r.getParameters();
		if(params != null) {
			for(int i = 0; i < params.length; ++i) {
				msg.append(" ");
				msg.append(params[i]);
			}
		}
		Throwable t = r.getThrown();
		if(t != null) {
			 msg.append("\n");
			 if(backTrace) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				t.printStackTrace(pw);
				msg.append(sw.getBuffer());
			 } else {
				msg.append(t.toString());
				for(t = t.getCause(); t != null; t = t.getCause()) {
					msg.append("\nCaused by: ");
					msg.append(t.toString());
				}
			}
		}
		msg.append("\n");
		return msg.toString();
	}
}
