/*
 * Tests the parser that the notifier registers for this engine, found through the ByEngineName key
 * query. Each test passes HOCON text and two substitution strings to parse, then checks the
 * returned status, error reason, header fields and the objects built in configList. Export tests
 * feed configList to exportData and parse that text again, so both directions are checked
 * together. StoreTestSupport sets the engine and node names before each test and empties the store
 * after it, so every test starts with no parser and no configuration objects.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Config;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ExportResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ParseResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Parser;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Status;
import com.tibco.ep.dtm.configuration.hocon.sample.SampleChannel;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The parse and export jobs, through the parser that HOCONNotifier creates for the engine.
 */
class HoconParserTest extends StoreTestSupport
{
    /**
     * The name, version and type fields that every document here needs; type is the package of the
     * sample classes, and the block names under configuration are the simple names of those
     * classes.
     */
    private static final String HEADER = "name = \"sample\"\nversion = \"1.0.0\"\ntype = \"" + TYPE + "\"\n";

    /**
     * Gives two top-level objects: a server with a nested admin endpoint, a map with keys east and
     * west, and primary naming the key west; and a client with a millisecond date, an enum given
     * by its value, a string array, a one-character string for a char, and associatedWithEngines.
     */
    private static final String SAMPLE = HEADER + """
        configuration = {
            SampleServer = {
                name = "server"
                admin = { host = "localhost", port = 9000 }
                endpoints = {
                    east = { host = "east.example", port = 80 }
                    west = { host = "west.example", port = 81 }
                }
                primary = "west"
            }
            SampleClient = {
                started = "2026-12-15T10:20:30.456"
                level = "high"
                tags = [ "a", "b" ]
                grade = "x"
                associatedWithEngines = [ "engine-.*" ]
            }
        }
        """;

    /**
     * The parser of this engine, created and found as the runtime does.
     */
    private static Parser parser()
    {
        // Runs the notifier step that puts this engine's Parser in the store, so the key query
        // below has something to find; with no match, getSingleResult returns null.
        new HOCONNotifier().preConfigurationInitialize();
        KeyQuery<Parser> query = new KeyManager<Parser>().createKeyQuery(Parser.class, "ByEngineName");
        KeyFieldValueList values = new KeyFieldValueList();
        // The key value is the engine name that StoreTestSupport sets before each test, engine-a.
        values.add("engineName", System.getProperty("com.kabira.platform.engine.name"));
        query.defineQuery(values);
        return query.getSingleResult(LockMode.READLOCK);
    }

    private static <T> T find(Config[] configList, Class<T> type)
    {
        // Returns the first object that is an instance of type, subclasses included; orElseThrow
        // fails the test with NoSuchElementException when there is none.
        return type.cast(Arrays.stream(configList).filter(type::isInstance).findFirst().orElseThrow());
    }

    private static String endpointText(String host)
    {
        // The host is inserted unquoted as raw HOCON, so callers pass either a literal or a
        // substitution; port is always ${PORT}, which must come from the substitution arguments or
        // the parse ends with ClassNotFound.
        return HEADER + "configuration = { SampleEndpoint = { host = " + host + ", port = ${PORT} } }";
    }

    @Test
    void perEngineParserIsCreatedAndDeletedByTheNotifier()
    {
        Parser parser = parser();
        assertTrue(parser instanceof HoconParser);
        // Running the notifier and the query a second time must give the identical parser object.
        assertSame(parser, parser());

        // postConfigurationTerminate must remove every Parser, which is checked through the extent
        // rather than the key query.
        new HOCONNotifier().postConfigurationTerminate();
        assertTrue(ManagedObject.extent(Parser.class).isEmpty());
    }

