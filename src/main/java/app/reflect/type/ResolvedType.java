/*
 * Describes a Java type as a raw class plus generic bindings, super type and interfaces, and
 * renders it as a readable name. kind selects the form: 3 for a bare class such as a primitive, 5
 * for a class with hierarchy and bindings, and 1 for an array of elementType. Equality and hashing
 * use only the raw class and the bindings.
 */
package app.reflect.type;

import java.lang.reflect.Type;

public class ResolvedType implements Type
{
	public static final ResolvedType[] EMPTY_ARRAY = new ResolvedType[0];

	protected final int kind;

	protected final Class rawClass;

	protected final TypeBindings bindings;

    protected final ResolvedType superType;

	protected final ResolvedType[] supertypes;

    protected final ResolvedType elementType;

	private ResolvedType(int kind, Class rawClass, ResolvedType superType, TypeBindings typeBindings, ResolvedType[] superInterfaces, ResolvedType elementType)
	{
		this.kind = kind;
		this.rawClass = rawClass;
        this.superType = superType;
		// A null argument is replaced by the shared empty bindings, so bindings is never null and
		// appendNameWithBindings, equals and hashCode need no null check.
		if (typeBindings == null) {
			typeBindings = TypeBindings.empty();
		}
		this.bindings = typeBindings;
		this.supertypes = superInterfaces;
		this.elementType = elementType;
	}

	protected ResolvedType(Class cls)
	{
		this(3, cls, null, null, null, null);
	}

	protected ResolvedType(Class cls, ResolvedType superType, TypeBindings typeBindings, ResolvedType[] superInterfaces)
	{
        this(5, cls, superType, typeBindings, superInterfaces, null);
	}

    /**
     * Appends the class name and, if there are bindings, each bound type rendered recursively
     * between angle brackets, for example java.util.Map<java.lang.String,java.lang.Integer>.
     */
    protected StringBuilder appendNameWithBindings(StringBuilder sb)
    {
        sb.append(rawClass.getName());
        int length = bindings.size();
        if (length > 0) {
            sb.append('<');
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb = bindings.typeAt(i).appendTo(sb);
            }
            sb.append('>');
        }
        return sb;
    }

    public StringBuilder appendTo(StringBuilder sb)
    {
        int kind = this.kind;
        // For kind 1, an element type of int renders as "int[]".
        if (kind != 3) {
            if (kind != 1) {
                sb = appendNameWithBindings(sb);
            } else {
                sb = this.elementType.appendTo(sb);
                sb.append("[]");
            }
        } else {
            sb.append(rawClass.getName());
        }
        return sb;
    }

    public Class getRawClass()
    {
        return rawClass;
    }

    public String asString()
    {
        return appendTo(new StringBuilder()).toString();
    }

	public boolean equals(Object other)
	{
		if (other == this) return true;
		// Requires exactly the same runtime class, so a subclass never equals its base. Raw
		// classes are compared by identity, and superType and supertypes are ignored.
		if (other == null || other.getClass() != getClass())
			return false;
		ResolvedType higher = (ResolvedType) other;
		// Short-circuit, different types?
		if (higher.rawClass != this.rawClass)
			return false;
		if (!bindings.equals(higher.bindings))
			return false;
		return true;
	}

	public int hashCode()
	{
		return rawClass.getName().hashCode() + bindings.hashCode();
	}

	public String toString()
	{
		return asString();
	}
}
