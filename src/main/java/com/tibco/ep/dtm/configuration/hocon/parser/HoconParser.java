/*
 * Turns HOCON text into configuration objects and turns those objects back into HOCON text. parse
 * first builds a substitution property set and parses the text through a substituting reader. It
 * then validates the result against the schema and reads name, version and type. For each distinct
 * top-level class under configuration, it builds objects with ParseUtils and resolves their
 * references. On failure, the managed objects created for that class are deleted. exportData
 * writes a header, then renders each top-level object through ExportUtils and typesafe Config,
 * sharing one converted set so that nested objects are not emitted twice.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.internal.Pinned;
import com.kabira.platform.ManagedObject;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ExportResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ParseResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Parser;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Status;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.SubstitutingReader;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Parses HOCON configuration data and exports configuration objects to HOCON.
 *
 */
final class HoconParser extends Parser
{
    private static final String TYPE = "type";
    private static final String VERSION = "version";
    private static final String NAME = "name";
    private static final String CONFIGURATION = "configuration";
    private static final String CONFIGURATION_DESC = "configuration data";
    
    static final String ENUMBYVALUE = "getValue";
    
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"; 
    static final String DATE_FORMAT_KCS = "yyyy-MM-dd HH:mm:ss";
    static final String DATE_FORMAT_MS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    static final String DATE_FORMAT_TIME = "HH:mm:ss";