    @Test
    void parseJobBuildsTheConfigurationObjects() throws Exception
    {
        // Empty second and third arguments mean no substitution values are supplied.
        ParseResult result = parser().parse(SAMPLE, "", "");

        assertEquals(Status.Success, result.status, result.errorReason);
        assertEquals("sample", result.groupId);
        assertEquals(TYPE, result.groupKind);
        assertEquals("1.0.0", result.versionId);
        // Only the two top-level blocks count; the nested admin and endpoint objects are not
        // entries of configList.
        assertEquals(2, result.configList.length);

        SampleServer server = find(result.configList, SampleServer.class);
        assertEquals("server", server.name);
        // The group and version from the header are copied into each object built.
        assertEquals("sample", server.groupId);
        assertEquals("1.0.0", server.versionId);
        assertEquals("localhost", server.admin.host);
        assertEquals(9000, server.admin.port);
        assertEquals(Set.of("east", "west"), server.endpoints.keySet());
        assertEquals(81, ((SampleEndpoint) server.endpoints.get("west")).port);
        // primary = "west" is resolved to the very object held in the map under west, not to a
        // copy of it.
        assertSame(server.endpoints.get("west"), server.primary);
        // containsAll lets m_nestedObjects hold more objects than these three, such as the east
        // endpoint.
        assertTrue(List.of(server.m_nestedObjects).containsAll(List.of(server.admin, server.endpoints, server.primary)));

        SampleClient client = find(result.configList, SampleClient.class);
        // The expected Date is parsed with the same DATE_FORMAT_MS pattern in the same default
        // time zone, so the check does not depend on the zone of the JVM.
        assertEquals(new SimpleDateFormat(HoconParser.DATE_FORMAT_MS).parse("2026-12-15T10:20:30.456"), client.started);
        // The input "high" matches HIGH through Level.getValue, not through the constant name.
        assertEquals(SampleClient.Level.HIGH, client.level);
        assertArrayEquals(new String[] { "a", "b" }, client.tags);
        assertEquals('x', client.grade);
        assertArrayEquals(new String[] { "engine-.*" }, client.associatedWithEngines);
        // An object with no nested objects leaves m_nestedObjects null rather than an empty array.
        assertNull(client.m_nestedObjects);
    }

    @Test
    void exportJobWritesWhatParsesBackToEqualValues()
    {
        Parser parser = parser();
        ParseResult parsed = parser.parse(SAMPLE, "", "");
        ExportResult exported = parser.exportData(parsed.configList);
        assertEquals(Status.Success, exported.status, exported.errorReason);

        ParseResult again = parser.parse(exported.data, "", "");
        // The failure message carries the exported text so a bad export can be read.
        assertEquals(Status.Success, again.status, again.errorReason + "\n" + exported.data);
        assertEquals("sample", again.groupId);
        assertEquals(TYPE, again.groupKind);

        SampleServer server = find(again.configList, SampleServer.class);
        assertEquals("server", server.name);
        assertEquals(9000, server.admin.port);
        assertEquals(Set.of("east", "west"), server.endpoints.keySet());
        assertEquals("west.example", server.primary.host);
        // The server had no associatedWithEngines, and the round trip must not turn that null into
        // a value.
        assertNull(server.associatedWithEngines);

        SampleClient client = find(again.configList, SampleClient.class);
        // Values are compared with the first parse rather than with constants, so anything export
        // loses, such as the milliseconds of the date, shows up as a difference.
        SampleClient first = find(parsed.configList, SampleClient.class);
        assertEquals(first.started, client.started);
        assertEquals(SampleClient.Level.HIGH, client.level);
        assertArrayEquals(first.tags, client.tags);
        assertEquals('x', client.grade);
        assertArrayEquals(first.associatedWithEngines, client.associatedWithEngines);

        // Exporting an empty array fails and gives no text.
        ExportResult empty = parser.exportData(new Config[0]);
        assertEquals(Status.Failure, empty.status);
        assertNull(empty.data);
    }

    @Test
    void exportJobWritesAnEnumWhoseGetValueCannotBeCalledByName()
    {
        Parser parser = parser();
        // The type is the package of SampleChannel, which differs from the parser's package, and
        // the enum is given by its constant name FAST.
        ParseResult parsed = parser.parse("name = \"channel\"\nversion = \"1\"\ntype = \"" + SampleChannel.class.getPackage().getName()
                                          + "\"\nconfiguration = { SampleChannel = { mode = FAST } }", "", "");
        assertEquals(Status.Success, parsed.status, parsed.errorReason);

        ExportResult exported = parser.exportData(parsed.configList);
        // Export writes the constant name FAST rather than getValue's "fast", because Mode is not
        // public and its getValue cannot be called from the parser's package.
        assertTrue(exported.data.contains("mode=FAST"), exported.data);
        assertEquals(Status.Success, parser.parse(exported.data, "", "").status);
    }

