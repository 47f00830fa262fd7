/*
 * Builds configuration objects from a parsed HOCON tree by reflection, in two passes.
 * configToObject instantiates the named class, records it through created, and fills each instance
 * field from the key of the same name, walking up the superclass chain. toValue picks a conversion
 * from the field's declared type and recurses into arrays, Map values and nested objects. Fields
 * marked @MapReference are not set in that pass: their keys go into three parallel lists, and
 * resolveReferences must run afterwards, once every map exists, to look each key up and set the
 * field. Every object created, maps included, is appended to createdObjects, a parent before its
 * children.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Reflection helpers that turn HOCON configuration data into configuration objects during parse,
 * the inverse of ExportUtils.
 */
class ParseUtils
{
    /**
     * Fields that exportData writes in the header or that are no configuration values.
     */
    private static final Set<String> SKIPPED_FIELDS = Set.of("groupId", "versionId", "groupKind", "_RuntimeType", "m_nestedObjects");

    /**
     * Tried in this order by toDate, and the first format that reads the whole string decides the
     * Date, so reordering can change how a string that fits two formats is read.
     */
    private static final String[] DATE_FORMATS = { HoconParser.DATE_FORMAT, HoconParser.DATE_FORMAT_KCS,
                                                   HoconParser.DATE_FORMAT_MS, HoconParser.DATE_FORMAT_TIME };

    /**
     * Create an object of the given class from a HOCON object
     *
     * @param config the HOCON object
     * @param name the configuration name, the groupId of each configuration object created
     * @param version the configuration version, the versionId of each configuration object created
     * @param className the class of the object
     * @param createdObjects receives the object, then each object created for its fields
     * @param mapReferences receives the map key of each reference of a @MapReference field
     * @param mapReferenceFields receives the field of each map key
     * @param mapReferenceObjects receives the object that holds each such field
     * @return the object
     */
    @SuppressWarnings("deprecation")
    static Object configToObject(Config config, String name, String version, String className,
                                 ArrayList<Object> createdObjects, ArrayList<String> mapReferences,
                                 ArrayList<Field> mapReferenceFields, ArrayList<Object> mapReferenceObjects)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException, ParseException
    {
        // An abstract class or one without a no-argument constructor gives InstantiationException
        Object object = created(Class.forName(className).newInstance(), name, version, createdObjects);

        // Walks the class and then each superclass, as ExportUtils.objectToMap does
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
        {
            // getDeclaredFields returns this class's own fields, private ones included but
            // inherited ones not, which is why the outer loop climbs to each superclass.
            for (Field field : c.getDeclaredFields())
            {
                String fieldName = field.getName();
                // Synthetic fields (such as an inner class's outer-instance reference), static
                // fields and SKIPPED_FIELDS are never read from the data even when a key of that
                // name is present; groupId and versionId are set by created instead.
                if (field.isSynthetic() || Modifier.isStatic(field.getModifiers()) || SKIPPED_FIELDS.contains(fieldName))
                {
                    continue;
                }
                // Needed before field.set on a private or package-private field, which would
                // otherwise throw IllegalAccessException.
                field.setAccessible(true);

                // An absent or null value leaves the field as it is
                if (!config.hasPath(fieldName))
                {
                    // A @Mandatory field that is absent, or null in the data, fails the whole
                    // parse with ConfigException.Missing naming the field.
                    if (field.isAnnotationPresent(Configuration.Mandatory.class))
                    {
                        throw new ConfigException.Missing(config.origin(), fieldName);
                    }
                    continue;
                }

                if (field.isAnnotationPresent(Configuration.MapReference.class))
                {
                    // The value is the key of a map entry, or a list of keys for an array:
                    // resolveReferences sets the field once every map is filled
                    List<String> keys;
                    // For an array field the value must be a list of strings; a single string key
                    // here makes getStringList throw ConfigException.WrongType.
                    if (field.getType().isArray())
                    {
                        keys = config.getStringList(fieldName);
                        // The field starts as an empty array of its component type so
                        // resolveReferences can append to it; any array already in the field is
                        // replaced, and with an empty key list the field stays empty.
                        field.set(object, Array.newInstance(field.getType().getComponentType(), 0));
                    }
                    else
                    {
                        // A non-array field takes exactly one key, wrapped in a one-element list
                        // so both cases share the loop below.
                        keys = List.of(config.getString(fieldName));
                    }
                    for (String key : keys)
                    {
                        // The three lists stay parallel: index i ties a key to its field and to
                        // the object that holds the field, so they must always grow together. An
                        // array field with keys ["a", "b"] adds two entries with the same field
                        // and object.
                        mapReferences.add(key);
                        mapReferenceFields.add(field);
                        mapReferenceObjects.add(object);
                    }
                }
                else
                {
                    // Every other field is converted by its generic type, which keeps type
                    // arguments such as the entry type of a Map field.
                    field.set(object, toValue(config, fieldName, field.getGenericType(), name, version,
                                              createdObjects, mapReferences, mapReferenceFields, mapReferenceObjects));
                }
            }
        }
        return object;
    }

