package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.StructureInterface;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Copies a structure into the default bean of its interface (the class named after the interface
 * with a "Bean" suffix, such as OrderBean for Order), property by property: every getX() of the
 * interface whose isSetX() is not false goes to the bean's setX(). Lists are copied; a deep copy
 * also turns nested structures into their own beans.
 */
final class BeanCopier {

	private static final String STRUCTURES = "com.ixvalio.messages.structures.";

	/**
	 * Filled per interface on first use; each entry is {getter, bean setter, isSet method or
	 * null}.
	 */
	private static final Map<Class<?>, List<Method[]>> PROPERTIES = new ConcurrentHashMap<Class<?>, List<Method[]>>();

	private BeanCopier() {
	}

	static <I> I toBean(Class<I> type, I source, boolean deep) {
		if (source == null) {
			return null;
		}
		Class<?> beanClass = beanClassOf(type);
		if (beanClass == null) {
			throw new IllegalStateException("No bean class for " + type.getName());
		}
		try {
			Object bean = beanClass.getDeclaredConstructor().newInstance();
			for (Method[] p : properties(type, beanClass)) {
				// A property with an isSet method is copied only when it returns TRUE; a property
				// without one is always copied.
				if (p[2] != null && !Boolean.TRUE.equals(p[2].invoke(source))) {
					continue;
				}
				p[1].invoke(bean, copyValue(p[0].invoke(source), deep));
			}
			if (source instanceof StructureInterface && bean instanceof StructureInterface) {
				((StructureInterface) bean).copyCustomFieldsFrom((StructureInterface) source);
			}
			return type.cast(bean);
		} catch (ReflectiveOperationException e) {
			// Any reflective failure, a getter or setter throwing included, surfaces as
			// IllegalStateException.
			throw new IllegalStateException("Cannot copy " + type.getSimpleName() + " into a bean", e);
		}
	}

	private static Object copyValue(Object value, boolean deep) {
		if (value instanceof List) {
			List<Object> copy = new ArrayList<Object>();
			for (Object element : (List<?>) value) {
				// A shallow copy shares the elements but never the list itself.
				copy.add(deep ? toBeanIfStructure(element) : element);
			}
			return copy;
		}
		return deep ? toBeanIfStructure(value) : value;
	}

	/** Converts a nested structure into its bean, unless it is one already. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object toBeanIfStructure(Object value) {
		if (!(value instanceof StructureInterface)) {
			return value;
		}
		// Only the interfaces the value's class declares directly are tried, in declaration order;
		// the first with a bean class wins.
		for (Class<?> itf : value.getClass().getInterfaces()) {
			Class<?> beanClass = beanClassOf(itf);
			if (beanClass != null) {
				// A value that is already the bean is kept as it is, not copied again.
				return beanClass.isInstance(value) ? value : toBean((Class) itf, value, true);
			}
		}
		return value;
	}

	/**
	 * Marker for a failed lookup: ConcurrentHashMap cannot hold null, and caching misses avoids
	 * repeating Class.forName.
	 */
	private static final Class<?> NONE = Void.class;
	private static final Map<Class<?>, Class<?>> BEANS = new ConcurrentHashMap<Class<?>, Class<?>>();

	private static Class<?> beanClassOf(Class<?> type) {
		Class<?> bean = BEANS.computeIfAbsent(type, t -> {
			// Only interfaces of the structures package can have a bean.
			if (!t.isInterface() || !t.getName().startsWith(STRUCTURES)) {
				return NONE;
			}
			try {
				Class<?> c = Class.forName(t.getName() + "Bean", false, t.getClassLoader());
				// A class of that name that does not implement the interface, or is abstract, is
				// not used.
				return t.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()) ? c : NONE;
			} catch (ClassNotFoundException e) {
				return NONE;
			}
		});
		return bean == NONE ? null : bean;
	}

	/** Getter, bean setter and optional isSet method of each copied property. */
	private static List<Method[]> properties(Class<?> type, Class<?> beanClass) {
		// Cached by interface only: the setters are those of the bean class given on the first
		// call for that type.
		return PROPERTIES.computeIfAbsent(type, t -> {
			List<Method[]> res = new ArrayList<Method[]>();
			for (Method getter : t.getMethods()) {
				String name = getter.getName();
				// Static methods, getters with parameters, a bare get() and getCodecType are never
				// copied.
				if (!name.startsWith("get") || name.length() == 3 || getter.getParameterCount() != 0
						|| Modifier.isStatic(getter.getModifiers()) || "getCodecType".equals(name)) {
					continue;
				}
				String property = name.substring(3);
				// A getter without a matching bean setter is skipped.
				Method setter = findSetter(beanClass, "set" + property, getter.getReturnType());
				if (setter == null) {
					continue;
				}
				Method isSet = null;
				try {
					isSet = t.getMethod("isSet" + property);
				} catch (NoSuchMethodException e) {
					// the property has no isSet method: it is always copied
				}
				res.add(new Method[] { getter, setter, isSet });
			}
			return res;
		});
	}

	private static Method findSetter(Class<?> beanClass, String name, Class<?> valueType) {
		for (Method m : beanClass.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1
					&& m.getParameterTypes()[0].isAssignableFrom(valueType)) {
				return m;
			}
		}
		return null;
	}
}