    @Test
    void parseErrorsReportTheirStatusAndDeleteWhatWasCreated()
    {
        Parser parser = parser();
        // Each pair is the name of the expected Status constant, read with valueOf, followed by
        // the text of one block: an unknown class, a date not in the expected format, a server
        // without name and an admin without port, and a primary naming the key north that
        // endpoints lacks.
        String[][] cases = {
            { "ClassNotFound", "NoSuchSample = { }" },
            { "Failure", "SampleClient = { started = \"15/12/2026\" }" },
            { "Failure", "SampleServer = { admin = { host = \"h\" } }" },
            { "ClassNotFound", "SampleServer = { name = \"s\", endpoints = { east = { port = 1 } }, primary = \"north\" }" },
        };
        for (String[] c : cases)
        {
            ParseResult result = parser.parse(HEADER + "configuration = { " + c[1] + " }", "", "");
            assertEquals(Status.valueOf(c[0]), result.status, c[1]);
            assertNotNull(result.errorReason);
            // No store cleanup runs between loop passes, so these checks show that a failed parse
            // itself deletes every Config and MapEntry it had built, such as the server and east
            // endpoint of the last case.
            assertTrue(ManagedObject.extent(Config.class).isEmpty(), c[1]);
            assertTrue(ManagedObject.extent(MapEntry.class).isEmpty(), c[1]);
        }
    }

    @Test
    void substitutionValuesAreLayered()
    {
        Parser parser = parser();
        String text = HEADER + "configuration = { SampleEndpoint = { host = \"${A} ${B} ${NODE_NAME}\", port = 1 } }";

        // The result "data string node-a" shows the layering: A comes from the third argument, B
        // from the second, which overrides the third, and NODE_NAME from the node name property
        // node-a.
        ParseResult result = parser.parse(text, "B=string", "A=data\nB=data");
        assertEquals(Status.Success, result.status, result.errorReason);
        assertEquals("data string node-a", ((SampleEndpoint) result.configList[0]).host);

        // A NODE_NAME given in the third argument overrides the node name property, so the host
        // becomes "a b data".
        result = parser.parse(text, "", "A=a\nB=b\nNODE_NAME=data");
        assertEquals("a b data", ((SampleEndpoint) result.configList[0]).host);
    }

    @Test
    void commaInsideQuotesStaysInOneSubstitutionValue()
    {
        // The comma inside the quotes does not split the value, the quotes are dropped so host is
        // x,y, and the text 8080 is converted to the int port.
        ParseResult result = parser().parse(endpointText("${HOST}"), "PORT=8080,HOST=\"x,y\"", "");
        assertEquals(Status.Success, result.status, result.errorReason);
        assertEquals("x,y", ((SampleEndpoint) result.configList[0]).host);
        assertEquals(8080, ((SampleEndpoint) result.configList[0]).port);
    }

    @Test
    void unknownSubstitutionVariableIsClassNotFound()
    {
        // No PORT is supplied, so the substitution cannot be resolved and the reason must name the
        // variable.
        ParseResult result = parser().parse(endpointText("h"), "", "");
        assertEquals(Status.ClassNotFound, result.status);
        assertTrue(result.errorReason.contains("PORT"), result.errorReason);
    }

    @Test
    void schemaValidationNamesEachProblem()
    {
        // The header has no version and the configuration block is empty; the reason must mention
        // both.
        ParseResult result = parser().parse("name = \"sample\"\ntype = \"" + TYPE + "\"\nconfiguration = { }", "", "");
        assertEquals(Status.Failure, result.status);
        assertTrue(result.errorReason.startsWith("Schema validation failed"), result.errorReason);
        assertTrue(result.errorReason.contains("version"), result.errorReason);
        assertTrue(result.errorReason.contains("configuration"), result.errorReason);
    }
}