    /**
     * Set each recorded @MapReference field to the map entry its key names. An array field gets
     * the entries of its keys in order.
     *
     * @param createdObjects the objects created by configToObject
     * @param mapReferences the map keys
     * @param mapReferenceFields the field of each map key
     * @param mapReferenceObjects the object that holds each such field
     * @throws IllegalArgumentException if no map holds an entry of the field's type under a key
     */
    static void resolveReferences(ArrayList<Object> createdObjects, ArrayList<String> mapReferences,
                                  ArrayList<Field> mapReferenceFields, ArrayList<Object> mapReferenceObjects)
        throws IllegalAccessException
    {
        // Walks the lists in the order configToObject filled them, so the keys of one array field
        // are appended in the order they appear in the data.
        for (int i = 0; i < mapReferences.size(); i++)
        {
            Field field = mapReferenceFields.get(i);
            Object object = mapReferenceObjects.get(i);
            // An array field is looked up by its element type, since a map entry holds a single
            // object, not an array.
            Class<?> type = field.getType().isArray() ? field.getType().getComponentType() : field.getType();
            // Given the key and the class name; ConfigurationTest shows null when the entry under
            // that key holds an object of another class.
            Object value = Map.findObject(mapReferences.get(i), type.getName());
            if (value == null)
            {
                throw new IllegalArgumentException(MessageFormat.format("no map holds a {0} under the key \"{1}\" of field {2}",
                                                                        type.getName(), mapReferences.get(i), field.getName()));
            }
            if (field.getType().isArray())
            {
                // configToObject set the field to an empty array, each key appends its entry
                Object[] array = (Object[]) field.get(object);
                // Arrays.copyOf keeps the array's runtime component type, so field.set accepts the
                // grown array. Keys ["a", "b"] take the array from length 0 to 1 to 2, with the
                // entry of "b" last.
                array = Arrays.copyOf(array, array.length + 1);
                array[array.length - 1] = value;
                value = array;
            }
            field.set(object, value);
        }
    }

    /**
     * Convert a HOCON value by the declared type, as ExportUtils writes it
     */
    private static Object toValue(Config config, String path, Type type, String name, String version,
                                  ArrayList<Object> createdObjects, ArrayList<String> mapReferences,
                                  ArrayList<Field> mapReferenceFields, ArrayList<Object> mapReferenceObjects)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException, ParseException
    {
        // Reduces a parameterized type to its class, so a field of type Map<Endpoint> is matched
        // as Map while the full type stays available to the Map branch below.
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (c == boolean.class || c == Boolean.class)
        {
            return config.getBoolean(path);
        }
        else if (c == byte.class || c == Byte.class)
        {
            // getNumber followed by a narrowing conversion: an out-of-range integer wraps instead
            // of failing, so 300 becomes 44 as a byte and, in the short branch below, 40000
            // becomes -25536.
            return config.getNumber(path).byteValue();
        }
        else if (c == short.class || c == Short.class)
        {
            return config.getNumber(path).shortValue();
        }
        else if (c == int.class || c == Integer.class)
        {
            // getInt rejects a number outside the int range with ConfigException.WrongType, unlike
            // the byte and short branches.
            return config.getInt(path);
        }
        else if (c == long.class || c == Long.class)
        {
            return config.getLong(path);
        }
        else if (c == float.class || c == Float.class)
        {
            // floatValue rounds to the nearest float, so digits beyond float precision are lost.
            return config.getNumber(path).floatValue();
        }
        else if (c == double.class || c == Double.class)
        {
            return config.getDouble(path);
        }
        else if (c == String.class)
        {
            return config.getString(path);
        }
        else if (c == char.class || c == Character.class)
        {
            return toCharacter(config, path);
        }
        else if (c == Date.class)
        {
            return toDate(config, path);
        }
        else if (c.isEnum())
        {
            return toEnum(c, config.getString(path), true);
        }
        else if (c.isArray())
        {
            // Each element is converted by the component type; enum elements are written by name
            Class<?> componentType = c.getComponentType();
            // getList fails unless the value is a HOCON list.
            List<? extends ConfigValue> list = config.getList(path);
            // Array.newInstance and Array.set also handle primitive component types, unboxing each
            // converted element.
            Object array = Array.newInstance(componentType, list.size());
            for (int i = 0; i < list.size(); ++i)
            {
                // Each element is rewrapped under the same path so the recursive toValue and
                // getString calls can read it with the same path string; for path "ports" the
                // element 8080 becomes { ports = 8080 }.
                Config element = list.get(i).atPath(path);
                Array.set(array, i, componentType.isEnum() ?
                                    toEnum(componentType, element.getString(path), false) :
                                    toValue(element, path, componentType, name, version,
                                            createdObjects, mapReferences, mapReferenceFields, mapReferenceObjects));
            }
            return array;
        }
        else if (c == Map.class)
        {
            // The first type argument is the entry type, as in ExportUtils.valueToMap
            Type entryType = ((ParameterizedType) type).getActualTypeArguments()[0];
            // getConfig requires the value to be a HOCON object; each of its top-level keys
            // becomes one map entry.
            Config entries = config.getConfig(path);
            // The map is recorded before its entries are converted, so in createdObjects it
            // precedes the objects created for its values.
            Map<?> map = created(new Map<Object>(), name, version, createdObjects);
            for (String key : entries.root().keySet())
            {
                // joinPath quotes the key as one path element, so a key such as a.b is read as the
                // single key "a.b" and not as b nested inside a.
                map.put(key, toValue(entries, ConfigUtil.joinPath(key), entryType, name, version,
                                     createdObjects, mapReferences, mapReferenceFields, mapReferenceObjects));
            }
            return map;
        }
        else
        {
            // Nested object
            return configToObject(config.getConfig(path), name, version, c.getName(),
                                  createdObjects, mapReferences, mapReferenceFields, mapReferenceObjects);
        }
    }