    @Pinned
    @Override
    public ParseResult parse(String data, String substitutions, String substitutiondata)
    {
        ParseResult result = new ParseResult();
        Config hoconConfig = null;

        
        try
        {
            
            // load default system variables
            Properties mergedSvars = BasicUtils.getDefaultProperties(System.getProperty("com.kabira.platform.node.name"));
            
            // load them from the substitution data
            
            try (InputStream is = new ByteArrayInputStream(substitutiondata.getBytes()))
            {
                mergedSvars.load(is);
            }
            
            // replace them from substitution string
            mergedSvars.putAll(commaDelimitedStringToStringList(substitutions));

            // The syntax is forced to HOCON. The origin description names the source in parse
            // error messages.
            ConfigParseOptions cpo = ConfigParseOptions.defaults().setSyntax(ConfigSyntax.CONF).setOriginDescription(CONFIGURATION_DESC);
            try(StringReader stringReader = new StringReader(data);
                    SubstitutingReader svarReader = new SubstitutingReader(stringReader, mergedSvars, CONFIGURATION_DESC);)
            {
                hoconConfig = ConfigUtils.parseReader(svarReader, cpo);
            }
            
        }
        catch (ConfigException.UnresolvedSubstitution e)
        {
            result.status = Status.ClassNotFound;
            result.errorReason = e.getMessage();
            return result;
        }
        catch (ConfigException ce)
        {
            result.status = Status.Failure;
            result.errorReason = ce.getMessage();
            return result;
        }
        catch (IOException ioe)
        {
            result.status = Status.Failure;
            result.errorReason = ioe.getMessage();
            return result;
        }
        
        // Validate the configuration against the HOCON schema
        Validator v = new Validator();
        ValidationResult r = v.validate(hoconConfig);
        if (r.hasErrors())
        {
            result.status = Status.Failure;
            result.errorReason = "Schema validation failed:\n";
            for (String e : r.getFormattedProblems())
            {
                result.errorReason += e + "\n";
            }
            return result;
        }
        
        // Get group id, group kind and version
        String name = hoconConfig.getString(NAME);
        String version = hoconConfig.getString(VERSION);
        String type = hoconConfig.getString(TYPE);
        
        assert(name != null);
        assert(version != null);
        assert(type != null);
        assert(hoconConfig.getConfig(CONFIGURATION) != null);
        
        // Get all unique configuration classes
        HashSet<String> classes = new HashSet<>();
        // Each root key under configuration contributes its first dot-separated segment as a class
        // name, so Foo.Bar yields Foo. A key made only of dots splits into no tokens and is kept
        // whole. Because a HashSet is used, the order in which classes are processed is
        // unspecified.
        for (java.util.Map.Entry<String, ConfigValue> entry : hoconConfig.getConfig(CONFIGURATION).root().entrySet())
        {
            String key = entry.getKey();
            String[] tokens = key.split("\\.");
            if (tokens.length > 0)
            {
                classes.add(tokens[0]);
            }
            else
            {
                classes.add(key);
            }
        }
        assert(classes.size() > 0);
        
        // Create configuration object for each unique configuration class
        Set<Object> allConfigObjects = new LinkedHashSet<>();
        for (String configClass : classes)
        {
            // Create objects for each element in the HOCON object
            ArrayList<Object> createdObjects = new ArrayList<>();
            try 
            {
                ArrayList<String> mapReferences = new ArrayList<>(); 
                ArrayList<Field> mapReferenceFields = new ArrayList<>();
                ArrayList<Object> mapReferenceObjects = new ArrayList<>();
                // The class path is appended to type to form the type name given to ParseUtils.
                // createdObjects collects every object built, and the three mapReference lists
                // gather the references that are resolved below.
                Object o = ParseUtils.configToObject(hoconConfig.getConfig(CONFIGURATION + "." + configClass),
                                                     name,
                                                     version, 
                                                     type + "." + configClass, 
                                                     createdObjects, 
                                                     mapReferences, 
                                                     mapReferenceFields, 
                                                     mapReferenceObjects);
                // The top-level object for each class goes into a LinkedHashSet, so configList
                // keeps the order in which classes were processed.
                allConfigObjects.add(o);
                ParseUtils.resolveReferences(createdObjects, 
                                             mapReferences, 
                                             mapReferenceFields, 
                                             mapReferenceObjects);
            } 
            catch (ClassNotFoundException cnfe)
            {
                // Only the managed objects created for the current class are deleted.
                // Instantiation, access and argument errors are reported as ClassNotFound, while
                // parse and config errors are reported as Failure.
                cleanupOnError(createdObjects);
                result.status = Status.ClassNotFound;
                result.errorReason = cnfe.getMessage();
                return result;
            }
            catch (InstantiationException ie)
            {
                cleanupOnError(createdObjects);
                result.status = Status.ClassNotFound;
                result.errorReason = ie.getMessage();
                return result;
            }
            catch (IllegalAccessException iae)
            {
                cleanupOnError(createdObjects);
                result.status = Status.ClassNotFound;
                result.errorReason = iae.getMessage();
                return result;
            }
            catch (IllegalArgumentException iae)
            {
                cleanupOnError(createdObjects);
                result.status = Status.ClassNotFound;
                result.errorReason = iae.getMessage();
                return result;
            } catch (ParseException e)
            {
                cleanupOnError(createdObjects);
                result.status = Status.Failure;
                result.errorReason = e.getMessage();
                return result;
            } catch (ConfigException ce)
            {
                cleanupOnError(createdObjects);
                result.status = Status.Failure;
                result.errorReason = ce.getMessage();
                return result;
            }                
            
            // Separate configuration objects from the other created objects
            ArrayList<com.kabira.platform.switchconfig.Config> configObjects = new ArrayList<>();
            ArrayList<Object> otherObjects = new ArrayList<>();
            // Objects whose class descends from Configuration are collected as configuration
            // objects. Any object that is not identical, by ==, to a top-level object goes into
            // otherObjects. A non-top-level Configuration object therefore lands in both lists.
            for (Object o : createdObjects)
            {
                if (isHOCONConfiguration(o.getClass()))
                {
                    configObjects.add((com.kabira.platform.switchconfig.Config)o);
                }

                boolean add = true;
                for (Object c : allConfigObjects)
                {
                    if (c == o)
                    {
                        add = false;
                    }
                }

                if (add)
                {
                    otherObjects.add(o);
                }
            }

            // Attach the other objects as nested objects of the first configuration object
            if ((configObjects.size() > 0) && (otherObjects.size() > 0))
            {
                ((Configuration)configObjects.get(0)).m_nestedObjects = otherObjects.toArray(new Object[otherObjects.size()]);
            }
        }
            
        result.status = Status.Success;
        result.groupId = name;
        result.groupKind = type;
        result.versionId = version;
        result.configList = allConfigObjects.toArray(new com.kabira.platform.switchconfig.Config[allConfigObjects.size()]);
        
        return result;
    }
    
