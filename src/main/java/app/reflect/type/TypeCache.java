/*
 * Keeps a static lookup of ResolvedType for the eight primitive types, void and Object, keyed by a
 * TypeKey over the class. Each instance also has a bindingsCache map that starts empty.
 */
package app.reflect.type;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import app.reflect.util.TypeKey;

public class TypeCache implements Serializable
{
	private static final ResolvedType[] NO_TYPES = new ResolvedType[0];

	/**
	 * Built with no super type, interfaces or bindings, so it is kind 5 with the empty bindings.
	 */
	private static final ResolvedType OBJECT_TYPE = new ResolvedType(Object.class, null, null, null);

	protected static final HashMap PRIMITIVE_CACHE = new HashMap(16);

	static {
		ResolvedType[] types = new ResolvedType[]{
			new ResolvedType(Boolean.TYPE),
			new ResolvedType(Byte.TYPE),
			new ResolvedType(Short.TYPE),
			new ResolvedType(Character.TYPE),
			new ResolvedType(Integer.TYPE),
			new ResolvedType(Long.TYPE),
			new ResolvedType(Float.TYPE),
			new ResolvedType(Double.TYPE)
		};
		for (ResolvedType type : types) {
			Class cls = type.getRawClass();
			PRIMITIVE_CACHE.put(new TypeKey(cls), type);
		}
		{
			Class void_class = Void.TYPE;
			PRIMITIVE_CACHE.put(new TypeKey(void_class), new ResolvedType(void_class));
			PRIMITIVE_CACHE.put(new TypeKey(Object.class), OBJECT_TYPE);
		}
	}

	/**
	 * With initial capacity 16 and load factor 0.8, the map resizes once it holds more than 12
	 * entries.
	 */
	protected final Map bindingsCache = new HashMap(16, 0.8f);

}
