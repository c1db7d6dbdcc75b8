// Stand-in for the maker's stored process server run (the implementation of Execution2Interface): runs the program
// text of the catalog entry on its own thread. Program lines, after "&NAME" references are replaced by the values of
// the run (prompt values, reserved "_" values, variables set by the program), are statements:
//   let NAME = text              sets a variable (an output parameter of that name takes its value; SYSCC, SYSMSG too)
//   eval NAME = A op B           arithmetic, op one of + - * /
//   put FILEREF text             appends a line to _WEBOUT, a target stream or a target table
//   copy SOURCE FILEREF          copies a source stream (waits until the caller has closed it) or a source table
//   header FILEREF content-type  sets the content type of an output
//   entry KIND NAME TYPE text    adds a result package entry (KIND binary, text, html or reference)
//   log text                     writes a line to the log
//   abort CODE text              ends the program with SYSCC=CODE and SYSMSG=text
// Blank lines and lines starting with "*" are skipped; any other statement is an error (SYSCC 8).
package com.ralnoro.services.storedprocess;

import com.ralnoro.MissingValues;
import com.ralnoro.io.InputStreamHeaderInterface;
import com.ralnoro.io.OutputStreamHeaderInterface;
import com.ralnoro.prompts.definitions.DateDefinitionInterface;
import com.ralnoro.prompts.definitions.DateRangeDefinitionInterface;
import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.publish.ResultPackage;
import com.ralnoro.services.publish.ResultPackageInterface;
import com.ralnoro.services.storedprocess.metadata.OutputParameter;
import com.ralnoro.util.DateTypes;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalExecution implements Execution2Interface {
	/** Tables of the server libraries ("LIB.MEMBER" to an XML table document), kept for the life of the server. */
	static final Map<String, byte[]> LIBRARIES = new ConcurrentHashMap<String, byte[]>();
	private static final Pattern REF = Pattern.compile("&([A-Za-z_][A-Za-z0-9_]*)\\.?");

	private final LocalStoredProcess sp;
	private final Map<String, String> vars = new LinkedHashMap<String, String>();
	private final Map<String, Input> inputs = new LinkedHashMap<String, Input>();
	private final Map<String, Output> outputs = new LinkedHashMap<String, Output>();
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final List<Exception> exceptions = new ArrayList<Exception>();
	private final CountDownLatch done = new CountDownLatch(1);
	private final ResultPackage resultPackage;
	private volatile int status = STATUS_RUNNING;
	private Thread thread;

	LocalExecution(LocalStoredProcess sp) {
		this.sp = sp;
		resultPackage = sp.metadata.isPackageCapable() ? new ResultPackage(sp.metadata.getDescription(), sp.getName()) : null;
		vars.put("SYSCC", "0");
		vars.put("SYSMSG", "");
		vars.put("_PROGRAM", sp.metadata.getPath());
		for (Map.Entry<String, Object> e : sp.values.entrySet())
			define(e.getKey(), e.getValue(), sp.prompt(e.getKey()));
		for (PromptDefinition p : sp.metadata.getPrompts())
			if (sp.values.get(p.getPromptName()) == null)
				define(p.getPromptName(), p.getSelectionType() == PromptDefinitionInterface.MULTIPLE_SELECTION ? new Object[0] : "", p);
	}

	/**
	 * Sets the variables of one value: NAME; for a list also NAME0 (count), NAME1...; for a range NAME_MIN, NAME_MAX.
	 * A prompt without a value is defined empty (a list with the count 0).
	 */
	private void define(String name, Object value, PromptDefinitionInterface def) {
		if (value == null)
			return;
		if (value instanceof Object[]) {
			Object[] a = (Object[]) value;
			boolean range = def instanceof PromptDefinition && def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION && a.length == 2;
			if (range) {
				vars.put(name.toUpperCase() + "_MIN", text(a[0], def));
				vars.put(name.toUpperCase() + "_MAX", text(a[1], def));
			} else {
				vars.put(name.toUpperCase() + "0", String.valueOf(a.length));
				for (int i = 0; i < a.length; i++)
					vars.put(name.toUpperCase() + (i + 1), text(a[i], def));
			}
			vars.put(name.toUpperCase(), a.length > 0 ? text(a[0], def) : "");
		} else
			vars.put(name.toUpperCase(), text(value, def));
	}

	private static String text(Object v, PromptDefinitionInterface def) {
		if (v instanceof Date) {
			DateTypes t = def instanceof DateDefinitionInterface ? ((DateDefinitionInterface) def).getDateType()
					: def instanceof DateRangeDefinitionInterface ? ((DateRangeDefinitionInterface) def).getDateType() : DateTypes.TIMESTAMP;
			SimpleDateFormat f = new SimpleDateFormat(t == DateTypes.DATE ? "yyyy-MM-dd" : t == DateTypes.TIME ? "HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ss");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.format((Date) v);
		}
		if (v instanceof Double || v instanceof Float)
			return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
		if (v instanceof Color)
			return String.format("#%06X", ((Color) v).getRGB() & 0xFFFFFF);
		return String.valueOf(v);
	}

	void start() {
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					runProgram();
					finish();
					if (status == STATUS_RUNNING)
						status = STATUS_COMPLETED;
				} catch (InterruptedException e) {
					status = STATUS_ABORTED;
				} catch (Exception e) {
					log.add("ERROR: " + e);
					synchronized (exceptions) {
						exceptions.add(e);
					}
					status = status == STATUS_ABORTED ? STATUS_ABORTED : STATUS_FAILED;
				} finally {
					done.countDown();
				}
			}
		}, "stored-process-" + sp.getName());
		thread.setDaemon(true);
		thread.start();
	}

	private void runProgram() throws Exception {
		log.add("NOTE: Stored process " + sp.metadata.getPath() + " started.");
		int n = 0;
		for (String raw : sp.metadata.getProgram().split("\n")) {
			n++;
			if (Thread.interrupted() || status == STATUS_ABORTED)
				throw new InterruptedException();
			String line = substitute(raw).trim();
			if (line.isEmpty() || line.startsWith("*"))
				continue;
			log.add(n + "    " + line);
			String[] w = line.split("\\s+", 2);
			String rest = w.length > 1 ? w[1] : "";
			String cmd = w[0].toLowerCase();
			if (cmd.equals("let") && rest.contains("="))
				vars.put(rest.substring(0, rest.indexOf('=')).trim().toUpperCase(), rest.substring(rest.indexOf('=') + 1).trim());
			else if (cmd.equals("eval") && rest.contains("="))
				vars.put(rest.substring(0, rest.indexOf('=')).trim().toUpperCase(), eval(rest.substring(rest.indexOf('=') + 1).trim()));
			else if (cmd.equals("put"))
				output(word(rest, 0)).write((word(rest, 1) + "\n").getBytes(StandardCharsets.UTF_8));
			else if (cmd.equals("copy")) {
				String[] c = rest.trim().split("\\s+");
				Output out = output(c[1]);
				out.write(read(c[0], out));
			} else if (cmd.equals("header"))
				output(word(rest, 0)).contentType = word(rest, 1);
			else if (cmd.equals("entry") && resultPackage != null) {
				String[] e = rest.split("\\s+", 4);
				resultPackage.addEntry(e[0], e[1], e[2], e.length > 3 ? e[3] : "");
			} else if (cmd.equals("log"))
				log.add(rest);
			else if (cmd.equals("abort")) {
				vars.put("SYSCC", word(rest, 0));
				vars.put("SYSMSG", word(rest, 1));
				log.add("ERROR: " + word(rest, 1));
				return;
			} else {
				log.add("ERROR: Statement is not valid: " + line);
				vars.put("SYSCC", "8");
				vars.put("SYSMSG", "Statement is not valid: " + line);
			}
		}
		log.add("NOTE: Stored process " + sp.metadata.getPath() + " ended with SYSCC=" + vars.get("SYSCC") + ".");
	}

	private static String word(String s, int i) {
		String[] w = s.trim().split("\\s+", 2);
		return i < w.length ? w[i] : "";
	}

	/** Replaces &NAME (and &NAME.) by the variable's value; unknown references stay and are noted in the log. */
	private String substitute(String line) {
		Matcher m = REF.matcher(line);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			String v = vars.get(m.group(1).toUpperCase());
			if (v == null)
				log.add("WARNING: Apparent symbolic reference " + m.group(1).toUpperCase() + " not resolved.");
			m.appendReplacement(b, Matcher.quoteReplacement(v != null ? v : m.group()));
		}
		return m.appendTail(b).toString();
	}

	private static String eval(String expr) {
		Matcher m = Pattern.compile("(\\S+)\\s*([-+*/])\\s*(\\S+)").matcher(expr);
		if (!m.matches())
			return new BigDecimal(expr).toPlainString();
		BigDecimal a = new BigDecimal(m.group(1)), b = new BigDecimal(m.group(3)), r;
		char op = m.group(2).charAt(0);
		r = op == '+' ? a.add(b) : op == '-' ? a.subtract(b) : op == '*' ? a.multiply(b) : a.divide(b, 10, BigDecimal.ROUND_HALF_UP);
		return r.stripTrailingZeros().toPlainString();
	}

	/** The bytes of a source stream (after the caller closed it) or of a source table. */
	private byte[] read(String source, Output to) throws IOException, InterruptedException {
		Object table = null;
		for (Map.Entry<String, Object> e : sp.inputTables.entrySet())
			if (e.getKey().equalsIgnoreCase(source))
				table = e.getValue();
		if (table instanceof InputStream) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			copy((InputStream) table, b);
			return b.toByteArray();
		}
		if (table != null) {
			byte[] data = LIBRARIES.get(table.toString().toUpperCase());
			if (data == null)
				throw new IOException("Table " + table + " does not exist.");
			return data;
		}
		Input in = input(source);
		byte[] data = in.await();
		if (to.contentType == null)
			to.contentType = in.contentType;
		return data;
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}

	/** Writes the target tables and ends the outputs. */
	private void finish() throws IOException {
		for (Map.Entry<String, Object> e : sp.outputTables.entrySet()) {
			Output o;
			synchronized (outputs) {
				o = outputs.get(e.getKey().toUpperCase());
			}
			byte[] data = o == null ? new byte[0] : o.toByteArray();
			if (e.getValue() instanceof OutputStream) {
				OutputStream out = (OutputStream) e.getValue();
				out.write(data);
				out.flush();
			} else
				LIBRARIES.put(e.getValue().toString().toUpperCase(), data);
		}
	}

	private Input input(String fileref) {
		synchronized (inputs) {
			Input in = inputs.get(fileref.toUpperCase());
			if (in == null)
				inputs.put(fileref.toUpperCase(), in = new Input());
			return in;
		}
	}

	private Output output(String fileref) {
		synchronized (outputs) {
			Output o = outputs.get(fileref.toUpperCase());
			if (o == null)
				outputs.put(fileref.toUpperCase(), o = new Output());
			return o;
		}
	}

	/** A source stream: filled by the caller; complete when closed. */
	private static class Input extends ByteArrayOutputStream implements OutputStreamHeaderInterface {
		private final CountDownLatch closed = new CountDownLatch(1);
		volatile String contentType;

		public void setHeader(String name, String value) {
			if (name.equalsIgnoreCase("Content-type"))
				contentType = value;
		}

		@Override
		public void close() {
			closed.countDown();
		}

		byte[] await() throws InterruptedException {
			closed.await();
			return toByteArray();
		}
	}

	/** An output of the program. */
	private static class Output extends ByteArrayOutputStream {
		volatile String contentType;
	}

	public OutputStream getOutputStream(String fileref) {
		return input(fileref);
	}

	public OutputStreamHeaderInterface getOutputStreamHeader(String fileref) {
		return input(fileref);
	}

	public void waitForCompletion() throws InterruptedException {
		done.await();
	}

	public int getStatus() {
		return status;
	}

	public String readSASLog(int first, int count) {
		StringBuilder b = new StringBuilder();
		synchronized (log) {
			int from = Math.max(0, first - 1), to = count < 0 ? log.size() : Math.min(log.size(), from + count);
			for (int i = from; i < to; i++)
				b.append(log.get(i)).append('\n');
		}
		return b.toString();
	}

	public Exception[] getExceptions() {
		synchronized (exceptions) {
			return exceptions.toArray(new Exception[0]);
		}
	}

	public OutputParameterInterface getOutputParameter(String name) {
		String type = null;
		for (OutputParameter p : sp.metadata.getOutputParameters())
			if (p.getName().equalsIgnoreCase(name))
				type = p.getType();
		if (type == null && !name.equalsIgnoreCase("SYSCC") && !name.equalsIgnoreCase("SYSMSG"))
			return null;
		String value = vars.get(name.toUpperCase());
		return value == null ? null : new Value(name, type == null ? OutputParameter.TYPE_STRING : type, value);
	}

	public InputStream getInputStream(String fileref) {
		Output o;
		synchronized (outputs) {
			o = outputs.get(fileref.toUpperCase());
		}
		return o == null ? null : new ByteArrayInputStream(o.toByteArray());
	}

	public InputStreamHeaderInterface getInputStreamHeader(String fileref) {
		Output o;
		synchronized (outputs) {
			o = outputs.get(fileref.toUpperCase());
		}
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		String ct = o == null ? null : o.contentType;
		headers.put("Content-type", ct != null ? ct : fileref.equalsIgnoreCase("_WEBOUT") ? "text/html; charset=UTF-8" : "application/octet-stream");
		return new InputStreamHeaderInterface() {
			public Map<String, String> getHeaders() {
				return headers;
			}
		};
	}

	public ResultPackageInterface getResultPackage() {
		if (resultPackage != null)
			for (Map.Entry<String, String> v : vars.entrySet())
				if (!v.getKey().startsWith("_") && !v.getKey().startsWith("SYS"))
					resultPackage.getNameValuePairs().setAttribute(v.getKey(), v.getValue());
		return resultPackage;
	}

	public void abort() {
		if (done.getCount() > 0) {
			status = STATUS_ABORTED;
			log.add("ERROR: The run was ended by a request to abort.");
			if (thread != null)
				thread.interrupt();
		}
	}

	public void destroy() {
		abort();
		synchronized (inputs) {
			for (Input in : inputs.values())
				in.close();
		}
	}

	/** The value of an output parameter, typed by the parameter's type (blank is the missing value "." of a typed one). */
	private static class Value implements OutputParameterInterface {
		private final String name, type, text;
		private Object typed;
		private boolean valid = true;

		Value(String name, String type, String text) {
			this.name = name;
			this.type = type;
			this.text = text;
			MissingValues missing = text.trim().isEmpty() ? MissingValues.Dot : MissingValues.fromString(text);
			try {
				if (type.equals(OutputParameter.TYPE_STRING))
					typed = text;
				else if (missing != null)
					typed = missing;
				else if (type.equals(OutputParameter.TYPE_INTEGER))
					typed = Integer.valueOf(text.trim());
				else if (type.equals(OutputParameter.TYPE_DOUBLE))
					typed = Double.valueOf(text.trim());
				else if (type.equals(OutputParameter.TYPE_TIMESTAMP))
					valid = (typed = PromptDefinition.parseDate(text)) != null;
				else
					typed = text;
			} catch (NumberFormatException e) {
				valid = false;
			}
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getStringValue() {
			return text;
		}

		public Object getTypedValue() {
			return typed;
		}

		public boolean isTypedValueValid() {
			return valid;
		}
	}
}