    /**
     * Convert an array of configuration objects to a HOCON configuration file
     */
    @Override
    public ExportResult exportData(com.kabira.platform.switchconfig.Config[] configList)
    {
        ExportResult result = new ExportResult();
        if (configList.length > 0)
        {
            
            String type = null;
            
            // try to get type from group kind
            if (configList[0].getVersion() != null)
            {
                // groupKindId is used as the type only if it contains a dot. Otherwise the first
                // element's package name is used instead. For example, a kind of Foo falls back to
                // the package name.
                type = configList[0].getVersion().groupKindId;
            }
            
            // if it is not defined
            if (type == null || !type.contains("."))
            {
                type = configList[0].getClass().getPackage().getName();
            }
            
            StringBuilder data = new StringBuilder();
            data.append("// HOCON configuration\n");
            data.append("//\n");
            data.append("// Exported on " + ExportUtils.formatDate(new Date())+ "\n");
            data.append("//\n");
            data.append("name = \"");
            data.append(configList[0].groupId);
            data.append("\"\n");
            data.append("version = \"");
            data.append(configList[0].versionId);
            data.append("\"\n");
            data.append("type = \"");
            data.append(type);
            data.append("\"\n\n");
            data.append("configuration = {");
            data.append("\n");

            // The converted set is shared across every element, so an object already exported
            // inside another is skipped at the top level.
            HashSet<Object> converted = new HashSet<>();
            for (com.kabira.platform.switchconfig.Config element : configList)
            {
                // Skip elements already converted
                if (converted.contains(element))
                {
                    continue;
                }

                // Skip top-level map elements, these are exported from where they are referenced by a @MapReference
                if (element.getClass() == Map.class)
                {
                    continue;
                }
                
                // Skip elements that are contained by other configuration objects
                if (element.isContained())
                {
                    continue;
                }
                    
                // The last segment of the class name becomes the block name, so a.b.Foo is written
                // as Foo = {.
                String[] tokens = element.getClass().getName().split("\\.");
                String prefix = "    "; 
                data.append(prefix).append(tokens[tokens.length-1]);
                data.append(" = {\n");
            
                try
                {
                    Config typesafeConfig = ConfigFactory.parseMap(ExportUtils.objectToMap(
                            element, converted, configList));
                    
                    // render the typesafe config object into string format
                    ConfigRenderOptions renderOpts = ConfigRenderOptions.defaults().setOriginComments(
                            false).setComments(false).setJson(false).setFormatted(true);
                    StringReader r = new StringReader(typesafeConfig.root().render(renderOpts));
                    
                    String line;
                    BufferedReader br = new BufferedReader(r);
                    
                    // read back line by line and indent it
                    while ((line = br.readLine()) != null)
                    {
                        // Each rendered line is indented by eight spaces, so it nests under the
                        // four-space block header.
                        data.append(prefix).append(prefix).append(line).append("\n");
                    }
                }
                catch (ConfigException ce)
                {
                    result.status = Status.Failure;
                    result.errorReason = ce.getMessage();
                    return result;
                }
                catch (IOException e)
                {
                    // ignore it
                } catch (ClassNotFoundException cnfe)
                {
                    // An error in any element returns at once, and the text built so far is
                    // discarded.
                    result.status = Status.ClassNotFound;
                    result.errorReason = cnfe.getMessage();
                    return result;
                }
                data.append(prefix).append("}\n\n");
            }
            data.append("}\n");
            result.data = data.toString();
            result.status = Status.Success;
            return result;
        }
        else
        {
            // An empty array produces a Failure result with no data.
            result.status = Status.Failure;
            result.errorReason = "No configuration objects found to export";
            return result;
        }
    }

    /** Determine if a class is derived from HOCON Configuration type */
    private boolean isHOCONConfiguration(Class<?> c)
    {
        // The match is by fully qualified class name while walking superclasses. Interfaces are
        // not checked.
        Class<?> searchClass = c;
        
        while (searchClass != null)
        {
            if (searchClass.getName().equals("com.tibco.ep.dtm.configuration.hocon.parser.Configuration"))
            {
                return true;
            }
            
            searchClass = searchClass.getSuperclass();
        }
        
        return false;
    }    
    
    /** Quote a string */
    static String quote(String s)
    {
        // Wrapping the key in double quotes makes parseMap treat it as one path element.
        return '"' + s + '"';
    }
        
    /**
     * Convert a comma delimited list of quoted key value pairs to a stream of newline delimited list of name value pairs in
     * which case the substitution will be done on later
     */
    private static Properties commaDelimitedStringToStringList(String list) throws IOException
    {
        String result = "";
        // The regex splits only at commas followed by an even number of quotes up to the end,
        // meaning commas outside quoted sections. For example, a=1,b="x,y" gives a=1 and b="x,y",
        // and the quotes stay part of the value. The -1 limit keeps trailing empty tokens.
        String[] tokens = list.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
        for(String t: tokens)
        {
            result += t + "\n";
        }
        
        Properties p = new Properties();
        try (InputStream is = new ByteArrayInputStream(result.getBytes()))
        {
            // The tokens are joined with newlines so that Properties.load reads each token as one
            // name=value line. An empty list yields no properties.
            p.load(is);
        }
        return p;
    }
    
    private void cleanupOnError(ArrayList<Object> createdObjects)
    {
        for (Object o : createdObjects)
        {
            // Objects that are not managed need no deletion and are left to garbage collection.
            if (ManagedObject.isManaged(o))
            {
                ManagedObject.delete(o);
            }
        }
    }
    
}
