/*
 * Converts configuration objects into the nested Java maps, lists and scalars that typesafe's
 * ConfigFactory.parseMap accepts, so that exportData can render them as HOCON text. objectToMap
 * reads every non-static field of an object by reflection, walking up its class hierarchy, and
 * chooses a form from the value's runtime class. It hands arrays to valueToList and values of the
 * package's Map type to valueToMap, and both of those call objectToMap again for nested objects. A
 * single converted set is passed through every call and records each object that objectToMap has
 * turned into a map. Dates become formatted strings.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.Config;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

class ExportUtils
{      
    /**
     * Format a date as an ISO 8601 dateTime
     */
    static String formatDate(java.util.Date date)
    {
        // A new SimpleDateFormat is built on each call, so no formatter instance is shared between
        // callers. The pattern keeps milliseconds but has no zone offset, so the text is in the
        // JVM's default time zone.
        return new SimpleDateFormat(HoconParser.DATE_FORMAT_MS).format(date);
    }

    /**
     * Convert a HOCON object (as an Object) to a typesafe ConfigObject (as a Map<String, Object>)
     *
     * @param config the object to convert
     */
    static java.util.Map<String, Object> objectToMap(Object config, Set<Object> converted, Config[] configList) throws ClassNotFoundException
    {
        // Keys are field names. Values are scalars, formatted strings, lists from valueToList,
        // maps from valueToMap, or maps from recursive objectToMap calls for nested objects.
        java.util.Map<String, Object> map = new HashMap<String, Object>();

        // Mark as converted
        converted.add(config); 
        
        // The walk starts at the runtime class and climbs through each superclass, so inherited
        // fields are exported too. If a subclass and a superclass declare the same name under the
        // same key form, the superclass value is put last and replaces the other.
        for (Class<?> c = config.getClass(); c != null; c = c.getSuperclass())
        {
            Field[] fields = c.getDeclaredFields();
            for (int i=0; i<fields.length; ++i)
            {
                String fieldName = fields[i].getName();
                
                // Skip synthetic fields
                if (fields[i].isSynthetic())
                {
                    continue;
                }

                // Skip groupId and versionId fields, they are added manually in exportData
                if (fieldName.equals("groupId") || fieldName.equals("versionId") || fieldName.equals("groupKind") ||
                        fieldName.equals("_RuntimeType") || fieldName.equals("m_nestedObjects"))
                {
                    continue;
                }
                
                // Skip static fields
                if (Modifier.isStatic(fields[i].getModifiers()))
                {
                    continue;
                }
                
                // Determine if the field is @MapReference
                boolean mapreference = false;
                // Every annotation is scanned. When MapReference is present, the field is exported
                // as the result of Map.findKey rather than as the nested contents of the value.
                for (Annotation a: fields[i].getAnnotations())
                {                   
                    if (a instanceof Configuration.MapReference)
                    {
                        mapreference = true;
                    }
                }
                
                // Fields may be private, so access is opened first. Without it, get throws
                // IllegalAccessException, and the catch below prints the exception and leaves that
                // field out.
                fields[i].setAccessible(true);
    
                try
                {
                    Object value = fields[i].get(config);
                    if (value != null)
                    {
                        if (mapreference)
                        {
                            if (value.getClass().isArray())
                            {
                                ArrayList<String> array = new ArrayList<String>();
                                // An array of references becomes a list holding one findKey result
                                // per element, in array order.
                                for (int j=0; j < Array.getLength(value); ++j)
                                {
                                    array.add(Map.findKey(Array.get(value, j)));
                                }
                                map.put(fields[i].getName(), array);
                            }
                            else
                            {
                                map.put(fields[i].getName(), Map.findKey(value));
                            }
                        }
    
                        // Plain evaluate primitive and wrapper types
                        else if (value.getClass().isPrimitive() || value.getClass() == Long.class ||
                        		value.getClass() == String.class || value.getClass() == Integer.class || value.getClass() == Boolean.class ||
                        		value.getClass() == Byte.class || value.getClass() == Short.class || value.getClass() == Float.class ||
                        		value.getClass() == Double.class)
                        {
                            // Field.get boxes primitive fields, so the wrapper checks above are
                            // what match them. These values are stored as they are.
                            map.put(fields[i].getName(), value);
                        }
                        
                        // Special case: Character (it must go through Character.getNumericValue function)
                        else if (value.getClass() == Character.class)
                        {
                        	// Character.getNumericValue turns a digit into its number, so '7' is
                        	// stored as 7. A character with no numeric value yields -1.
                        	map.put(fields[i].getName(), Character.getNumericValue(((Character) value).charValue()));
                        }
                        
                        else if (value.getClass() == java.util.Date.class )
                        {
                        	map.put(fields[i].getName(), formatDate((Date) value));
                        }
                       
                    	// handle other arrays
                        else if (value.getClass().isArray())
                        {
                            // Arrays that do not carry MapReference are converted by their
                            // component type in valueToList.
                            map.put(fields[i].getName(), valueToList(value, converted, configList));
                        }         
                        
                        // handle enum
                        else if (value.getClass().isEnum())
                        {
                        	// check if the enum has a "getValue()" method implemented
                        	boolean getByValue = false;
                        	try 
                            {
                        		// An enum with a getValue method is exported as that method's
                        		// result. If the method is missing, can't be called or throws, the
                        		// code falls back to toString below.
                        		Method m = value.getClass().getMethod(HoconParser.ENUMBYVALUE);
								map.put(fields[i].getName(), (String) m.invoke(value));
								getByValue = true;
							} 
                            catch (NoSuchMethodException | SecurityException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
							{
								// ignore
							}

                        	// if no "getValue()" is implemented, put value as string
                        	if (!getByValue)
                        	{
                        		// Reached when getValue is missing or fails. For an enum that does
                        		// not override toString, this stores the constant's name.
                        		map.put(fields[i].getName(), value.toString());
                        	}
                        	
                        }
    
                        // Import (key,value) map
                        else if (value.getClass() == Map.class)
                        {
                        	// The Map instance carries no type arguments at runtime, so the
                        	// field's declared generic type supplies the value type. The field
                        	// must be declared with its type argument, because a raw declaration
                        	// is not a ParameterizedType and the cast would fail.
                        	ParameterizedType type = (ParameterizedType)fields[i].getGenericType();
                            Type t = type.getActualTypeArguments()[0];
                            
                        	map.put(fields[i].getName(), valueToMap(t, (Map<?>)value, converted, configList));
                        }
                        
                        // Nested object
                        else
                        {
                        	
                            // Nested configuration
                            map.put(HoconParser.quote(fields[i].getName()), objectToMap(value, converted, configList));
                        }

                    }
                    else
                    {
                        // A null field is kept as an entry with a null value instead of being
                        // dropped.
                        map.put(HoconParser.quote(fieldName), null);
                    }
                }
                catch (IllegalAccessException iae)
                {
                    // The failure is printed to standard output, and the loop continues with the
                    // next field.
                    System.out.println(iae);
                }
            }
        }
        return map;
    }
       
    /**
     * Helper function for objectToMap to handle Map types
     *
     * @param t the value type of the map
     * @param configurationMap the map to convert
     */
    private static java.util.Map<String, Object> valueToMap(Type t, Map<?> configurationMap, Set<Object> converted, Config[] configList) throws ClassNotFoundException
    {
    	// The branch is chosen from the declared value type t, not from each value's runtime
    	// class, so the same conversion applies to every entry. Each key is quoted, so a key such
    	// as a.b stays one key in parseMap instead of becoming a nested path.
    	HashMap<String, Object> hashMap = new HashMap<>();
    	
    	for (String key : configurationMap.keySet())
    	{
    		// handle the most common data types (strings, numerals, boolean)
        	if ( t == Byte.class || t == Short.class || t == Integer.class || t == Long.class
        		|| t == String.class || t == Float.class || t == Double.class || t == Boolean.class)
        	{
        		hashMap.put(HoconParser.quote(key), configurationMap.get(key));
        	}
        	
        	// Special case: Character (converted to a string)
        	else if ( t == Character.class)
        	{
        		// Here a Character becomes a one-character string, so 'x' is stored as "x".
        		// objectToMap instead stores a character's numeric value.
        		hashMap.put(HoconParser.quote(key), Character.toString(((Character)configurationMap.get(key)).charValue()));
        	}
        	
        	else if ( t == java.util.Date.class)
        	{
        		hashMap.put(HoconParser.quote(key), formatDate((Date)configurationMap.get(key)));
        	}
        	
        	// handle enums
        	else if ( t instanceof Class<?> && ((Class<?>)t).isEnum() )
        	{
        		// check if the enum has a "getValue()" method implemented
        		boolean getByValue = false;
        		try 
                {
        			
					// getValue is looked up on the enum type and invoked on each entry's value. If
					// the lookup or the call fails, the toString fallback below applies to that
					// entry.
					Method m = ((Class<?>) t).getMethod(HoconParser.ENUMBYVALUE);
					hashMap.put(HoconParser.quote(key), (String) m.invoke(configurationMap.get(key)));
					getByValue = true;
				}
                catch (NoSuchMethodException | SecurityException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
                {
					// ignore
				}

        		// if no "getValue()" is implemented, put value as string
            	if (!getByValue)
            	{
            		hashMap.put(HoconParser.quote(key), configurationMap.get(key).toString());
            	}
        	}
        	
	    	// handle other arrays
        	else if (t instanceof java.lang.Class<?> && ((Class<?>) t).isArray())
        	{
        		hashMap.put(HoconParser.quote(key), valueToList(configurationMap.get(key), converted, configList));
        	}
        	
        	// handle nested maps
        	else if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == Map.class)
        	{	
        		// For a map of maps, the inner value type comes from the nested parameterized
        		// type, and the recursion repeats for as many levels as are declared.
        		Type actualType = ((ParameterizedType)t).getActualTypeArguments()[0];
        		hashMap.put(HoconParser.quote(key), valueToMap(actualType, (Map<?>)configurationMap.get(key), converted, configList));
        	}
        	
        	// handle complex nested object type (i.e. an object under the map to be converted further)
        	else
        	{
        		// Any other declared type is treated as a nested object and converted field by
        		// field.
        		hashMap.put(HoconParser.quote(key), objectToMap(configurationMap.get(key), converted, configList));
        	}
    	}
		return hashMap;    	
    }
    
    /**
     * Helper function for objectToMap to handle array types
     *
     * @param value the array to convert
     */
    private static List<? extends Object> valueToList(Object value, Set<Object> converted, Config[] configList) throws ClassNotFoundException
    {
    	// handle the most common data types (strings, numerals, boolean, date)
    	if (value.getClass().getComponentType() == Long.class || value.getClass().getComponentType() == long.class)
    	{
    		ArrayList<Long> array = new ArrayList<Long>();
            for (int i=0; i < Array.getLength(value); ++i)
            {
                array.add( (Long)Array.get(value, i));
            }
            return array;
    	}
    	else if (value.getClass().getComponentType() == Integer.class || value.getClass().getComponentType() == int.class)
    	{
    		ArrayList<Integer> array = new ArrayList<Integer>();
            for (int i=0; i < Array.getLength(value); ++i)
            {
                array.add( (Integer)Array.get(value, i));
            }
            return array;
    	}
    	else if (value.getClass().getComponentType() == String.class)
    	{
    		ArrayList<String> array = new ArrayList<String>();
            for (int i=0; i < Array.getLength(value); ++i)
            {
                array.add( (String)Array.get(value, i));
            }
            return array;
    	}
    	else if (value.getClass().getComponentType() == Byte.class || value.getClass().getComponentType() == byte.class)
    	{
    		ArrayList<Byte> array = new ArrayList<Byte>();
            for (int i=0; i < Array.getLength(value); ++i)
            {
                array.add( (Byte)Array.get(value, i));
            }
            return array;
    	}
    	else if (value.getClass().getComponentType() == Short.class || value.getClass().getComponentType() == short.class)
    	{
    		ArrayList<Short> array = new ArrayList<Short>();
            for (int i=0; i < Array.getLength(value); ++i)
            {
                array.add( (Short)Array.get(value, i));
            }
            return array;
    	}
    	else if (value.getClass().getComponentType() == Double.class || value.getClass().getComponentType() == double.class)
    	{
    		ArrayList<Double> array = new ArrayList<Double>();
            for (int i=0; i < Array.getLength(value); ++i)
            {
                array.add( (Double)Array.get(value, i));
            }
            return array;
    	}
    	else if (value.getClass().getComponentType() == Float.class || value.getClass().getComponentType() == float.class)
    	{
    		ArrayList<Float> array = new ArrayList<Float>();
            for (int i=0; i < Array.getLength(value); ++i)
            {
                array.add( (Float)Array.get(value, i));
            }
            return array;
    	}
    	else if (value.getClass().getComponentType() == Boolean.class || value.getClass().getComponentType() == boolean.class)
    	{
    		ArrayList<Boolean> array = new ArrayList<Boolean>();
            for (int i=0; i < Array.getLength(value); ++i)
            {
                array.add( (Boolean)Array.get(value, i));
            }
            return array;
    	}
    	else if (value.getClass().getComponentType() == Character.class || value.getClass().getComponentType() == char.class)
    	{
    		ArrayList<String> array = new ArrayList<String>();
            for (int i=0; i < Array.getLength(value); ++i)
            {
                // Concatenating with "" turns each char into a one-character string.
                array.add( "" + Array.get(value, i));
            }
            return array;
    	}
    	else if (value.getClass().getComponentType() == java.util.Date.class)
    	{
    		ArrayList<String> array = new ArrayList<String>();
            for (int i=0; i < Array.getLength(value); ++i)
            {
                array.add(formatDate((Date)Array.get(value, i)));
            }
            return array;
    	}
    	
    	// handle enums
    	else if (value.getClass().getComponentType().isEnum())
    	{
    		ArrayList<String> array = new ArrayList<String>();
            for (int i=0; i < Array.getLength(value); ++i)
            {
                // Enum arrays always use toString. Unlike the enum fields and map values above,
                // there is no getValue lookup here.
                array.add( Array.get(value, i).toString() );
            }
            return array;
    	}

        // handle complex nested objects
    	else
    	{
    		// Any other component type is converted element by element with objectToMap. The cast
    		// to HashMap holds because objectToMap always builds a HashMap.
    		ArrayList<HashMap<String,Object>> array = new ArrayList<HashMap<String,Object>>();
    		
    		for (int i=0; i < Array.getLength(value); ++i)
            {
                array.add((HashMap<String,Object>) objectToMap(Array.get(value, i), converted, configList));
            }
    		return array;
    	}
    }

}
