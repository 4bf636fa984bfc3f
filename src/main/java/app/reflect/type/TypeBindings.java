/*
 * Immutable list of bound ResolvedTypes with parallel names. The constructor is private, so EMPTY,
 * returned by empty, is the only instance built here. Equality, hashing and toString use the types
 * only, never the names.
 */
package app.reflect.type;

public final class TypeBindings
{

	private final static String[] EMPTY_NAMES = new String[0];

	private final static ResolvedType[] EMPTY_TYPES = new ResolvedType[0];

	private final static TypeBindings EMPTY = new TypeBindings(EMPTY_NAMES, EMPTY_TYPES);

	private final String[] names;

	private final ResolvedType[] types;

	private final int hash;

	private TypeBindings(String[] names, ResolvedType[] types)
	{
		this.names = names == null ? EMPTY_NAMES : names;
		this.types = types == null ? EMPTY_TYPES : types;

		// The hash is 1 plus the sum of the types' hash codes, computed once. The sum does not
		// depend on order, while equals still compares types position by position.
		int h = 1;
		for (int i = 0, len = this.types.length; i < len; ++i) {
			h += types[i].hashCode();
		}
		hash = h;
	}

	public static TypeBindings empty()
	{
		return EMPTY;
	}

	public ResolvedType typeAt(int index)
	{
		// An out-of-range index returns null instead of throwing.
		if (index >= 0 && index < types.length) {
			return types[index];
		}
		return null;
	}

	public int size()
	{
		return types.length;
	}

	public boolean equals(Object o)
	{
		if (o == this) return true;
		if (o == null || o.getClass() != TypeBindings.class) {
			return false;
		}
		TypeBindings other = (TypeBindings) o;

		int len = types.length;
		if (len != other.size()) {
			return false;
		}
		ResolvedType[] otherTypes = other.types;
		for (int i = 0; i < len; ++i) {
			if (!otherTypes[i].equals(types[i])) {
				return false;
			}
		}
		return true;
	}

	public int hashCode()
	{
		return hash;
	}

	public String toString()
	{
		// Empty bindings print as "", and others print as "<A,B>".
		if (types.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append('<');
		for (int i = 0, len = types.length; i < len; ++i) {
			if (i > 0) {
				sb.append(',');
			}
			sb = types[i].appendTo(sb);
		}
		sb.append('>');
		return sb.toString();
	}
}
