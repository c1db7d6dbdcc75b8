// Stand-in for the maker's prompt definitions (the implementations behind the *DefinitionInterface types): built
// from a "prompt" line of the metadata catalog; check() turns a request value into the value the program receives,
// or refuses it as the maker's prompt layer would (type, bounds, lengths, value list, value counts, missing values).
package com.ralnoro.prompts.definitions;

import com.ralnoro.MissingValues;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.storage.valueprovider.StaticValueProvider;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.DateTypes;
import com.ralnoro.util.SupportedSpecialValues;
import com.ralnoro.util.ValueItem;
import java.awt.Color;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public abstract class PromptDefinition implements PromptDefinitionInterface {
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss" };

	String name, description;
	boolean hidden, fixed, required, multiple, missing, userValues = true, multiLine;
	String min, max;
	int minCount, maxCount = Integer.MAX_VALUE;
	Object defaultValue;
	StaticValueProvider values;

	/**
	 * A prompt of the given type (Text, Integer, Double, Date, Time, Timestamp, IntegerRange, DoubleRange, DateRange,
	 * TimeRange, TimestampRange, TextRange, Color, File, DataSource, DataSourceColumn, Library, OLAPMember) from the
	 * attributes of its catalog line: required hidden fixed multiple missing multiline (present = true), default,
	 * values (a|b|c: only these are accepted unless uservalues), min, max (bounds; lengths for text), mincount,
	 * maxcount, description. Several values (multiple, range, values) are separated by "|".
	 */
	public static PromptDefinition create(String name, String type, Map<String, String> a) {
		PromptDefinition p;
		String t = type.toLowerCase(Locale.ROOT);
		if (t.equals("text"))
			p = new Text();
		else if (t.equals("integer"))
			p = new IntegerPrompt();
		else if (t.equals("double"))
			p = new DoublePrompt();
		else if (t.equals("date") || t.equals("time") || t.equals("timestamp"))
			p = new DatePrompt(DateTypes.valueOf(t.toUpperCase(Locale.ROOT)));
		else if (t.equals("integerrange"))
			p = new IntegerRange();
		else if (t.equals("doublerange"))
			p = new DoubleRange();
		else if (t.endsWith("range") && !t.equals("textrange"))
			p = new DateRange(DateTypes.valueOf(t.substring(0, t.length() - 5).toUpperCase(Locale.ROOT)));
		else if (t.equals("textrange"))
			p = new TextRange();
		else if (t.equals("color"))
			p = new ColorPrompt();
		else if (t.equals("file"))
			p = new FilePrompt();
		else if (t.equals("datasource"))
			p = new DataSourcePrompt();
		else if (t.equals("datasourcecolumn"))
			p = new ColumnPrompt();
		else if (t.equals("library"))
			p = new LibraryPrompt();
		else if (t.equals("olapmember"))
			p = new OlapPrompt();
		else
			throw new IllegalArgumentException("Unknown prompt type " + type + " of prompt " + name);
		p.name = name;
		p.description = a.containsKey("description") ? a.get("description") : name;
		p.hidden = a.containsKey("hidden");
		p.fixed = a.containsKey("fixed");
		p.required = a.containsKey("required");
		p.multiple = a.containsKey("multiple");
		p.missing = a.containsKey("missing");
		p.multiLine = a.containsKey("multiline");
		p.min = a.get("min");
		p.max = a.get("max");
		if (a.containsKey("mincount"))
			p.minCount = Integer.parseInt(a.get("mincount"));
		if (a.containsKey("maxcount"))
			p.maxCount = Integer.parseInt(a.get("maxcount"));
		if (!p.multiple)
			p.maxCount = 1;
		if (a.containsKey("values")) {
			List<ValueItem> items = new ArrayList<ValueItem>();
			for (String v : a.get("values").split("\\|"))
				items.add(new ValueItem(v, v));
			p.values = new StaticValueProvider(items);
			p.userValues = a.containsKey("uservalues");
		}
		if (a.containsKey("default")) {
			try {
				String[] parts = a.get("default").split("\\|");
				p.defaultValue = p.multiple || p.isRange() ? p.check(parts) : p.check(parts[0]);
			} catch (InvalidPromptValueException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
		}
		return p;
	}

	public String getPromptName() {
		return name;
	}

	public String getPromptDescription(Locale locale) {
		return description;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isFixed() {
		return fixed;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isDefaultValueSet() {
		return defaultValue != null;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public int getSelectionType() {
		return multiple ? MULTIPLE_SELECTION : SINGLE_SELECTION;
	}

	public int getMinimumValueCount() {
		return minCount;
	}

	public int getMaximumValueCount() {
		return maxCount;
	}

	public SupportedSpecialValues getSupportedSpecialValues() {
		return new SupportedSpecialValues(missing);
	}

	public ValueProviderInterface getValueProvider() {
		return values;
	}

	public boolean isAllowUserValues() {
		return userValues;
	}

	boolean isRange() {
		return false;
	}

	/**
	 * The value the program receives for a request value: one value, an array for a multiple-value prompt, a
	 * two-element array for a range. Throws if the value does not fit the prompt.
	 */
	public Object check(Object value) throws InvalidPromptValueException {
		if (value == null)
			return null;
		if (value instanceof Collection)
			value = ((Collection<?>) value).toArray();
		boolean isArray = value.getClass().isArray();
		if (isRange()) {
			if (!isArray || Array.getLength(value) != 2)
				throw invalid("a range needs a lower and an upper value");
			Object lo = one(Array.get(value, 0)), hi = one(Array.get(value, 1));
			if (lo instanceof Comparable && hi != null && lo.getClass() == hi.getClass() && compare(lo, hi) > 0)
				throw invalid("the lower value " + lo + " is above the upper value " + hi);
			return new Object[] { lo, hi };
		}
		if (!multiple) {
			if (isArray) {
				if (Array.getLength(value) != 1)
					throw invalid("it takes one value, not " + Array.getLength(value));
				value = Array.get(value, 0);
			}
			return one(value);
		}
		Object[] in = isArray ? new Object[Array.getLength(value)] : new Object[] { value };
		for (int i = 0; isArray && i < in.length; i++)
			in[i] = Array.get(value, i);
		if (in.length < minCount || in.length > maxCount)
			throw invalid("it takes " + minCount + " to " + (maxCount == Integer.MAX_VALUE ? "any number of" : String.valueOf(maxCount))
					+ " values, not " + in.length);
		Object[] out = new Object[in.length];
		for (int i = 0; i < in.length; i++)
			out[i] = one(in[i]);
		return out;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Object a, Object b) {
		return ((Comparable) a).compareTo(b);
	}

	/** Checks and converts one value. */
	Object one(Object v) throws InvalidPromptValueException {
		if (v instanceof MissingValues || v instanceof String && MissingValues.fromString((String) v) != null && !(this instanceof Text)) {
			if (!missing)
				throw invalid("missing values are not accepted");
			return v instanceof MissingValues ? v : MissingValues.fromString((String) v);
		}
		Object c = convert(v);
		if (values != null && !userValues && !values.contains(c))
			throw invalid("'" + v + "' is not one of the allowed values");
		return c;
	}

	/** Converts one non-missing value to the prompt's type. */
	abstract Object convert(Object v) throws InvalidPromptValueException;

	InvalidPromptValueException invalid(String why) {
		return new InvalidPromptValueException(name, "Invalid value for prompt " + name + ": " + why + ".");
	}

	Object bounded(Comparable<?> v, Comparable<?> lo, Comparable<?> hi) throws InvalidPromptValueException {
		if (lo != null && compare(v, lo) < 0 || hi != null && compare(v, hi) > 0)
			throw invalid(v + " is outside " + (lo == null ? "" : lo) + ".." + (hi == null ? "" : hi));
		return v;
	}

	public static Date parseDate(String s) {
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setLenient(false);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return f.parse(s.trim());
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}

	Integer toInteger(Object v) throws InvalidPromptValueException {
		try {
			if (v instanceof Number && ((Number) v).doubleValue() == ((Number) v).intValue())
				return ((Number) v).intValue();
			if (v instanceof String)
				return Integer.valueOf(((String) v).trim());
		} catch (NumberFormatException e) {
			// refused below
		}
		throw invalid("'" + v + "' is not an integer");
	}

	Double toDouble(Object v) throws InvalidPromptValueException {
		try {
			if (v instanceof Number)
				return ((Number) v).doubleValue();
			if (v instanceof String)
				return Double.valueOf(((String) v).trim());
		} catch (NumberFormatException e) {
			// refused below
		}
		throw invalid("'" + v + "' is not a number");
	}

	Date toDate(Object v) throws InvalidPromptValueException {
		Date d = v instanceof Date ? (Date) v : v instanceof String ? parseDate((String) v) : null;
		if (d == null)
			throw invalid("'" + v + "' is not a date");
		return d;
	}

	String toText(Object v, String lo, String hi) throws InvalidPromptValueException {
		String s = v.toString();
		if (lo != null && s.length() < Integer.parseInt(lo) || hi != null && s.length() > Integer.parseInt(hi))
			throw invalid("'" + s + "' must have " + (lo == null ? 0 : lo) + " to " + (hi == null ? "any number of" : hi) + " characters");
		if (!multiLine && this instanceof Text && s.indexOf('\n') >= 0)
			throw invalid("it takes one line");
		return s;
	}

	static int intOr(String s, int dflt) {
		return s == null ? dflt : Integer.parseInt(s);
	}

	static double doubleOr(String s, double dflt) {
		return s == null ? dflt : Double.parseDouble(s);
	}

	public static class Text extends PromptDefinition implements TextDefinitionInterface {
		public int getMinimumLength() {
			return intOr(min, 0);
		}

		public int getMaximumLength() {
			return intOr(max, -1);
		}

		public boolean isAllowMultipleLines() {
			return multiLine;
		}

		Object convert(Object v) throws InvalidPromptValueException {
			return toText(v, min, max);
		}
	}

	public static class TextRange extends PromptDefinition implements StringRangeDefinitionInterface {
		public int getMinimumLength() {
			return intOr(min, 0);
		}

		public int getMaximumLength() {
			return intOr(max, -1);
		}

		boolean isRange() {
			return true;
		}

		Object convert(Object v) throws InvalidPromptValueException {
			return toText(v, min, max);
		}
	}

	/** An integer prompt of one value or of a range, between min and max. */
	abstract static class IntegerBounded extends PromptDefinition {
		public int getMinimum() {
			return intOr(min, -1);
		}

		public int getMaximum() {
			return intOr(max, -1);
		}

		Object convert(Object v) throws InvalidPromptValueException {
			return bounded(toInteger(v), min == null ? null : Integer.valueOf(min), max == null ? null : Integer.valueOf(max));
		}
	}

	public static class IntegerPrompt extends IntegerBounded implements IntegerDefinitionInterface {
	}

	public static class IntegerRange extends IntegerBounded implements IntegerRangeDefinitionInterface {
		boolean isRange() {
			return true;
		}

		public Object check(Object value) throws InvalidPromptValueException {
			Object[] r = (Object[]) super.check(value);
			return r == null ? null : new Integer[] { (Integer) r[0], (Integer) r[1] };
		}
	}

	/** A floating-point prompt of one value or of a range, between min and max. */
	abstract static class DoubleBounded extends PromptDefinition {
		public double getMinimum() {
			return doubleOr(min, -1);
		}

		public double getMaximum() {
			return doubleOr(max, -1);
		}

		Object convert(Object v) throws InvalidPromptValueException {
			return bounded(toDouble(v), min == null ? null : Double.valueOf(min), max == null ? null : Double.valueOf(max));
		}
	}

	public static class DoublePrompt extends DoubleBounded implements DoubleDefinitionInterface {
	}

	public static class DoubleRange extends DoubleBounded implements DoubleRangeDefinitionInterface {
		boolean isRange() {
			return true;
		}

		public Object check(Object value) throws InvalidPromptValueException {
			Object[] r = (Object[]) super.check(value);
			return r == null ? null : new Double[] { (Double) r[0], (Double) r[1] };
		}
	}

	public static class DatePrompt extends PromptDefinition implements DateDefinitionInterface {
		private final DateTypes type;

		DatePrompt(DateTypes type) {
			this.type = type;
		}

		public DateTypes getDateType() {
			return type;
		}

		public Date getMinimum() {
			return min == null ? null : parseDate(min);
		}

		public Date getMaximum() {
			return max == null ? null : parseDate(max);
		}

		Object convert(Object v) throws InvalidPromptValueException {
			return bounded(toDate(v), getMinimum(), getMaximum());
		}
	}

	public static class DateRange extends PromptDefinition implements DateRangeDefinitionInterface {
		private final DateTypes type;

		DateRange(DateTypes type) {
			this.type = type;
		}

		public DateTypes getDateType() {
			return type;
		}

		boolean isRange() {
			return true;
		}

		Object convert(Object v) throws InvalidPromptValueException {
			return toDate(v);
		}
	}

	public static class ColorPrompt extends PromptDefinition implements ColorDefinitionInterface {
		Object convert(Object v) throws InvalidPromptValueException {
			if (v instanceof Color)
				return v;
			try {
				return Color.decode(v.toString().trim());
			} catch (NumberFormatException e) {
				throw invalid("'" + v + "' is not a colour (#RRGGBB)");
			}
		}
	}

	/** The prompts whose values are built by PromptRemoteUtil (or given as their text): kept as they come. */
	abstract static class Reference extends PromptDefinition {
		Object convert(Object v) throws InvalidPromptValueException {
			if (v.toString().trim().isEmpty())
				throw invalid("the value is empty");
			return v;
		}
	}

	public static class FilePrompt extends Reference implements FileSelectionInterface {
	}

	public static class DataSourcePrompt extends Reference implements DataSourceDefinitionInterface {
	}

	public static class ColumnPrompt extends Reference implements DataSourceColumnDefinitionInterface {
	}

	public static class LibraryPrompt extends Reference implements SASLibraryDefinitionInterface {
	}

	public static class OlapPrompt extends Reference implements OLAPMemberNameDefinitionInterface {
	}
}