    /**
     * Record a created object, with the configuration name and version on a configuration object
     */
    private static <T> T created(T object, String name, String version, ArrayList<Object> createdObjects)
    {
        // Only objects of the platform Config type get the name and version; a Map or a plain
        // nested object is recorded without them.
        if (object instanceof com.kabira.platform.switchconfig.Config)
        {
            ((com.kabira.platform.switchconfig.Config) object).groupId = name;
            ((com.kabira.platform.switchconfig.Config) object).versionId = version;
        }
        // Every created object is recorded, configuration object or not.
        createdObjects.add(object);
        return object;
    }

    /**
     * A number is a character field as ExportUtils writes it (its numeric value), a string of one
     * character is that character
     */
    private static Character toCharacter(Config config, String path)
    {
        if (config.getValue(path).valueType() == ConfigValueType.NUMBER)
        {
            return Character.forDigit(config.getInt(path), Character.MAX_RADIX);
        }
        String text = config.getString(path);
        // Exactly one character is accepted: an empty string or "ab" raises
        // ConfigException.BadValue at the value's origin.
        if (text.length() != 1)
        {
            throw new ConfigException.BadValue(config.getValue(path).origin(), path, "a single character is expected");
        }
        return text.charAt(0);
    }

    /**
     * A date in the first of the HoconParser formats that reads the whole string
     */
    private static Date toDate(Config config, String path) throws ParseException
    {
        String text = config.getString(path);
        for (String format : DATE_FORMATS)
        {
            // Each attempt uses a fresh SimpleDateFormat and ParsePosition; parse with a position
            // returns null on failure instead of throwing, which lets the loop go on to the next
            // format.
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(format).parse(text, position);
            // Requiring the position to reach the end rejects a format that read only a prefix, so
            // text left over by a shorter format falls through to the next one.
            if (date != null && position.getIndex() == text.length())
            {
                return date;
            }
        }
        // Reached only when no format read the whole string; the message lists every format tried.
        throw new ParseException(MessageFormat.format("{0}: \"{1}\" is not a date in any of the formats {2}",
                                                      path, text, Arrays.toString(DATE_FORMATS)), 0);
    }

    /**
     * The constant whose getValue() equals the text when byValue and the enum has that method
     * and it can be called, else the constant of that name
     */
    private static Object toEnum(Class<?> type, String text, boolean byValue)
    {
        Method getValue = null;
        try
        {
            // getMethod finds public methods only, inherited ones included; when byValue is false
            // or the enum has no such method, constants are matched by name().
            getValue = byValue ? type.getMethod(HoconParser.ENUMBYVALUE) : null;
        }
        catch (NoSuchMethodException e)
        {
            // by name
        }
        for (Object constant : type.getEnumConstants())
        {
            try
            {
                // Constants are tried in declaration order and the first match wins. Matching is
                // exact, so "red" does not match a constant named RED.
                if (text.equals(getValue != null ? getValue.invoke(constant) : ((Enum<?>) constant).name()))
                {
                    return constant;
                }
            }
            catch (InvocationTargetException e)
            {
                // An exception thrown inside getValue ends the lookup and is rethrown as the cause
                // of an IllegalArgumentException.
                throw new IllegalArgumentException(e.getCause());
            }
            catch (IllegalAccessException e)
            {
                // A getValue that can't be called: by name, as ExportUtils falls back to toString
                return toEnum(type, text, false);
            }
        }
        throw new IllegalArgumentException(MessageFormat.format("{0} has no constant \"{1}\"", type.getName(), text));
    }
}
